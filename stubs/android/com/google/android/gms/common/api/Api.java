// Stand-in for Google Play services (play-services-location), which is not shipped with this build.
// SettingsScreenNew only uses it to check that device location is switched on; this stand-in
// answers from the device's own LocationManager and resolves by opening the location settings.
package com.google.android.gms.common.api;

/** Names an API a GoogleApiClient is built with (only LocationServices.API here). */
public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
