// Stand-in for Google Maps' CameraUpdate: a camera move to a new centre or a new zoom level. No
// registry serves a Maps library that fits this code's support-v4 Fragments.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    /** The new centre, or null to keep the current one. */
    final LatLng target;
    /** The new zoom level, or null to keep the current one. */
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
