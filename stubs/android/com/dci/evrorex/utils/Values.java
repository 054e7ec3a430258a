// Stand-in for com.dci.evrorex.utils.Values, a class of the maker's own payment code that is not
// part of this project: CampaginDialog only asks it to initialise, which here records that it ran.
package com.dci.evrorex.utils;

import android.util.Log;

public final class Values {

    private static boolean initialized;

    private Values() {
    }

    public static synchronized void initialize() {
        if (!initialized) {
            initialized = true;
            Log.i("Values", "initialized");
        }
    }
}
