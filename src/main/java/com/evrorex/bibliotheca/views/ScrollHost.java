package com.evrorex.bibliotheca.views;

/**
 * Implemented by an activity whose fragments report the scroll direction of their lists.
 */
public interface ScrollHost {

    void onListScrollDown();

    void onListScrollUp();
}
