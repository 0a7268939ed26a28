// Stand-in for Google Play services' GoogleApiAvailability. The stand-ins in stubs/ serve
// everything the app asks of Play services, so they are always reported available. No registry
// serves a Play services version that fits this code's support-v4 Fragments.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
