// Stand-in for the Facebook SDK's LoginManager. The app has no Facebook sign-in, so there is
// never a Facebook session: logOut only records in the log that it was asked.
package com.facebook.login;

import android.util.Log;

public class LoginManager {

    private static LoginManager instance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logOut() {
        Log.i("LoginManager", "logOut: no Facebook session to close");
    }
}
