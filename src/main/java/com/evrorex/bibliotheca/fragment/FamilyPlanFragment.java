package com.evrorex.bibliotheca.fragment;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.evrorex.bibliotheca.db.DatabaseHelper;
import com.evrorex.bibliotheca.models.UserDetails;

/**
 * The family plan page of the settings. Buying the plan goes through
 * FamilyPlanListener.startInAppPurchase.
 */
public class FamilyPlanFragment extends Fragment {

    public interface FamilyPlanListener {
        void startInAppPurchase();
    }

    private FamilyPlanListener listener;
    private UserDetails userDetails;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FamilyPlanListener) {
            listener = (FamilyPlanListener) context;
        }
        refreshData();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Reloads the user, whose plan may have changed after a purchase.
     */
    public void refreshData() {
        if (getContext() != null) {
            DatabaseHelper database = new DatabaseHelper(getContext());
            if (!database.getDatabase().isOpen()) {
                database.open();
            }
            userDetails = database.getUserDetails();
        }
    }
}
