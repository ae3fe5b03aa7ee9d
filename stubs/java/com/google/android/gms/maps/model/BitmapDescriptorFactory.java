// Stand-in for the Google Maps Android API (a renderer, not rebuilt here):
// makes default (pin) marker icons of a given hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
