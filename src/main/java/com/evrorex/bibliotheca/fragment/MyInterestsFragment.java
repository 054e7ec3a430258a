/*
 * Keeps the selected magazine ids in memory. onCreate loads them from a preference, onResume
 * reports the page and the count to the host, and saveSelections writes them back joined with
 * commas. The listener is cleared on detach, and its calls are skipped while it is null.
 */
package com.evrorex.bibliotheca.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.evrorex.bibliotheca.utils.AppPreferences;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The interests page of the settings. The selected magazine ids are kept comma-joined in the
 * "mag_orderid" preference. The host activity must implement InterestsListener.
 */
public class MyInterestsFragment extends Fragment {

    public interface InterestsListener {
        void onInterestToggled(String interest, boolean added);

        void onFragmentResumed(String fqcn);

        void onMagazineCountChanged(int count);
    }

    private InterestsListener listener;
    private ArrayList<String> selectedIds = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof InterestsListener) {
            listener = (InterestsListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String orderIds = AppPreferences.getInstance(getActivity()).getString("mag_orderid");
        // An empty preference adds nothing. Without this check, split would return one empty id
        // and the count would be 1, not 0.
        if (!orderIds.isEmpty()) {
            // For example, "12,34" becomes the two ids 12 and 34.
            selectedIds.addAll(Arrays.asList(orderIds.split(",")));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listener != null) {
            listener.onFragmentResumed(MyInterestsFragment.class.getName());
            listener.onMagazineCountChanged(selectedIds.size());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public void saveSelections() {
        // Skipped when detached, since there is then no activity to reach the preferences through.
        if (getActivity() != null) {
            AppPreferences.getInstance(getActivity()).putString("mag_orderid", TextUtils.join(",", selectedIds));
        }
    }
}
