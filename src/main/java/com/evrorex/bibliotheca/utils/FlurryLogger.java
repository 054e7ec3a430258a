/*
 * Logs a search query as a Flurry "Search Query" event with the query text and a fixed OS=Android
 * field; instances hold no state.
 */
package com.evrorex.bibliotheca.utils;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class FlurryLogger {


    public FlurryLogger(Context context) {
    }

    public void logSearchQuery(String query) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Query", query);
        params.put("OS", "Android");
        FlurryAgent.logEvent("Search Query", params);
    }
}
