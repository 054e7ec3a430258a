// Stand-in for the Facebook SDK's FacebookSdk class. The app only initialises it and borrows its
// cache directory for the HTTP cache; no Facebook feature is used, so the SDK is not shipped.
package com.facebook;

import android.content.Context;

import java.io.File;

public final class FacebookSdk {

    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        if (applicationContext == null && context != null) {
            applicationContext = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
        }
    }

    /** Like the real SDK, this needs sdkInitialize to have run (EvrorexApp.onCreate does it). */
    public static File getCacheDir() {
        if (applicationContext == null) {
            throw new IllegalStateException("FacebookSdk.sdkInitialize has not been called");
        }
        return applicationContext.getCacheDir();
    }
}
