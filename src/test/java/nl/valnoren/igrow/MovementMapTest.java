/*
 * Drives the movement-tips map screen under Robolectric against a local StandInServer loaded from
 * a JSON file of places, checking categories, markers, the place panel, rating, reporting,
 * location use, restored state and network failures. Each test gets a fresh server from
 * startServer, which also empties the static category list and the static location in
 * CurrentLocation so nothing carries over from an earlier test; stopServer stops the server and
 * restores the default time zone. open captures the GoogleMap through getMapAsync, and the helpers
 * that read markers, the spinner and panel views depend on that, so open must run first. Work done
 * off the main thread is awaited by polling with waitFor, which also runs the main looper.
 */
package nl.valnoren.igrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import nl.valnoren.igrow.helpers.ServerHelper;
import nl.valnoren.igrow.map.CategoryList;
import nl.valnoren.igrow.stubserver.StandInServer;
import nl.valnoren.igrow.utility.CurrentLocation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The movement tips map, served by the stand-in server. */
public class MovementMapTest extends AppTestCase {
    /**
     * Captured when the class loads so stopServer can undo the zone that a test sets.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    /**
     * Marker titles of the first category when no location is known, the default set several tests
     * expect.
     */
    private static final Set<String> PLAYGROUNDS = Set.of("Natuurspeeltuin Griftpark", "Speelbos Máximapark",
            "Speelplaats Park Transwijk", "Speeltuin Wilhelminapark");

    /**
     * Set by startServer for each test.
     */
    private StandInServer server;
    /**
     * activity and map are replaced by every call to open, so after reopening they refer to the
     * newest screen.
     */
    private TNO_ActivityTipsMovement activity;
    private GoogleMap map;

