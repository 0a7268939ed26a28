// Stand-in for Google Play services' GooglePlayServicesUtil. The stand-ins in stubs/ serve
// everything the app asks of Play services, so they are always reported available. No registry
// serves a Play services version that fits this code's support-v4 Fragments.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }

    /** A dialog, not yet shown, telling that Play services failed with the given code. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services unavailable (" + errorCode + ")")
                .create();
    }
}
