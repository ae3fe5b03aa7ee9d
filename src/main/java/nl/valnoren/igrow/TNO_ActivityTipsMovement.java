/*
 * Shows a map of points of interest grouped into categories, with a spinner to pick the category
 * and a details panel for a tapped marker that shows distance, ratings, period, links and source.
 * On each resume the map is obtained asynchronously. setupMap then places the camera and loads the
 * categories from the server on a background thread, and that thread fills the spinner on the UI
 * thread. Spinner selections and camera idle events redraw the chosen category's markers through
 * addItemsToMap, using currentCategoryKey as the shared record of which category is on the map.
 * The category index, open POI index and camera position are stored through
 * SharedPreferencesHelper, so a new start reopens the same view. Rating and reporting use dialogs
 * that call ServerHelper on background threads and post their results back with runOnUiThread.
 */
package nl.valnoren.igrow;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.valnoren.igrow.helpers.DatabaseHelper;
import nl.valnoren.igrow.helpers.ServerHelper;
import nl.valnoren.igrow.helpers.SharedPreferencesHelper;
import nl.valnoren.igrow.map.Category;
import nl.valnoren.igrow.map.CategoryList;
import nl.valnoren.igrow.map.Poi;
import nl.valnoren.igrow.map.PoisList;
import nl.valnoren.igrow.map.SourceList;
import nl.valnoren.igrow.utility.CurrentLocation;
import nl.valnoren.igrow.utility.GoogleDirections;
import nl.valnoren.igrow.utility.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself is the spinner's item listener. It is registered only after the spinner has
 * an adapter, so a spinner position is always a key into CategoryList.
 */
