// Stand-in for Google Maps' Marker, a marker placed on a GoogleMap from its MarkerOptions. No
// registry serves a Maps library that fits this code's support-v4 Fragments.
package com.google.android.gms.maps.model;

public final class Marker {

    private final MarkerOptions options;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }
}
