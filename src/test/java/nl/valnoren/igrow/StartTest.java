/*
 * Tests that the launcher finishes and forwards by language: to language choice for other device
 * languages, and to the splash for a Dutch or Turkish device or a saved language.
 */
package nl.valnoren.igrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Field;
import java.util.Locale;

import nl.valnoren.igrow.helpers.SharedPreferencesHelper;

import org.junit.Test;

/** Start, from the launcher activity. */
public class StartTest extends AppTestCase {

    /**
     * Starts the launcher, requires that it has finished, and returns the class name of the
     * activity it started.
     */
    private static String nextScreen() {
        Activity launch = start(TNO_ActivityLaunch.class);
        assertTrue(launch.isFinishing());
        return shadowOf(launch).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void otherDeviceLanguageOpensLanguageChoiceAfterCrashReporting() throws Exception {
        // Clearing Fabric's private static flag lets the final check prove that the launcher
        // initialized it during this run.
        Field initialized = Fabric.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        assertEquals(TNO_ActivityLanguageSelect.class.getName(), nextScreen());
        assertTrue(Fabric.isInitialized());
    }

    @Test
    public void dutchOrTurkishDeviceOrSavedLanguageOpensSplash() {
        Locale.setDefault(new Locale("tr"));
        assertEquals(TNO_ActivitySplash.class.getName(), nextScreen());

        Locale.setDefault(Locale.ENGLISH);
        // An English device with a saved Dutch language still goes to the splash.
        SharedPreferencesHelper.setUserLanguage("nl");
        assertEquals(TNO_ActivitySplash.class.getName(), nextScreen());
    }
}