public class TNO_ActivityTipsMovement extends FragmentActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Sent with the location permission request and checked again in onRequestPermissionsResult to
     * recognise the answer.
     */
    public static final int LOCATION_PERMISSION_REQUEST_CODE = 1;

    /**
     * Zoom used when centring on the current fix or on the default coordinates. A saved camera
     * keeps its own saved zoom instead.
     */
    public static final int ZOOM_LEVEL_ = 11;
    /**
     * Created on the main thread in onCreate, so background threads can show a toast by sending a
     * Message whose obj holds the text.
     */
    private Handler toastTeller;
    private GoogleMap map;
    private Spinner map_categories;
    /**
     * Index into CategoryList of the category whose markers are on the map. addItemsToMap compares
     * it with a new key to decide whether old markers must be removed first.
     */
    private Integer currentCategoryKey = null;
    /**
     * Index within the current category's PoisList of the POI whose panel is open. The value -1
     * means no panel: _hidePoi stores it and checkNeedToDisplayPoi skips on it.
     */
    private int currentPoiIndex;
    private View poiInfo;
    private TextView poiName, poiAddress, poiPeriod, poiDescription, poiMoreInfoLink, poiSourceLink, poiSourceText, poiSourceDescription,
            poiDistanceLink, poiRankTitle, poiRateLinkText, poiOwnRatingBarTitle, poiWrongInfoLink;
    private RatingBar poiOwnRatingBar, poiRankBar;
    private LinearLayout poiRateLinkLayout, poiOwnRatingLayout, poiSource, poiMoreInfo, poiDistance;
    /**
     * Makes the offline alert appear once per rejected selection. The setSelection that reverts
     * the spinner calls onItemSelected again, and that second call only resets this flag.
     */
    private boolean firstInternetError;


    /**
     * Saves the camera centre and zoom for the next start, then redraws the current category. The
     * key equals currentCategoryKey here, so no markers are removed before drawing.
     */
    private GoogleMap.OnCameraIdleListener cameraIdleListener = new GoogleMap.OnCameraIdleListener() {

        @Override
        public void onCameraIdle() {
            CameraPosition camPos = map.getCameraPosition();
            SharedPreferencesHelper.setLastLocationPosition(camPos.target.latitude, camPos.target.longitude, camPos.zoom);
            TNO_ActivityTipsMovement.this.addItemsToMap(currentCategoryKey);
        }
    };


    /**
     * Binds the panel views and restores the saved category and POI indices. Map setup is left to
     * onResume, because the map is fetched anew there when it is still null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Allow network calls on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        super.onCreate(savedInstanceState);

        // Shows msg.obj as a long toast. Messages are handled on the main looper, because the
        // handler is built on the main thread.
        toastTeller = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
                super.handleMessage(msg);
            }
        };

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tips_movement);

        Utility.header(this);


        currentCategoryKey = SharedPreferencesHelper.getCategoryIndex();
        currentPoiIndex = SharedPreferencesHelper.getPoiIndex();

        map_categories = (Spinner) findViewById(R.id.map_categories);

        poiInfo = findViewById(R.id.poi_info);
        poiName = (TextView) findViewById(R.id.poi_name);
        poiAddress = (TextView) findViewById(R.id.poi_address);
        poiPeriod = (TextView) findViewById(R.id.poi_period);
        poiDescription = (TextView) findViewById(R.id.poi_description);
        poiMoreInfo = (LinearLayout) findViewById(R.id.poi_more_info);
        poiMoreInfoLink = (TextView) findViewById(R.id.poi_more_info_link);
        poiSource = (LinearLayout) findViewById(R.id.poi_source);
        poiSourceLink = (TextView) findViewById(R.id.poi_source_link);
        poiSourceText = (TextView) findViewById(R.id.poi_source_text);
        poiSourceDescription = (TextView) findViewById(R.id.poi_source_description);
        poiDistance = (LinearLayout) findViewById(R.id.poi_distance);
        poiDistanceLink = (TextView) findViewById(R.id.poi_distance_link);
        poiOwnRatingBar = (RatingBar) findViewById(R.id.poi_own_rating_bar);
        // Returning true consumes every touch, so the bar never changes its own value. Lifting the
        // finger only opens the rating popup, and ratings come from the popup and the server.
        poiOwnRatingBar.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    openRatePopup(v);
                }
                return true;
            }
        });
        poiRankTitle = (TextView) findViewById(R.id.poi_rank_title);
        poiRankBar = (RatingBar) findViewById(R.id.poi_rank_rating_bar);
        poiRateLinkLayout = (LinearLayout) findViewById(R.id.poi_rate_link_layout);
        poiOwnRatingLayout = (LinearLayout) findViewById(R.id.poi_own_rating_layout);
        poiRateLinkText = (TextView) findViewById(R.id.poi_rate_link_text);
        // The anchor only styles the text as a link; its href is a placeholder.
        poiRateLinkText.setText(Html.fromHtml("<a href=\"#\">" + getString(R.string.poi_rate_link) + "</a>"));
        poiOwnRatingBarTitle = (TextView) findViewById(R.id.poi_own_rating_title);
        poiOwnRatingBarTitle.setText(Html.fromHtml("<a href=\"#\">" + getString(R.string.poi_own_rating_title) + "</a>"));
        poiWrongInfoLink = (TextView) findViewById(R.id.poi_wrong_info_link);
        poiWrongInfoLink.setText(Html.fromHtml("<a href=\"#\">" + getString(R.string.poi_wrong_info_link) + "</a>"));


    }


    /**
     * Passing false turns on the my-location layer if the permission was granted, and does nothing
     * more if it was refused, so the user is not asked again in a loop. An empty grantResults, as
     * after a cancelled request, is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE && grantResults.length > 0) {
            mapSetLocationEnabled(false);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume because onPause clears the camera idle listener, and setupMap
        // registers it again.
        setupMapIfNeeded();

        CurrentLocation.initializeCurrentLocation();
    }


    @Override
    protected void onPause() {
        // Stops location updates and detaches the idle listener so a paused activity neither
        // redraws markers nor overwrites the saved camera.
        CurrentLocation.stopUpdates();
        if (map != null) {
            map.setOnCameraIdleListener(null);
        }
        super.onPause();
    }


    /**
     * Called from the category download thread, hence the hop to the UI thread. Names are added in
     * CategoryList order, so spinner position n is category key n.
     */
    protected void setCategoriesInSpinner() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<String> categories = new ArrayList<String>();
                for (Category category : CategoryList.getCategories()) {
                    categories.add(category.name);
                }
                ArrayAdapter<?> categoryAdapter = new ArrayAdapter<String>(getApplicationContext(),
                        R.layout.spinner_text, categories);
                map_categories.setAdapter(categoryAdapter);

                // Clamps a saved index that no longer exists. For example, a stored 5 with only 3
                // categories now becomes 0.
                if (currentCategoryKey >= categories.size()) {
                    currentCategoryKey = 0;
                }
                map_categories.setSelection(currentCategoryKey);
                SourceList.setSources(TNO_ActivityTipsMovement.this);

                // The listener is attached only after the adapter and the restored selection are
                // set.
                setCategorySelectedListener();
                // Reopens the POI panel that was open when the activity last stored an index.
                checkNeedToDisplayPoi();
            }
        });
    }

    protected void setCategorySelectedListener() {
        map_categories.setOnItemSelectedListener(this);


    }

    /**
     * Needs the categories to be loaded, since it looks the POI up in CategoryList; that is why it
     * runs only from setCategoriesInSpinner. _showPoiInfo does nothing when handed a null poi.
     */
    private void checkNeedToDisplayPoi() {
        if (currentCategoryKey == null || currentPoiIndex == -1) {
            return;
        }

        Category category = CategoryList.getCategory(currentCategoryKey);
        PoisList poisList = category.getPoisList();
        Poi poi = poisList.getPoiWithIndex(currentPoiIndex);
        _showPoiInfo(poi);
    }

    /**
     * Swaps the markers on the map. For example, with currentCategoryKey 2 and key 0, category 2's
     * markers are removed, category 0's are drawn, and the key becomes 0. With an empty
     * CategoryList nothing is drawn and the key stays unchanged.
     */
    private void addItemsToMap(final int key) {
        final Activity activity = this;
        // Runs on the calling thread; drawing is posted to the UI thread
        new Thread() {
            public void run() {
                // currentCategoryKey is an Integer, so != against the int key unboxes it and
                // compares values rather than references.
                if (currentCategoryKey != null && currentCategoryKey != key) {
                    Category prevCategory = CategoryList.getCategory(currentCategoryKey);
                    PoisList poilist = prevCategory.getPoisList();
                    poilist.removePoisFromMap(map);
                }
                if (CategoryList.getCategories().size() > 0) {
                    PoisList poilist = CategoryList.getCategory(key).getPoisList();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            poilist.drawPoisOnMap(map, activity);
                        }
                    });
                    // Set right after posting the draw, before it has run on the UI thread.
                    currentCategoryKey = key;
                }
            }
        }.run();
    }


    protected boolean isRouteDisplayed() {
        return false;
    }


    /**
     * position doubles as the category key, because the spinner lists categories in CategoryList
     * order.
     */
    @Override
    public void onItemSelected(AdapterView<?> adp, View view, int position, long id) {
        if (!Utility.isOnline(this)) {
            if (!firstInternetError) {
                new AlertDialog.Builder(TNO_ActivityTipsMovement.this)
                        .setMessage(R.string.tips_movement_alert_nonetwork_content).setPositiveButton(R.string.ok, null)
                        .show();
                firstInternetError = true;
                // Puts the spinner back on the category still on the map, which calls this method
                // again and takes the else branch below.
                map_categories.setSelection(currentCategoryKey);
            } else {
                firstInternetError = false;
            }
        } else {
            firstInternetError = false;
            addItemsToMap(position);
        }
        // Stored whether or not the selection went through. After an offline revert, the last
        // stored value is the reverted position from the second call.
        SharedPreferencesHelper.setCategoryIndex(position);
    }


    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }


    /**
     * Back closes an open POI panel first. Only a second press leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (poiInfo.getVisibility() == View.VISIBLE) {
            _hidePoi();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * The first call waits for getMapAsync and sets up the map in its callback. Later calls reuse
     * the map held in the field.
     */
    private void setupMapIfNeeded() {
        if (map == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;
                    setupMap();
                }
            });
        } else {
            setupMap();
        }
    }


    /**
     * Does nothing until the map exists. It registers the listeners, may request location
     * permission, places the camera, and starts the category download.
     */
    private void setupMap() {
        if (map != null) {

            map_categories.setVisibility(View.VISIBLE);

            // Re-registered on every setup, because onPause sets the listener to null.
            map.setOnCameraIdleListener(cameraIdleListener);
            // Finds the tapped marker's POI and its index in the current category. It shows the
            // panel and stores the index so the panel reopens on the next start.
            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

                @Override
                public void onInfoWindowClick(Marker marker) {
                    PoisList pl = CategoryList.getCategory(currentCategoryKey).getPoisList();
                    Poi selectedPoi = pl.getPoiElementWithMarker(marker);
                    int poiIndex = pl.getPoiIndexWithMarker(marker);


                    _showPoiInfo(selectedPoi);
                    SharedPreferencesHelper.setPoiIndex(poiIndex);
                }
            });

            // true lets this call ask for the permission or show the explanation alert when the
            // permission is missing.
            mapSetLocationEnabled(true);
            double lastLocationLat = SharedPreferencesHelper.getLastLocationCenterLat();
            double lastLocationLng = SharedPreferencesHelper.getLastLocationCenterLng();
            float lastLocationZoom = SharedPreferencesHelper.getLastLocationZoom();

            CameraUpdate cameraLatLng, cameraZoom;
            // Chooses the camera target in order: the current fix at ZOOM_LEVEL_, then the saved
            // centre and zoom, then fixed default coordinates at ZOOM_LEVEL_. A saved latitude or
            // longitude of exactly 0 counts as unset and falls through to the default.
            if (CurrentLocation.hasCurrentLocation()) {
                // Uploads the location in the background. Any failure is only printed and does not
                // affect the map.
                new Thread() {
                    public void run() {
                        try {
                            SQLiteDatabase writableDb = DatabaseHelper.getDatabaseHelper(TNO_ActivityTipsMovement.this).getWritableDatabase();
                            ServerHelper.addLocation(writableDb);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();

                Location location = CurrentLocation.getCurrentLocation();
                cameraLatLng = CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
                cameraZoom = CameraUpdateFactory.zoomTo(ZOOM_LEVEL_);
                // moveCamera jumps to the centre at once, and animateCamera then zooms smoothly
                // from there.
                map.moveCamera(cameraLatLng);
                map.animateCamera(cameraZoom);
            } else if (lastLocationLat != 0 && lastLocationLng != 0){
                cameraLatLng = CameraUpdateFactory.newLatLng(new LatLng(lastLocationLat, lastLocationLng));
                cameraZoom = CameraUpdateFactory.zoomTo(lastLocationZoom);
                map.moveCamera(cameraLatLng);
                map.animateCamera(cameraZoom);
            }
            else {
				cameraLatLng = CameraUpdateFactory.newLatLng(new LatLng(52.0907, 5.1160));
                cameraZoom = CameraUpdateFactory.zoomTo(ZOOM_LEVEL_);
                map.moveCamera(cameraLatLng);
                map.animateCamera(cameraZoom);
            }

            // Loads and stores the categories off the main thread, then hands over to
            // setCategoriesInSpinner. Any failure, including the server being unreachable, ends in
            // a toast through toastTeller, because this is not the main thread.
            new Thread() {
                public void run() {
                    try {
                        SQLiteDatabase writableDb = DatabaseHelper.getDatabaseHelper(TNO_ActivityTipsMovement.this).getWritableDatabase();
                        JSONArray categories = ServerHelper.getCategories(writableDb);
                        CategoryList.setCategories(categories, TNO_ActivityTipsMovement.this);

                        setCategoriesInSpinner();
                    } catch (Exception e) {
                        Message msg = new Message();
                        msg.obj = TNO_ActivityTipsMovement.this.getResources().getString(R.string.alert_cant_reach_server);
                        toastTeller.sendMessage(msg);
                    }
                }
            }.start();

        }
    }


    /**
     * Fills the panel from one POI, hides fields that have no content with GONE, and makes the
     * panel visible last. A null poi leaves the panel as it was.
     */
    private void _showPoiInfo(Poi poi) {
        if (poi != null) {
            poiName.setText(poi.name);

            if (CurrentLocation.hasCurrentLocation()) {
                // The distance may need a network call, so it runs as an AsyncTask. INVISIBLE in
                // the else branch keeps the row's space in the layout.
                new ShowDistanceTask().execute(poi);
            } else {
                poiDistance.setVisibility(View.INVISIBLE);
            }


            // The popups read their POI from these tags. readRatingFromServer compares the rating
            // bar's tag with its own POI to tell whether the panel still shows it.
            poiOwnRatingBar.setTag(poi);
            poiRateLinkText.setTag(poi);
            poiOwnRatingBarTitle.setTag(poi);
            poiWrongInfoLink.setTag(poi);

            // An ownRating of UNREAD_VALUE means the user has not rated this POI; it shows the rate
            // link instead of the bar.
            if (poi.ownRating != Poi.UNREAD_VALUE) {
                poiRateLinkLayout.setVisibility(View.GONE);
                poiOwnRatingBarTitle.setVisibility(View.VISIBLE);
                poiOwnRatingBar.setVisibility(View.VISIBLE);
                poiOwnRatingBar.setRating(poi.ownRating);

            } else {
                poiRateLinkLayout.setVisibility(View.VISIBLE);
                poiOwnRatingBarTitle.setVisibility(View.GONE);
                poiOwnRatingBar.setVisibility(View.GONE);
                poiOwnRatingBar.setRating(0);
            }

            // A rank of 0 is treated as unrated. Only POIs with a nonzero rank have their own and
            // average ratings refreshed from the server.
            if (poi.rank != 0) {
                poiRankBar.setVisibility(View.VISIBLE);
                poiRankBar.setRating(poi.rank);
                poiRankTitle.setVisibility(View.VISIBLE);
                readRatingFromServer(poi);

            } else {
                poiRankBar.setVisibility(View.GONE);
                poiRankTitle.setVisibility(View.GONE);
            }

            if (!poi.address.isEmpty()) {
                poiAddress.setVisibility(View.VISIBLE);
                poiAddress.setText(poi.address);
            } else {
                poiAddress.setVisibility(View.GONE);
            }

            // Builds the period text. With only a begin or only an end it reads "on" and that one
            // date; when both are equal it also reads "on"; otherwise it reads "from" begin "to"
            // end. The outer check ensures at least one timestamp exists.
            if (poi.beginTimestamp != null || poi.endTimestamp != null) {

                // Day-month-year text in the device's default time zone.
                SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
                Date datePeriodFrom = null;
                Date datePeriodTo = null;
                String periodFrom = "";
                String periodTo = "";
                if (poi.beginTimestamp != null) {
                    datePeriodFrom = Utility.getDate(poi.beginTimestamp).getTime();
                    periodFrom = datePeriodFrom == null ? "" : formatter.format(datePeriodFrom);
                }
                if (poi.endTimestamp != null) {
                    datePeriodTo = Utility.getDate(poi.endTimestamp).getTime();
                    periodTo = datePeriodTo == null ? "" : formatter.format(datePeriodTo);
                }

                String periodText = "";
                if (datePeriodTo == null) {
                    periodText = getResources().getString(R.string.poi_period_on) + " " + periodFrom;
                } else if (datePeriodFrom == null) {
                    periodText = getResources().getString(R.string.poi_period_on) + " " + periodTo;
                } else if (datePeriodFrom.equals(datePeriodTo)) {
                    periodText = getResources().getString(R.string.poi_period_on) + " " + periodFrom;
                } else {
                    periodText = getResources().getString(R.string.poi_period_title) + " " + getResources().getString(R.string.poi_period_from) + " " + periodFrom + " "
                            + getResources().getString(R.string.poi_period_to) + " " + periodTo;
                }
                poiPeriod.setText(periodText);
                poiPeriod.setVisibility(View.VISIBLE);
            } else {
                poiPeriod.setVisibility(View.GONE);
            }

            if (!poi.description.isEmpty()) {
                poiDescription.setVisibility(View.VISIBLE);
                poiDescription.setText(poi.description);

            } else {
                poiDescription.setVisibility(View.GONE);
            }

            if (!poi.webUrl.isEmpty()) {
                poiMoreInfoLink.setVisibility(View.VISIBLE);
                String moreInfo = "<a href=\"#\">" + getResources().getString(R.string.poi_more_info_title) + "</a>";
                poiMoreInfoLink.setText(Html.fromHtml(moreInfo));
                // ACTION_VIEW hands the POI's web address to whatever app handles the URL.
                poiMoreInfo.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(poi.webUrl));
                        TNO_ActivityTipsMovement.this.startActivity(i);
                    }
                });
            } else {
                poiMoreInfoLink.setVisibility(View.GONE);
            }

            String sourceTitle = getResources().getString(R.string.poi_source_title);
            if (poi.sourceWebUrl.isEmpty()) {
                poiSourceLink.setVisibility(View.GONE);
                // A previous POI's source link must not open from this row.
                poiSource.setOnClickListener(null);
                if (poi.sourceName.isEmpty()) {
                    poiSourceText.setVisibility(View.GONE);
                } else {
                    poiSourceText.setText(sourceTitle + ": " + poi.sourceName + " ");
                    poiSourceText.setVisibility(View.VISIBLE);
                }
            } else {
                // The link text is the source name, or the URL itself when the name is empty; both
                // lead to sourceWebUrl.
                String sourceHyperlink = sourceTitle + ": <a href=\"#\">" + ((poi.sourceName.isEmpty()) ? poi.sourceWebUrl : poi.sourceName) + " " + "</a>";
                poiSourceLink.setText(Html.fromHtml(sourceHyperlink));
                poiSourceLink.setVisibility(View.VISIBLE);
                poiSourceText.setVisibility(View.GONE);
                poiSource.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(poi.sourceWebUrl));
                        TNO_ActivityTipsMovement.this.startActivity(i);
                    }
                });
            }

            if (!poi.sourceDescription.isEmpty()) {
                poiSourceDescription.setVisibility(View.VISIBLE);
                poiSourceDescription.setText(poi.sourceDescription);
            } else {
                poiSourceDescription.setVisibility(View.GONE);
            }


            poiInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the user's own rating and the average rating on a background thread and writes them
     * into the Poi. It updates the bars only if that POI is still in the panel. A missing field
     * reads as -1 and is skipped; IO and JSON errors are only printed.
     */
    private void readRatingFromServer(Poi poi) {
        // The database is opened on the calling thread before the worker starts.
        final SQLiteDatabase writableDatabase = DatabaseHelper.getDatabaseHelper(this).getWritableDatabase();

        Thread thread = new Thread() {
            public void run() {
                try {
                    final JSONObject rating = ServerHelper.getUsersOwnRating(poi.id, writableDatabase);
                    int myRating = rating.optInt("my_rating", -1);
                    if (myRating != -1) {
                        poi.setOwnRating(myRating);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The panel may show another POI by now.
                                if (poiOwnRatingBar.getTag() != poi) return;
                                poiRateLinkLayout.setVisibility(View.GONE);
                                poiOwnRatingBarTitle.setVisibility(View.VISIBLE);
                                poiOwnRatingBar.setVisibility(View.VISIBLE);
                                poiOwnRatingBar.setRating(myRating);
                            }
                        });
                    }

                    // optInt truncates a fractional average, so 3.7 shows as 3 stars.
                    final int avgRating = rating.optInt("avg_rating", -1);
                    if (avgRating != -1) {
                        poi.rank = avgRating;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (poiOwnRatingBar.getTag() != poi) return;
                                poiRankTitle.setVisibility(View.VISIBLE);
                                poiRankBar.setVisibility(View.VISIBLE);
                                poiRankBar.setRating(avgRating);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }


    /**
     * Hides the distance row, computes the distance off the UI thread, and then shows it as a link
     * to directions. The poi field is set in doInBackground and read in onPostExecute, which
     * AsyncTask runs after it.
     */
    class ShowDistanceTask extends AsyncTask<Poi, Void, Double> {
        private Poi poi;


        @Override
        protected void onPreExecute() {
            poiDistance.setVisibility(View.INVISIBLE);
        }

        @Override
        protected Double doInBackground(Poi... params) {
            poi = params[0];
            return calculateDistance(poi);
        }

        @Override
        protected void onPostExecute(Double distance) {
            // One decimal place in the default locale. For example, 2.345 becomes "2.3" followed
            // by the kilometer string.
            String distanceText = String.format("%.1f %s", distance, getResources().getString(R.string.kilometer));

            // The location is read again here, so the link's start point may differ from the fix
            // used for the distance.
            Location currentLoc = CurrentLocation.getCurrentLocation();
            // A maps.google.com link with saddr set to the current position and daddr set to the
            // POI.
            final Uri gmmIntentUri = new Uri.Builder().scheme("http").authority("maps.google.com").appendPath("maps")
                    .appendQueryParameter("saddr", "" + currentLoc.getLatitude() + "," + currentLoc.getLongitude())
                    .appendQueryParameter("daddr", "" + poi.latitude + "," + poi.longitude)
                    .appendQueryParameter("dirflg", "w").build();

            poiDistanceLink.setText(Html.fromHtml("<a href=\"#\">" + distanceText + "</a>"));
            poiDistance.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(gmmIntentUri);
                    TNO_ActivityTipsMovement.this.startActivity(i);
                }
            });
            poiDistance.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Prefers the GoogleDirections distance. Any exception from it, such as a failed request,
     * switches to the straight-line distance between the same two points.
     */
    private double calculateDistance(Poi poi) {
        Location currentLoc = CurrentLocation.getCurrentLocation();
        double fromLatitude = currentLoc.getLatitude();
        double fromLongitude = currentLoc.getLongitude();
        double toLatitude = poi.latitude;
        double toLongitude = poi.longitude;

        try {
            return GoogleDirections.getDistance(fromLatitude, fromLongitude, toLatitude, toLongitude);
        } catch (Exception e) {
            // Fall back to the straight-line distance, in kilometers
            float[] distance = new float[1];
            Location.distanceBetween(fromLatitude, fromLongitude, toLatitude, toLongitude, distance);
            // distanceBetween writes metres into distance[0], so 2500 m returns 2.5.
            return distance[0] / 1000.0;
        }
    }


    /**
     * With the permission granted, it always enables the my-location layer. Without it, only
     * enabled == true asks for the permission or shows the alert; false does nothing.
     */
    private void mapSetLocationEnabled(Boolean enabled) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (enabled) {
                // Asks unless the user already turned the request down; then the alert explains.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(
                            this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
                } else {
                    new AlertDialog.Builder(TNO_ActivityTipsMovement.this).setIcon(R.drawable.ic_dialog_alert_holo_light)
                            .setTitle(R.string.tips_movement_alert_nolocation_title)
                            .setMessage(R.string.tips_movement_alert_nolocation_content_no_providers).setPositiveButton(R.string.ok, null)
                            .show();
                }
            }
        } else {
            // Needs a non-null map. setupMap calls this only after the map is set, and the
            // permission callback relies on the same.
            map.setMyLocationEnabled(true);
        }
    }


    /**
     * Storing -1 stops checkNeedToDisplayPoi from reopening the panel on the next start.
     */
    private void _hidePoi() {
        poiInfo.setVisibility(View.GONE);
        SharedPreferencesHelper.setPoiIndex(-1);
    }


    /**
     * v only decides which tagged view to read. _showPoiInfo tags both with the same POI, so
     * either branch yields the POI in the panel; a touch on the rating bar takes the else branch.
     */
    public void openRatePopup(View v) {
        if (v == poiRateLinkLayout) {
            v = findViewById(R.id.poi_rate_link_text);
        } else {
            v = findViewById(R.id.poi_own_rating_title);
        }


        final View infoView = getLayoutInflater().inflate(R.layout.poi_rate_popup, null);
        final Poi poi = (Poi) v.getTag();

        final AlertDialog dialog = new AlertDialog.Builder(TNO_ActivityTipsMovement.this).setView(infoView)
                .setNegativeButton(getResources().getString(R.string.poi_cancel_button), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                }).create();


        RatingBar ratingBar = (RatingBar) infoView.findViewById(R.id.poi_own_rating_bar_popup);
        // An unrated POI starts the popup at 0 stars.
        ratingBar.setRating(poi.ownRating != Poi.UNREAD_VALUE ? poi.ownRating : 0);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Ignores changes made in code, such as the setRating above, so only a real user
                // choice submits a rating.
                if (!fromUser) {
                    return;
                }

                // The cast drops half stars, so 3.5 is sent as 3.
                final int ratingInt = (int) rating;
                final SQLiteDatabase writableDatabase = DatabaseHelper.getDatabaseHelper(TNO_ActivityTipsMovement.this).getWritableDatabase();

                Thread thread = new Thread() {
                    public void run() {
                        try {
                            ServerHelper.rateAPoi(poi.id, ratingInt, writableDatabase);
                            // Re-reads both ratings so the panel shows the stored own rating and
                            // the new average. It runs on this worker thread and starts its own
                            // thread in turn.
                            readRatingFromServer(poi);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                };
                thread.start();
                // Dismissed at once, without waiting for the server call to finish.
                dialog.dismiss();
            }
        });

        dialog.show();


    }


    /**
     * v.findViewById searches v and its children, so v must be the wrong-info link or a view that
     * contains it. The POI comes from that link's tag, set in _showPoiInfo.
     */
    public void openCommentPopup(View v) {
        View wrongInfoLink = v.findViewById(R.id.poi_wrong_info_link);

        final View infoView = getLayoutInflater().inflate(R.layout.poi_comment_popup, null);
        final Poi poi = (Poi) wrongInfoLink.getTag();


        TextView poiNameView = (TextView) infoView.findViewById(R.id.poi_comment_poi_name);
        poiNameView.setText(poi.name);

        new AlertDialog.Builder(TNO_ActivityTipsMovement.this).setView(infoView)
                .setPositiveButton(getResources().getString(R.string.poi_send_button), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EditText commentEdit = (EditText) infoView.findViewById(R.id.poi_comment_edit);
                        final String comment = commentEdit.getText().toString();

                        final SQLiteDatabase writableDatabase = DatabaseHelper.getDatabaseHelper(TNO_ActivityTipsMovement.this).getWritableDatabase();

                        // Sends the comment off the main thread. The confirmation dialog is shown
                        // on the UI thread only after the server call succeeds; IO and JSON
                        // failures are only printed.
                        Thread thread = new Thread() {
                            public void run() {
                                try {
                                    ServerHelper.reportAPoi(poi.id, comment, writableDatabase);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog dialog = new AlertDialog.Builder(TNO_ActivityTipsMovement.this).setMessage(TNO_ActivityTipsMovement.this.getResources().getString(R.string.poi_sent_ok_confirmation)).setTitle("").setNeutralButton(TNO_ActivityTipsMovement.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener(){

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }})
                                                    .create();
                                            dialog.show();
                                        }
                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        thread.start();
                        // Closes the input dialog at once, while the report is still being sent.
                        dialog.dismiss();

                    }
                }).setNegativeButton(getResources().getString(R.string.poi_cancel_button), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        }).create().show();


    }


}