    @Before
    public void startServer() throws Exception {
        CategoryList.getCategories().clear();
        // The static field is cleared through reflection; otherwise a location set by one test
        // would still be there in the next.
        Field location = CurrentLocation.class.getDeclaredField("location");
        location.setAccessible(true);
        location.set(null, null);
        // Port 0 lets the system choose a free port, and getPort returns the port actually bound,
        // which both properties below use.
        server = StandInServer.start(0, new File("stubs/server/places.json"));
        System.setProperty("igrow.server", "http://127.0.0.1:" + server.getPort());
        System.setProperty("igrow.directions", "http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        server.stop();
        TimeZone.setDefault(ZONE);
    }

    /**
     * Polls up to 100 times with a 50 ms sleep, about five seconds in all, running idle after each
     * sleep so main-thread callbacks can land; the final assert fails the test if the condition
     * never became true.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * idle runs the getMapAsync callback, so map is set before this returns.
     */
    private void open(Activity opened) {
        activity = (TNO_ActivityTipsMovement) opened;
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        idle();
    }

    private void openMap() throws InterruptedException {
        open(start(TNO_ActivityTipsMovement.class));
        waitFor(() -> !map.getMarkers().isEmpty());
    }

    /**
     * A TreeSet merges duplicate titles and makes the result compare equal to a Set regardless of
     * marker order.
     */
    private Set<String> markers() {
        Set<String> titles = new TreeSet<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    private Spinner categories() {
        return activity.findViewById(R.id.map_categories);
    }

    /**
     * idle lets the spinner's selection listener run and the markers refresh before the caller
     * asserts.
     */
    private void pick(int category) {
        categories().setSelection(category);
        idle();
    }

    /**
     * Clicks the info window of every marker with this title; with no match it only idles.
     */
    private void clickPlace(String name) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getTitle().equals(name)) {
                map.clickInfoWindow(marker);
            }
        }
        idle();
    }

    /**
     * trim makes comparisons ignore surrounding whitespace in the view text.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString().trim();
    }

    private float stars(int id) {
        return ((RatingBar) activity.findViewById(id)).getRating();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The latest dialog Robolectric saw, even if it has since been dismissed.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void childMenuOpensTheMapWithCategoriesPlacesAndAPlacePanel() throws Exception {
        // A fixed zone makes the rendered period dates the same on any machine; stopServer puts
        // the default back.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Amsterdam"));
        int child = insertChild("Anna", false, daysAgo(400));
        Activity details = start(TNO_ActivityChildDetails.class, childIntent(TNO_ActivityChildDetails.class, child));
        details.findViewById(R.id.child_details_button_tips_movement).performClick();
        // followNext opens the activity that the button click started, so the map is reached the
        // way a user reaches it.
        open(followNext(details));
        waitFor(() -> !map.getMarkers().isEmpty());
        // Opening the map asks for coarse location as its first requested permission.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        List<Object> names = new ArrayList<>();
        for (int i = 0; i < categories().getCount(); i++) {
            names.add(categories().getItemAtPosition(i));
        }
        assertEquals(List.of("Speeltuinen", "Zwemmen", "Kinderboerderijen"), names);
        // Without a location the camera starts at this fixed centre and zoom 11.
        assertEquals(52.0907, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(5.1160, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(11, map.getCameraPosition().zoom, 0);
        assertEquals(PLAYGROUNDS, markers());

        // Index 1 is "Zwemmen", so only the two swimming places remain.
        pick(1);
        assertEquals(Set.of("Openluchtbad Krommerijn", "Zwembad Den Hommel"), markers());

        clickPlace("Openluchtbad Krommerijn");
        assertTrue(shown(R.id.poi_info));
        assertEquals("Openluchtbad Krommerijn", text(R.id.poi_name));
        assertEquals("Albatrosstraat 5, 3582 CE Utrecht", text(R.id.poi_address));
        assertEquals("Periode: van 24-04-2027 tot 05-09-2027", text(R.id.poi_period));
        assertEquals("Buitenzwembad met peuterbad en ligweide, alleen open in het zomerseizoen.", text(R.id.poi_description));
        assertEquals("Meer informatie", text(R.id.poi_more_info_link));
        assertEquals("Bron: Gemeente Utrecht", text(R.id.poi_source_link));
        assertEquals("Speelplekken en voorzieningen van de gemeente Utrecht.", text(R.id.poi_source_description));
        // No location means no distance, no ratings yet means no rank bar, and the rate link is
        // offered instead.
        assertFalse(shown(R.id.poi_distance));
        assertFalse(shown(R.id.poi_rank_rating_bar));
        assertTrue(shown(R.id.poi_rate_link_layout));
        // The more-info row starts an activity whose data is the place's web link.
        activity.findViewById(R.id.poi_more_info).performClick();
        assertEquals("https://www.utrecht.nl/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void ratingAPlaceSendsTheUsersStarsAndShowsThemReadBack() throws Exception {
        openMap();
        pick(1);
        clickPlace("Openluchtbad Krommerijn");
        // The popup's own rating bar starts at 0 for a place the user has not rated.
        activity.findViewById(R.id.poi_rate_link_layout).performClick();
        AlertDialog popup = dialog();
        RatingBar bar = popup.findViewById(R.id.poi_own_rating_bar_popup);
        assertEquals(0, bar.getRating(), 0);

        // setRating alone leaves the popup open; the right key then raises 3 to 4 and closes it,
        // and 4 is the value sent.
        bar.setRating(3);
        assertTrue(popup.isShowing());
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertFalse(popup.isShowing());
        // The rating is sent in the background; the own rating bar appears once the answer is
        // back.
        waitFor(() -> shown(R.id.poi_own_rating_bar));
        // The server stores the account's 4 under place id 201, and with that the only rating the
        // rank also reads 4 and the rate link is hidden.
        assertEquals(Map.of(account(), 4), server.getRatings(201));
        assertEquals(4, stars(R.id.poi_own_rating_bar), 0);
        assertEquals(4, stars(R.id.poi_rank_rating_bar), 0);
        assertFalse(shown(R.id.poi_rate_link_layout));
    }

    @Test
    public void placeRatedBeforeShowsBothRatingsAndItsSourceAsPlainText() throws Exception {
        // Place 102 is rated 2 before the map opens, using the test database.
        ServerHelper.rateAPoi(102, 2, database());
        openMap();
        clickPlace("Natuurspeeltuin Griftpark");
        waitFor(() -> shown(R.id.poi_own_rating_bar));
        assertEquals(2, stars(R.id.poi_own_rating_bar), 0);
        assertEquals(2, stars(R.id.poi_rank_rating_bar), 0);
        // This place has no links, so its source is shown as plain text instead of the source
        // link.
        assertFalse(shown(R.id.poi_more_info_link));
        assertFalse(shown(R.id.poi_source_link));
        assertEquals("Bron: iGrow redactie", text(R.id.poi_source_text));

        // Tapping the own rating title reopens the popup, prefilled with the stored rating.
        activity.findViewById(R.id.poi_own_rating_title).performClick();
        assertEquals(2, ((RatingBar) dialog().findViewById(R.id.poi_own_rating_bar_popup)).getRating(), 0);
    }

    /**
     * Works only after "Speeltuin Wilhelminapark" has been clicked, because the dialog must name
     * that place; it types the message and presses the positive button.
     */
    private AlertDialog report(String message) {
        activity.findViewById(R.id.poi_wrong_info_link).performClick();
        AlertDialog popup = dialog();
        assertEquals("Speeltuin Wilhelminapark", ((TextView) popup.findViewById(R.id.poi_comment_poi_name)).getText().toString());
        ((EditText) popup.findViewById(R.id.poi_comment_edit)).setText(message);
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return popup;
    }

    @Test
    public void reportingAPlaceSendsTheMessageAndConfirmsOnlyWhenSent() throws Exception {
        openMap();
        clickPlace("Speeltuin Wilhelminapark");
        // The server property now points at a port the StandInServer is not on, so the first
        // report cannot be delivered.
        System.setProperty("igrow.server", "http://127.0.0.1:9");
        AlertDialog failed = report("Gesloten");
        idle();
        // The failed attempt must be over before the server can be reached again.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads whose class name begins with the activity's class name, that is classes
            // nested in it, are the ones joined.
            if (thread.getClass().getName().startsWith(TNO_ActivityTipsMovement.class.getName())) thread.join();
        }
        idle();
        // The failed send showed no new dialog, so the report popup is still the latest.
        assertSame(failed, dialog());

        System.setProperty("igrow.server", "http://127.0.0.1:" + server.getPort());
        AlertDialog sent = report("De schommels zijn weg");
        // A dialog other than the report popup appearing marks the answer from the server.
        waitFor(() -> dialog() != sent);
        // Only the second report arrives: one entry with the account, place id 101 and its
        // message.
        assertEquals(List.of(Map.of("account", account(), "poi_id", 101L, "message", "De schommels zijn weg")), server.getReports());
        assertEquals(activity.getString(R.string.poi_sent_ok_confirmation), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void currentLocationCentresTheMapIsSentRoundedAndGivesWalkingDistances() throws Exception {
        // Permission is granted and a last known network location set before opening, so the map
        // starts from it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(52.0912);
        here.setLongitude(5.46);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        openMap();

        assertTrue(map.isMyLocationEnabled());
        // The camera is centred on the device's longitude.
        assertEquals(5.46, map.getCameraPosition().target.longitude, 1e-9);
        // Centred there, only three of the four playgrounds are shown as markers.
        assertEquals(Set.of("Natuurspeeltuin Griftpark", "Speelplaats Park Transwijk", "Speeltuin Wilhelminapark"), markers());
        waitFor(() -> !server.getLocations(account()).isEmpty());
        // The location is sent rounded to one decimal: 52.0912 becomes 52.1 and 5.46 becomes 5.5.
        assertEquals(52.1, server.getLocations(account()).get(0).get("latitude"));
        assertEquals(5.5, server.getLocations(account()).get(0).get("longitude"));

        clickPlace("Speeltuin Wilhelminapark");
        waitFor(() -> shown(R.id.poi_distance));
        // The walking distance comes from the directions service, which the property also points
        // at the StandInServer.
        assertEquals("22.1 km", text(R.id.poi_distance_link));
        activity.findViewById(R.id.poi_distance).performClick();
        Uri route = shadowOf(activity).getNextStartedActivity().getData();
        // The route opened by tapping the distance has the place's coordinates as its destination.
        assertEquals("52.0869,5.1368", route.getQueryParameter("daddr"));

        // Moving the camera back near the default centre at zoom 11 brings all four playgrounds
        // back.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(52.09, 5.12)));
        map.animateCamera(CameraUpdateFactory.zoomTo(11));
        idle();
        assertEquals(PLAYGROUNDS, markers());
    }

    @Test
    public void reopeningRestoresCategoryViewAndPanelUntilBackClosesThePanel() throws Exception {
        openMap();
        pick(1);
        clickPlace("Zwembad Den Hommel");
        // Category, open panel and camera position are changed before the screen is opened again.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(52.08, 5.10)));
        map.animateCamera(CameraUpdateFactory.zoomTo(13));
        idle();

        // A second start must bring back the same category, the panel for the same place and the
        // same camera.
        openMap();
        waitFor(() -> shown(R.id.poi_info));
        assertEquals("Zwembad Den Hommel", text(R.id.poi_name));
        assertEquals(1, categories().getSelectedItemPosition());
        assertEquals(52.08, map.getCameraPosition().target.latitude, 1e-5);
        assertEquals(5.10, map.getCameraPosition().target.longitude, 1e-5);
        assertEquals(13, map.getCameraPosition().zoom, 0);

        // The first back press only closes the panel; the second finishes the activity.
        activity.onBackPressed();
        assertFalse(shown(R.id.poi_info));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Once finished by back, a new start no longer restores the panel.
        openMap();
        assertFalse(shown(R.id.poi_info));
    }

    /**
     * Counts every alert dialog shown during the test with the no-network message; String.valueOf
     * turns a missing message into "null", which never matches.
     */
    private long noNetworkAlerts() {
        String message = activity.getString(R.string.tips_movement_alert_nonetwork_content);
        return ShadowDialog.getShownDialogs().stream().filter(shown -> shown instanceof AlertDialog
                && message.equals(String.valueOf(shadowOf((AlertDialog) shown).getMessage()))).count();
    }

    @Test
    public void everyOfflinePickShowsTheNoNetworkAlertOnceAndKeepsTheCategory() throws Exception {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        openMap();
        // Without active network info the app sees no network.
        shadowOf(network).setActiveNetworkInfo(null);
        pick(1);
        // Each pick shows the alert once and the spinner falls back to index 0 with the playground
        // markers left as they were.
        assertEquals(1, noNetworkAlerts());
        assertEquals(0, categories().getSelectedItemPosition());
        assertEquals(PLAYGROUNDS, markers());

        pick(2);
        // The count rises from 1 to 2, so a second offline pick alerts again instead of being
        // ignored.
        assertEquals(2, noNetworkAlerts());
        assertEquals(0, categories().getSelectedItemPosition());
        assertEquals(PLAYGROUNDS, markers());
    }

    @Test
    public void unreachableServerIsToldInAToast() throws Exception {
        // Pointed at a port with no server, the first load of categories fails.
        System.setProperty("igrow.server", "http://127.0.0.1:9");
        open(start(TNO_ActivityTipsMovement.class));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.alert_cant_reach_server), ShadowToast.getTextOfLatestToast());
        // After the failure the spinner has no adapter and the map no markers.
        assertNull(categories().getAdapter());
        assertTrue(map.getMarkers().isEmpty());
    }
}
