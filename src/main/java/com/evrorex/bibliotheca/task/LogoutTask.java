package com.evrorex.bibliotheca.task;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.facebook.login.LoginManager;
import com.evrorex.bibliotheca.db.DatabaseHelper;
import com.evrorex.bibliotheca.models.UserDetails;
import com.evrorex.bibliotheca.utils.AppPreferences;

/**
 * Signs the user out on this device without any UI: the user row is blanked and the library
 * preferences are cleared. Callers open the login screen themselves.
 */
public class LogoutTask extends AsyncTask<Void, Void, Void> {

    private Context context;

    public LogoutTask(Context context) {
        // The application context, because callers finish their activity right after starting
        // the task.
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            DatabaseHelper userStore = new DatabaseHelper(context);
            if (!userStore.getDatabase().isOpen()) {
                userStore.open();
            }
            UserDetails userDetails = userStore.getUserDetails();
            // A Facebook session is ended only when the stored flag is exactly "1".
            if (userDetails.getIsFBUser() != null && userDetails.getIsFBUser().equals("1")) {
                LoginManager.getInstance().logOut();
            }
            clearUserData(userStore);

            AppPreferences prefs = AppPreferences.getInstance(context);
            prefs.clearLibraryPrefs();
            prefs.putBoolean("login_logout", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The row is blanked, not deleted, so later getUserDetails calls read as a guest.
     */
    private void clearUserData(DatabaseHelper userStore) {
        ContentValues clearUser = new ContentValues();
        clearUser.put("uuid", "");
        clearUser.put("user_id", "");
        clearUser.put("lib_usr_id", "");
        clearUser.put("usr_f_name", "");
        clearUser.put("usr_email", "");
        clearUser.put("usr_img", "");
        userStore.updateUser(clearUser);
    }
}
