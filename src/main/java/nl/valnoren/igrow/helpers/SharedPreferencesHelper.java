/*
 * Reads and writes a few user settings in the private "UserPrefs" preferences file: the selected
 * category and point indexes, the last map center and zoom, and a chosen language. Getters fall
 * back to defaults when a key is absent. Setters write through commit, which blocks until the
 * values are stored.
 */
package nl.valnoren.igrow.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import nl.valnoren.igrow.IGrowApplication;

public class SharedPreferencesHelper {

    private static final String CATEGORY_INDEX_KEY = "categoryIndex";
    private static final String POI_INDEX_KEY = "poiIndex";
    private static final String LAST_LOCATION_CENTER_LAT_KEY = "lastLocationCenterLat";
    private static final String LAST_LOCATION_CENTER_LNG_KEY = "lastLocationCenterLng";
    private static final String LAST_LOCATION_ZOOM_KEY = "lastLocationZoom";
    private static final String USER_LANGUAGE_KEY = "userLanguage";

    /**
     * Looks the file up on every call through IGrowApplication's context, which must be available
     * before any getter or setter runs.
     */
    private static SharedPreferences _getSharedPreferences() {
        Context context = IGrowApplication.getContext();
        return context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
    }

    public static int getCategoryIndex() {
        // Defaults to 0, the first category, when nothing has been saved.
        return _getSharedPreferences().getInt(CATEGORY_INDEX_KEY, 0);
    }

    public static int getPoiIndex() {
        // Defaults to -1 when no point has been saved.
        return _getSharedPreferences().getInt(POI_INDEX_KEY, -1);
    }

    public static double getLastLocationCenterLat() {
        // Stored as a float, so precision is lost: a latitude near 52 comes back in steps of about
        // 0.000004 degrees.
        return _getSharedPreferences().getFloat(LAST_LOCATION_CENTER_LAT_KEY, 0);
    }

    public static double getLastLocationCenterLng() {
        return _getSharedPreferences().getFloat(LAST_LOCATION_CENTER_LNG_KEY, 0);
    }

    public static float getLastLocationZoom() {
        // Defaults to 0 when no position has been saved.
        return _getSharedPreferences().getFloat(LAST_LOCATION_ZOOM_KEY, 0);
    }

    public static String getUserLanguage() {
        // Null means no language has been chosen.
        return _getSharedPreferences().getString(USER_LANGUAGE_KEY, null);
    }

    public static void setCategoryIndex(int categoryIndex) {
        SharedPreferences sharedPreferences = _getSharedPreferences();
        Editor editor = sharedPreferences.edit();

        editor.putInt(CATEGORY_INDEX_KEY, categoryIndex);
        // commit returns whether the write succeeded, but the result is not checked.
        editor.commit();
    }

    public static void setPoiIndex(int poiIndex) {
        SharedPreferences sharedPreferences = _getSharedPreferences();
        Editor editor = sharedPreferences.edit();

        editor.putInt(POI_INDEX_KEY, poiIndex);
        editor.commit();
    }

    public static void setLastLocationPosition(double centerLat, double centerLng, float zoom) {
        SharedPreferences sharedPreferences = _getSharedPreferences();
        Editor editor = sharedPreferences.edit();

        // The doubles are narrowed to float, and all three values are written in one commit.
        editor.putFloat(LAST_LOCATION_CENTER_LAT_KEY, (float) centerLat);
        editor.putFloat(LAST_LOCATION_CENTER_LNG_KEY, (float) centerLng);
        editor.putFloat(LAST_LOCATION_ZOOM_KEY, zoom);
        editor.commit();
    }

    public static void setUserLanguage(String userLanguage) {
        SharedPreferences sharedPreferences = _getSharedPreferences();
        Editor editor = sharedPreferences.edit();

        editor.putString(USER_LANGUAGE_KEY, userLanguage);
        editor.commit();
    }

}
