package com.evrorex.bibliotheca.utils;

import android.app.Application;

import com.facebook.FacebookSdk;

/**
 * The application class. storagePath is the folder downloaded magazines go to.
 */
public class EvrorexApp extends Application {

    public static String storagePath;

    public static void setStoragePath(String path) {
        storagePath = path;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FacebookSdk.sdkInitialize(this);
        // SplashActivity sets the path on every start; a process restored on another screen
        // takes the stored one, or the app's own files folder before any was chosen.
        storagePath = AppPreferences.getInstance(this).getString("user_storage", getFilesDir().getAbsolutePath());
    }
}
