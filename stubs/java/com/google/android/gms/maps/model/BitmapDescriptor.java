// Stand-in for the Google Maps Android API (a renderer, not rebuilt here):
// a marker icon; here only the hue of a default marker is kept.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    public float getHue() {
        return hue;
    }
}
