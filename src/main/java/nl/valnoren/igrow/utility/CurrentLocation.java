package nl.valnoren.igrow.utility;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import nl.valnoren.igrow.IGrowApplication;

/**
 * The device's location, kept up to date while a screen has updates running.
 */
public class CurrentLocation {
	private static final long MIN_TIME = 60000; // in ms
	private static final float MIN_DISTANCE = 100; // in m

	private static Location location = null;

	private static final LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location newLocation) {
			location = newLocation;
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	private static LocationManager getLocationManager() {
		return (LocationManager) IGrowApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	private static boolean isPermitted() {
		return IGrowApplication.getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Starts updates from the network provider, and from GPS where the device has it; nothing
	 * without the location permission.
	 */
	public static void initializeCurrentLocation() {
		if (!isPermitted()) {
			return;
		}
		LocationManager manager = getLocationManager();
		for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
			if (manager.getAllProviders().contains(provider)) {
				manager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, listener);
			}
		}
	}

	public static void stopUpdates() {
		if (isPermitted()) {
			getLocationManager().removeUpdates(listener);
		}
	}

	/**
	 * The newest location known: the last update, else the newest last known fix; null when
	 * there is none.
	 */
	public static Location getCurrentLocation() {
		if (location == null && isPermitted()) {
			LocationManager manager = getLocationManager();
			for (String provider : manager.getAllProviders()) {
				Location known = manager.getLastKnownLocation(provider);
				if (known != null && (location == null || known.getTime() > location.getTime())) {
					location = known;
				}
			}
		}
		return location;
	}

	public static boolean hasCurrentLocation() {
		return getCurrentLocation() != null;
	}
}
