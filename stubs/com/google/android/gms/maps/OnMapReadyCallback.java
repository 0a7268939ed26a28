// Stand-in for Google Maps' OnMapReadyCallback, told when a SupportMapFragment's map is ready. No
// registry serves a Maps library that fits this code's support-v4 Fragments.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap map);
}
