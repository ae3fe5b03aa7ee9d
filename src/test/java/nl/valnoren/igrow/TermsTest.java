/*
 * Tests the first-run flow. After a 2000 ms delay the splash starts the terms screen, and
 * accepting the terms sets terms_accepted in t_configuration and opens the children list.
 * Rejecting the terms, or pressing back during the splash, starts nothing. When the flag is
 * already 1, the terms screen forwards at once.
 */
package nl.valnoren.igrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The splash opens the terms; accepting them is stored. */
public class TermsTest extends AppTestCase {

    /**
     * Reads only the first row, with 0 meaning not accepted; the tests expect t_configuration to
     * hold one row, and an empty table would make getInt throw.
     */
    private static int termsAccepted() {
        Cursor cursor = database().rawQuery("SELECT terms_accepted FROM t_configuration", new String[0]);
        cursor.moveToFirst();
        int accepted = cursor.getInt(0);
        cursor.close();
        return accepted;
    }

    @Test
    public void splashOpensTermsAndAcceptingOpensChildrenList() throws Exception {
        // Granting coarse location lets the splash register for location updates, which is checked
        // below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        ActivityController<TNO_ActivitySplash> controller = Robolectric.buildActivity(TNO_ActivitySplash.class).setup();
        Activity splash = controller.get();
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Nothing starts until 2000 ms have been idled; after that the splash has finished.
        idleFor(2000);
        assertTrue(splash.isFinishing());
        // Pausing must remove the location listener again.
        controller.pause();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        Activity terms = followNext(splash);
        assertEquals(0, termsAccepted());
        terms.findViewById(R.id.terms_button_accept).performClick();

        assertEquals(1, termsAccepted());
        assertTrue(terms.isFinishing());
        assertEquals(TNO_ActivityChildrenList.class.getName(), shadowOf(terms).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backDuringSplashOpensNothing() {
        // Back is pressed and then the activity is fully torn down; idling past the 2000 ms delay
        // must still start nothing, so back cancels the pending start.
        ActivityController<TNO_ActivitySplash> controller = Robolectric.buildActivity(TNO_ActivitySplash.class).setup();
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        idleFor(2000);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void rejectingClosesAndTheTermsShowAgain() {
        Activity terms = start(TNO_ActivityTerms.class);
        terms.findViewById(R.id.terms_button_reject).performClick();
        assertTrue(terms.isFinishing());
        assertNull(shadowOf(terms).getNextStartedActivity());
        // The flag stays 0, so the next run shows the terms again.
        assertEquals(0, termsAccepted());
    }

    @Test
    public void laterRunsGoStraightOn() {
        // With the flag already set, the terms screen finishes and opens the children list without
        // any click.
        database().execSQL("UPDATE t_configuration SET terms_accepted = 1");
        Activity terms = start(TNO_ActivityTerms.class);
        assertTrue(terms.isFinishing());
        assertEquals(TNO_ActivityChildrenList.class.getName(), shadowOf(terms).getNextStartedActivity().getComponent().getClassName());
    }
}
