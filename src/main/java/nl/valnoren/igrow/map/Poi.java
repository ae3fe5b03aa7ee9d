/*
 * Represents one point of interest from the server and manages its single Google Maps marker.
 * addToMap posts work to the activity's UI thread and adds a marker only if the point lies inside
 * the given bounds and has no marker yet, so repeated draws don't stack duplicates. removeFromMap
 * removes the marker and clears the field, so a later draw can add it again.
 */
package nl.valnoren.igrow.map;

import android.app.Activity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class Poi {
	public int id;
	public String name;
	public String description;
	public double latitude;
	public double longitude;
	public int categoryId;
	public int sourceId;
	public String webUrl;
	public String age;
	/**
	 * Boxed so that a missing begin or end time can be held as null.
	 */
	public Long beginTimestamp;
	public Long endTimestamp;
	public String address;
	public int rank;
	public int ownRating;
	public String sourceName;
	public String sourceDescription;
	public String sourceWebUrl;

	/**
	 * Null while the point has no marker on the map. PoisList finds points by comparing this field
	 * with a given marker.
	 */
	public Marker marker = null;

	public Poi(int id, String name, String description, double latitude,
			double longitude, int categoryId, int sourceId, String webUrl,
			String age, Long beginTimestamp, Long endTimestamp, String address,
			int rank, String sourceWebUrl, String sourceName,
			String sourceDescription) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.latitude = latitude;
		this.longitude = longitude;
		this.categoryId = categoryId;
		this.sourceId = sourceId;
		this.webUrl = webUrl;
		this.age = age;
		this.beginTimestamp = beginTimestamp;
		this.endTimestamp = endTimestamp;
		this.address = address;
		this.rank = rank;
		// A new point starts unrated.
		this.ownRating = UNREAD_VALUE;
		this.sourceWebUrl = sourceWebUrl;
		this.sourceName = sourceName;
		this.sourceDescription = sourceDescription;
	}

	private MarkerOptions getOptions(BitmapDescriptor markerColor) {
		return new MarkerOptions().position(new LatLng(latitude, longitude))
				.title(name)
				.icon(markerColor);
	}

	public void addToMap(final GoogleMap map, Activity activity,
			final BitmapDescriptor icon, final LatLngBounds bounds) {
		// The bounds and marker check runs inside the posted runnable, so it sees the marker state
		// from when the runnable executes, not from when addToMap was called.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (bounds.contains(new LatLng(latitude, longitude))
						&& marker == null)
					marker = map.addMarker(getOptions(icon));
			}
		});
	}

	public void removeFromMap(GoogleMap map) {
		if (marker != null) {
			marker.remove();
			marker = null;
		}
	}

	public void setOwnRating(int rating) {
		ownRating = rating;
	}

	/**
	 * Sentinel held in ownRating from construction until setOwnRating is called.
	 */
	public static final int UNREAD_VALUE = -1;
}
