// Stand-in for the Google Maps Android API (a renderer, not rebuilt here):
// keeps the camera, markers and listeners so the app's code runs. Nothing is drawn.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final List<Marker> markers = Collections.synchronizedList(new ArrayList<Marker>());
    private volatile CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private volatile OnCameraIdleListener cameraIdleListener;
    private volatile OnInfoWindowClickListener infoWindowClickListener;
    private volatile boolean myLocationEnabled;

    public GoogleMap() {
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.applyTo(camera);
    }

    /**
     * Applies the update at once; the camera-idle listener is called when the "animation" ends,
     * i.e. posted to the main looper, and the listener set at that time is the one called.
     */
    public void animateCamera(CameraUpdate update) {
        camera = update.applyTo(camera);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                OnCameraIdleListener listener = cameraIdleListener;
                if (listener != null) {
                    listener.onCameraIdle();
                }
            }
        });
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    /** For tests: a snapshot of the markers currently on the map, in the order added. */
    public List<Marker> getMarkers() {
        synchronized (markers) {
            return new ArrayList<Marker>(markers);
        }
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /** For tests, the user's gesture: a tap on the marker's info window calls the listener. */
    public void clickInfoWindow(Marker marker) {
        OnInfoWindowClickListener listener = infoWindowClickListener;
        if (listener != null) {
            listener.onInfoWindowClick(marker);
        }
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }
}
