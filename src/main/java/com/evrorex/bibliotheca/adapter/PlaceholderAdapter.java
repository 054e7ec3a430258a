/*
 * An abstract RecyclerView adapter base that holds no state and leaves every adapter callback to
 * its subclasses.
 */
package com.evrorex.bibliotheca.adapter;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

public abstract class PlaceholderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public void placeholderBind(Context context) {
        throw null;
    }

    public void placeholderAction() {
        throw null;
    }
}
