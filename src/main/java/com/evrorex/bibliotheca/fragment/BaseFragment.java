package com.evrorex.bibliotheca.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * A settings page that keeps its state across the pager's refreshes: saveState copies the page's
 * instance state into its arguments, which outlive the page's view, and clearState then drops the
 * working copy.
 */
public class BaseFragment extends Fragment {

    private static final String ARG_PAGE_STATE = "page_state";

    private Bundle pageState;

    public void saveState() {
        pageState = new Bundle();
        onSaveInstanceState(pageState);
        if (getArguments() != null) {
            getArguments().putBundle(ARG_PAGE_STATE, pageState);
        }
    }

    public void clearState() {
        pageState = null;
    }
}
