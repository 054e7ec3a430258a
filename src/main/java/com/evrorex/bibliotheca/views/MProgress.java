package com.evrorex.bibliotheca.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The indeterminate progress wheel shown over lists while they load.
 */
public class MProgress extends ProgressBar {

    public MProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
