// Stand-in for Google Play services' ConnectionResult, here only its SUCCESS status code. No
// registry serves a Play services version that fits this code's support-v4 Fragments.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
