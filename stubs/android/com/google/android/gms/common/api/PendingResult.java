// Stand-in for Google Play services (play-services-location), which is not shipped with this build.
// SettingsScreenNew only uses it to check that device location is switched on; this stand-in
// answers from the device's own LocationManager and resolves by opening the location settings.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/** A result that is already known; like Play services, it is delivered later on the main thread. */
public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
