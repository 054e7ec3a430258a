/*
 * Writes an exception to logcat at error level under one tag, with its stack trace; a null message
 * prints as "null".
 */
package com.evrorex.bibliotheca.utils;

import android.util.Log;

public class ErrorLogger {

    private static final String TAG = "ErrorLogger";

    public static void logException(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void log(Exception e) {
        logException(e);
    }
}
