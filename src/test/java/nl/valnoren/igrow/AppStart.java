package nl.valnoren.igrow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import nl.valnoren.igrow.stubserver.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: runs the app in its host (Robolectric), with the stand-in server
 * on this machine. Robolectric creates the IGrowApplication that the manifest names; this starts
 * the launcher activity, lets the main looper run and follows each started activity until a
 * screen waits for the user, printing each screen's name and texts. Not part of the test run
 * (its name matches no test pattern): mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start(Integer.getInteger("igrow.port", 8099), new File("stubs/server/places.json"));
        String address = "http://127.0.0.1:" + server.getPort();
        System.setProperty("igrow.server", address);
        System.setProperty("igrow.directions", address);
        try {
            Activity activity = Robolectric.buildActivity(TNO_ActivityLaunch.class).setup().get();
            while (activity != null) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
                System.out.println("== " + activity.getClass().getSimpleName());
                printTexts(activity.getWindow().getDecorView());
                Intent next = shadowOf(activity).getNextStartedActivity();
                activity = next == null ? null : startActivity(next);
            }
        } finally {
            server.stop();
        }
    }

    private static Activity startActivity(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
