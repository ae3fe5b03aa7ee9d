/*
 * Holds the points of interest for one category, fetched through ServerHelper.getPois and cached
 * in memory, and draws them on a Google Map with a marker hue taken from the category's colour.
 * getPois fetches only while the cache is empty, so an empty server result means a new fetch on
 * every later call. The markers are kept on the Poi objects themselves; this list draws them,
 * removes them, and searches for them by comparing markers.
 */
package nl.valnoren.igrow.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.io.IOException;
import java.util.ArrayList;

import nl.valnoren.igrow.helpers.DatabaseHelper;
import nl.valnoren.igrow.helpers.ServerHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoisList {
    private int categoryId;
    private ArrayList<Poi> pois = new ArrayList<Poi>();
    private Context _context;

    public PoisList(int categoryId, Context context) {
        this.categoryId = categoryId;
        _context = context;
    }

    /**
     * Fields are read with opt getters, so a missing int becomes 0, missing coordinates become
     * NaN, and null or absent strings become empty strings.
     */
    public void setPois(int category_id) {
        try {
            JSONArray jsonarray = ServerHelper.getPois(category_id,
                    DatabaseHelper.getDatabaseHelper(_context).getWritableDatabase());

            // The old points are cleared only after the fetch returns, so an IOException leaves
            // them in place. A JSONException partway through the loop leaves only the points
            // parsed before it.
            pois.clear();

            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject jsonobj = jsonarray.getJSONObject(i);
                int id = jsonobj.optInt("id");
                String name = jsonobj.isNull("name") ? "" : jsonobj.optString("name");
                String description = jsonobj.isNull("description") ? "" : jsonobj.optString("description");
                double latitude = jsonobj.optDouble("latitude");
                double longitude = jsonobj.optDouble("longitude");
                int categoryId = jsonobj.optInt("catagory_id");
                int sourceId = jsonobj.optInt("source_id");
                String webUrl = jsonobj.isNull("web_url") ? "" : jsonobj.optString("web_url");
                String age = jsonobj.isNull("age") ? "" : jsonobj.optString("age");
                // A null or absent time becomes null rather than 0, which the boxed Poi fields
                // allow.
                Long beginTimestamp = jsonobj.isNull("begin_timestamp") ? null : jsonobj.optLong("begin_timestamp");
                Long endTimestamp = jsonobj.isNull("end_timestamp") ? null : jsonobj.optLong("end_timestamp");
                String address = jsonobj.isNull("address") ? "" : jsonobj.optString("address");
                int rank = jsonobj.optInt("rank", 0);
                String sourceWebUrl = jsonobj.isNull("source_web_url") ? "" : jsonobj.optString("source_web_url");
                String sourceName = jsonobj.isNull("source_name") ? "" : jsonobj.optString("source_name");
                String sourceDescription = jsonobj.isNull("source_description") ? "" : jsonobj.optString("source_description");

                Poi poi = new Poi(id, name, description, latitude, longitude, categoryId, sourceId,
                        webUrl, age, beginTimestamp, endTimestamp, address, rank, sourceWebUrl,
                        sourceName, sourceDescription);
                pois.add(poi);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The argument is used only for the fetch; once the list is filled, it is returned whatever id
     * is passed.
     */
    public ArrayList<Poi> getPois(int category_id) {
        if (pois.isEmpty())
            setPois(category_id);
        return pois;
    }

    public void drawPoisOnMap(GoogleMap map, Activity activity) {
        // Only points inside the currently visible region get markers. Points outside stay
        // unmarked until a later draw with different bounds.
        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;

        // determine icon color
        Category category = CategoryList.getCategoryById(categoryId);
        int colorInt;
        try {
            // The colour is parsed as hex after trimming, e.g. "ff0000" gives 0xff0000. A null
            // color becomes the string "null", which fails to parse and falls back to white.
            colorInt = Integer.parseInt(("" + category.color).trim(), 16);
        } catch (NumberFormatException e) {
            colorInt = Integer.parseInt("ffffff", 16);
        }

        float[] hsv = new float[3];
        // Only the hue is used, since defaultMarker takes a hue; 0xff0000 gives hue 0.
        Color.colorToHSV(colorInt, hsv);
        // Add markers for all
        BitmapDescriptor icon = BitmapDescriptorFactory.defaultMarker(hsv[0]);

        for (Poi poi : this.getPois(categoryId)) {
            poi.addToMap(map, activity, icon, bounds);
        }
    }

    public void removePoisFromMap(GoogleMap map) {
        // Iterates the cached list directly, so this never triggers a fetch.
        for (Poi poi : pois) {
            poi.removeFromMap(map);
        }
    }

    public Poi getPoiWithIndex(int i) {
        ArrayList<Poi> poisArray = this.getPois(categoryId);
        // An index past the end gives null; e.g. with 3 points, i = 3 fails the check 2 >= 3.
        if (poisArray != null && poisArray.size() - 1 >= i) {
            return poisArray.get(i);
        }
        return null;
    }

    public int getPoiIndexWithMarker(Marker marker) {
        // Starts at 0, so a marker that matches no point returns 0, the same result as a match on
        // the first point.
        int index = 0;
        ArrayList<Poi> poisArray = this.getPois(categoryId);
        int size = poisArray.size();
        for (int i = 0; i < size; i++) {
            Poi p = poisArray.get(i);
            if (p.marker != null && p.marker.equals(marker)) {
                index = i;
                break;
            }
        }
        return index;
    }

    public Poi getPoiElementWithMarker(Marker marker) {
        // Returns null when no point holds this marker.
        for (Poi p : this.getPois(categoryId))
            if (p.marker != null && p.marker.equals(marker))
                return p;
        return null;
    }
}
