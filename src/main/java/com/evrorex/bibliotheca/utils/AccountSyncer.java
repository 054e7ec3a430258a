package com.evrorex.bibliotheca.utils;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.evrorex.bibliotheca.api.ApiServiceFactory;
import com.evrorex.bibliotheca.db.DatabaseHelper;
import com.evrorex.bibliotheca.models.AccountStatus;
import com.evrorex.bibliotheca.models.UserDetails;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Asks the server for the user's account subscription, stores it and tells the view. syncAccount
 * follows an accepted purchase and reports onSyncCompleted; refresh reports
 * onSubscriptionChanged.
 */
public class AccountSyncer {

    /**
     * Every method has an empty default, because each screen listens to different results.
     */
    public interface PaymentView {
        default void onSyncCompleted(String msg) {
        }

        default void onSubscriptionChanged(String subscription) {
        }

        default void onTapjoyAdsLoaded(String moreGoldTapjoyAds, String moreVideosTapjoyAds) {
        }
    }

    private PaymentView view;
    private ProgressDialog progressDialog;
    private DatabaseHelper userStore;
    private DatabaseHelper localStore;
    private UserDetails userDetails;

    /**
     * The user is read from userStore when none is set; the subscription is stored in localStore.
     * The progress dialog may be null.
     */
    public AccountSyncer(PaymentView view, ProgressDialog progressDialog, DatabaseHelper userStore, DatabaseHelper localStore) {
        this.view = view;
        this.progressDialog = progressDialog;
        this.userStore = userStore;
        this.localStore = localStore;
    }

    public void init(UserDetails userDetails) {
        this.userDetails = userDetails;
    }

    public void setUserDetails(UserDetails userDetails) {
        this.userDetails = userDetails;
    }

    /**
     * token is the library access token (AppPreferences.getSyncData).
     */
    public void syncAccount(String token) {
        new AccountTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, token);
    }

    /**
     * token is the library access token (AppPreferences.getLoginDetails).
     */
    public void refresh(String token) {
        new AccountTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, token);
    }

    /**
     * Asks the server for the user's account and stores its subscription under uuid, when the
     * answer has one. Also used by the sign-in, which has the user's ids and token at hand.
     */
    public static AccountStatus storeSubscription(DatabaseHelper store, String userId, String uuid, String token)
            throws IOException {
        Map<String, String> map = new HashMap<>();
        map.put("uid", userId != null ? userId : "");
        map.put("token", token != null ? token : "");
        AccountStatus status = ApiServiceFactory.servicesRootService().getAccount(map).execute().body();
        if (status != null && status.getSubscription() != null) {
            store.saveSubscription(uuid, status.getSubscription());
        }
        return status;
    }

    private class AccountTask extends AsyncTask<String, Void, AccountStatus> {

        private boolean refresh;

        AccountTask(boolean refresh) {
            this.refresh = refresh;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected AccountStatus doInBackground(String... params) {
            try {
                if (userDetails == null) {
                    if (!userStore.getDatabase().isOpen()) {
                        userStore.open();
                    }
                    userDetails = userStore.getUserDetails();
                }
                if (!localStore.getDatabase().isOpen()) {
                    localStore.open();
                }
                return storeSubscription(localStore, userDetails.getUserID(), userDetails.getUuID(), params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * A sync always completes, with the server's message or "" when it could not be reached,
         * because the purchase it follows has already been accepted. A refresh reports only an
         * answer.
         */
        @Override
        protected void onPostExecute(AccountStatus status) {
            super.onPostExecute(status);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (view == null) {
                return;
            }
            if (refresh) {
                if (status != null && status.getSubscription() != null) {
                    view.onSubscriptionChanged(status.getSubscription());
                }
            } else {
                view.onSyncCompleted(status != null && status.getMessage() != null ? status.getMessage() : "");
            }
        }
    }
}
