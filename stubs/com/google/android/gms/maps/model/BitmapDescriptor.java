// Stand-in for Google Maps' BitmapDescriptor, the icon of a marker; here only a default pin of
// one hue. No registry serves a Maps library that fits this code's support-v4 Fragments.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
