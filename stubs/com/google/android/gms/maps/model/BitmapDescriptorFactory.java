// Stand-in for Google Maps' BitmapDescriptorFactory: makes default marker icons of a given hue
// (degrees on the colour wheel). No registry serves a Maps library that fits this code's
// support-v4 Fragments.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    public static final float HUE_RED = 0f;
    public static final float HUE_AZURE = 210f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
