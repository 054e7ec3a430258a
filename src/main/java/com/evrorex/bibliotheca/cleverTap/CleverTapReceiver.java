/*
 * A broadcast receiver whose constructor and onReceive have empty bodies, so every broadcast
 * delivered to it does nothing.
 */
package com.evrorex.bibliotheca.cleverTap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CleverTapReceiver extends BroadcastReceiver {

    public CleverTapReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
