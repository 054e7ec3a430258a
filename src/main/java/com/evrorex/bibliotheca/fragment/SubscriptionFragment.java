/*
 * Tracks whether the user holds the Gold subscription. reloadSubscription opens the database,
 * reads the user once and asks whether that user's uuid is subscribed; it runs on attach, after a
 * purchase and when a user is passed in. The fragment also keeps an account name and e-mail given
 * by updateAccount, and owns one progress dialog that is shown and hidden on request.
 */
package com.evrorex.bibliotheca.fragment;

import android.app.ProgressDialog;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.evrorex.bibliotheca.R;
import com.evrorex.bibliotheca.db.DatabaseHelper;
import com.evrorex.bibliotheca.models.UserDetails;

/**
 * The subscription page of the settings: whether the user has Gold, for which account. Buying
 * goes through SubscriptionListener.
 */
public class SubscriptionFragment extends Fragment {

    public interface SubscriptionListener {
        void openGoldPayment();

        void showGoldVodafoneDialog();
    }

    private SubscriptionListener listener;
    private UserDetails userDetails;
    private String accountName;
    private String accountEmail;
    private boolean goldSubscriber;
    private ProgressDialog loadingDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SubscriptionListener) {
            listener = (SubscriptionListener) context;
        }
        // Runs after super.onAttach, so getContext is already non-null here.
        reloadSubscription();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Closing it here keeps the dialog from staying on screen after the fragment leaves its
        // activity.
        hideLoading();
        listener = null;
    }

    /**
     * Re-reads the stored subscription ("1" is Gold) of the user.
     */
    public void reloadSubscription() {
        if (getContext() == null) {
            return;
        }
        DatabaseHelper database = new DatabaseHelper(getContext());
        if (!database.getDatabase().isOpen()) {
            database.open();
        }
        // The user is read from the database only while none is held, so a user given to
        // updateUserDetails is kept across reloads.
        if (userDetails == null) {
            userDetails = database.getUserDetails();
        }
        goldSubscriber = database.isSubscribed(userDetails.getUuID(), "1");
    }

    public void updateAccount(String name, String email) {
        accountName = name;
        accountEmail = email;
    }

    /**
     * A null user is read again from the database.
     */
    public void updateUserDetails(UserDetails userDetails) {
        this.userDetails = userDetails;
        reloadSubscription();
    }

    public void onPurchaseComplete() {
        reloadSubscription();
    }

    public void showLoading() {
        if (getActivity() == null) {
            return;
        }
        // Built once and reused, so repeated calls never stack dialogs. The user cannot cancel it,
        // so only hideLoading removes it.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(getActivity());
            loadingDialog.setMessage(getString(R.string.subscription_loading));
            loadingDialog.setCancelable(false);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
