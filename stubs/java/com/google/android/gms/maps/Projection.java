// Stand-in for the Google Maps Android API (a renderer, not rebuilt here):
// the visible region of a camera position on a fixed 1080x1920 px viewport, in web-mercator
// (a world of 256 * 2^zoom px).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final int VIEWPORT_WIDTH_PX = 1080;
    static final int VIEWPORT_HEIGHT_PX = 1920;

    private final VisibleRegion visibleRegion;

    /**
     * This stub ignores bearing and tilt, which its CameraPosition lacks; in the Maps API the
     * visible region follows a rotated or tilted camera.
     */
    Projection(CameraPosition camera) {
        double worldPx = 256 * Math.pow(2, camera.zoom);
        double widthDeg = 360.0 * VIEWPORT_WIDTH_PX / worldPx;
        double west, east;
        if (widthDeg >= 360) {
            west = -180;
            east = 180;
        } else {
            west = wrap(camera.target.longitude - widthDeg / 2);
            east = wrap(camera.target.longitude + widthDeg / 2);
        }
        double centerY = latToY(camera.target.latitude, worldPx);
        double north = yToLat(Math.max(0, centerY - VIEWPORT_HEIGHT_PX / 2.0), worldPx);
        double south = yToLat(Math.min(worldPx, centerY + VIEWPORT_HEIGHT_PX / 2.0), worldPx);
        visibleRegion = new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }

    private static double wrap(double lng) {
        return ((lng + 180) % 360 + 360) % 360 - 180;
    }

    private static double latToY(double lat, double worldPx) {
        double clamped = Math.max(-85.05112878, Math.min(85.05112878, lat));
        double sin = Math.sin(Math.toRadians(clamped));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldPx;
    }

    private static double yToLat(double y, double worldPx) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldPx))));
    }
}
