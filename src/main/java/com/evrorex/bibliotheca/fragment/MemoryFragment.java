package com.evrorex.bibliotheca.fragment;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.evrorex.bibliotheca.utils.AppPreferences;
import com.evrorex.bibliotheca.utils.EvrorexApp;

/**
 * The storage page of the settings: where downloaded magazines are kept. A move to another
 * location goes through MemoryListener.startStorageMove(from, to).
 */
public class MemoryFragment extends Fragment {

    public interface MemoryListener {
        void startStorageMove(String fromPath, String toPath);
    }

    private MemoryListener listener;
    private String storagePath;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MemoryListener) {
            listener = (MemoryListener) context;
        }
        refreshData();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Re-reads the storage location, which changes after a move.
     */
    public void refreshData() {
        if (getContext() != null) {
            storagePath = AppPreferences.getInstance(getContext()).getString("user_storage", EvrorexApp.storagePath);
        }
    }
}
