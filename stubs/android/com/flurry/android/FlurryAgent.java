// Stand-in for the Flurry analytics SDK, which no served package provides with these calls
// (onStartSession(Context, String), onPageView()): it writes each session start and end, page
// view and event to the device log instead of sending it anywhere.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "session start: " + (context == null ? "?" : context.getClass().getSimpleName()));
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session end: " + (context == null ? "?" : context.getClass().getSimpleName()));
    }

    public static void onPageView() {
        Log.i(TAG, "page view");
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
        Log.i(TAG, "event " + eventName + (parameters == null ? "" : " " + parameters));
    }
}
