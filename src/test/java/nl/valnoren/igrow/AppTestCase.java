package nl.valnoren.igrow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;

import nl.valnoren.igrow.helpers.DatabaseHelper;
import nl.valnoren.igrow.stubserver.StandInServer;
import nl.valnoren.igrow.utility.Utility;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared set-up: the device language is English unless a test says otherwise, and the app's
 * static singletons start empty in every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static final long DAY = 24L * 60 * 60 * 1000;

    @Before
    public void setUpLocale() {
        Locale.setDefault(Locale.ENGLISH);
        // No test reaches the app's own server: a closed port on this machine, unless a test
        // starts the stand-in server.
        System.setProperty("igrow.server", "http://127.0.0.1:9");
        System.setProperty("igrow.directions", "http://127.0.0.1:9");
    }

    @After
    public void resetSingletons() throws Exception {
        Field singleton = DatabaseHelper.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        DatabaseHelper helper = (DatabaseHelper) singleton.get(null);
        if (helper != null) {
            helper.close();
        }
        singleton.set(null, null);
        // FileProvider keeps each authority's roots, which lie in this test's own folders.
        Field fileRoots = FileProvider.class.getDeclaredField("sCache");
        fileRoots.setAccessible(true);
        ((Map<?, ?>) fileRoots.get(null)).clear();
    }

    protected static SQLiteDatabase database() {
        return DatabaseHelper.getDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    /** Today's day start minus the given days, as births and samples are stored. */
    protected static long daysAgo(int days) {
        return Utility.getDate(System.currentTimeMillis()).getTimeInMillis() - days * DAY;
    }

    protected static int insertChild(String name, boolean male, long birth) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("male", male ? 1 : 0);
        values.put("birth", Utility.getDate(birth).getTimeInMillis());
        return (int) database().insert("t_child", null, values);
    }

    protected static long insertSample(int childId, long timestamp, long length, long weight, int breastfed, int source) {
        ContentValues values = new ContentValues();
        values.put("child_id", childId);
        values.put("timestamp", Utility.getDate(timestamp).getTimeInMillis());
        values.put("length", length);
        values.put("weight", weight);
        values.put("breastfed", breastfed);
        values.put("source", source);
        return database().insert("t_sample", null, values);
    }

    protected static int count(String sql, String... args) {
        Cursor cursor = database().rawQuery(sql, args);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    protected static Intent childIntent(Class<?> type, int childId) {
        return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("CHILD_ID", childId);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The activity that the given one started last, started in turn. */
    protected static Activity followNext(Activity activity) throws ClassNotFoundException {
        Intent next = shadowOf(activity).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return start(type, next);
    }

    /** This install's account on the stand-in server: "uuid_msb:uuid_lsb". */
    protected static String account() {
        Cursor cursor = database().rawQuery("SELECT uuid_msb, uuid_lsb FROM t_configuration", new String[0]);
        cursor.moveToFirst();
        String key = cursor.getLong(0) + ":" + cursor.getLong(1);
        cursor.close();
        return key;
    }

    /** The data the app last uploaded to the stand-in server, waiting up to 5 s for it. */
    protected static JSONObject awaitUpload(StandInServer server) throws Exception {
        String key = account();
        for (int i = 0; i < 50 && server.getLastUpload(key) == null; i++) {
            Thread.sleep(100);
        }
        return new JSONObject(String.valueOf(server.getLastUpload(key)));
    }
}
