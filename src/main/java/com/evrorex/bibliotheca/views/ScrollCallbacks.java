package com.evrorex.bibliotheca.views;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports the direction of each scroll step: a positive dy is a scroll down.
 */
public abstract class ScrollCallbacks extends RecyclerView.OnScrollListener {

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (dy > 0) {
            onScrollDown();
        } else if (dy < 0) {
            onScrollUp();
        }
    }

    public abstract void onScrollDown();

    public abstract void onScrollUp();
}
