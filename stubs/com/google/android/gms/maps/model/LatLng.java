// Stand-in for Google Maps' LatLng, a latitude/longitude pair in degrees. No registry serves a
// Maps library whose SupportMapFragment extends the support-v4 Fragment this code uses.
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
