package nl.valnoren.igrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import java.io.File;
import java.util.Iterator;

import nl.valnoren.igrow.helpers.ServerHelper;
import nl.valnoren.igrow.stubserver.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Saves send all children, samples and predictions to the server. */
public class UploadTest extends AppTestCase {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take a free port, which the igrow.server property then names.
        server = StandInServer.start(0, new File("stubs/server/places.json"));
        System.setProperty("igrow.server", "http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Uses fixed values: sample_length 105.2 is expected to arrive as child_length 105, and
     * sample_age, sample_prediction and parent_prediction as age_days, prediction_by_child and
     * prediction_by_parents.
     */
    private static void insertPrediction(int childId) {
        database().execSQL("INSERT INTO t_prediction (child_id, timestamp, sample_length, sample_age, sample_prediction,"
                + " mother_length, father_length, parent_prediction) VALUES (?, 1000, 105.2, 1500, 184, 168, 180, 168)",
                new Object[] {childId});
    }

    /** Each field of expected (lenient JSON) has the same value and type in actual. */
    private static void assertFields(String expected, JSONObject actual) throws Exception {
        // org.json accepts unquoted keys and values. Only the keys in expected are checked, so
        // extra keys in actual pass, while a missing key makes actual.get throw. Because equals
        // also compares types, 'true' demands the string "true" rather than a boolean, and 168
        // demands an integer rather than 168.0.
        JSONObject fields = new JSONObject(expected);
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            assertEquals(key, fields.get(key), actual.get(key));
        }
    }

    @Test
    public void savingASampleUploadsChildSamplesAndPredictions() throws Exception {
        int anna = insertChild("Anna", false, daysAgo(10));
        // Sets the child columns that insertChild does not take, so the upload can be checked for
        // them.
        database().execSQL("UPDATE t_child SET language_id = 'nl', mother_length = 168, father_length = 180,"
                + " gestation_weeks = 39, gestation_days = 2 WHERE _id = " + anna);
        insertPrediction(anna);

        // The form takes comma decimals: "52,4" cm is sent as length 524 and "3,65" kg as weight
        // 3650.
        Activity form = start(TNO_ActivitySampleAdd.class, childIntent(TNO_ActivitySampleAdd.class, anna));
        ((EditText) form.findViewById(R.id.sample_add_sample_length)).setText("52,4");
        ((EditText) form.findViewById(R.id.sample_add_sample_weight)).setText("3,65");
        form.findViewById(R.id.sample_add_breastfed_true).performClick();
        form.findViewById(R.id.sample_add_save).performClick();
        idle();
        assertTrue(form.isFinishing());

        JSONObject data = awaitUpload(server);
        // The insert flag false is expected as male 0, and a sample entered in the form as today's
        // date with source 1.
        assertFields("{id: " + anna + ", male: 0, birth: " + daysAgo(10) + ", language_id: nl, mother_length: 168,"
                + " father_length: 180, gestation_weeks: 39, gestation_days: 2}", data.getJSONArray("children").getJSONObject(0));
        assertFields("{timestamp: " + daysAgo(0) + ", child_id: " + anna + ", length: 524, weight: 3650, breastfed: 'true',"
                + " source: 1}", data.getJSONArray("samples").getJSONObject(0));
        assertFields("{child_id: " + anna + ", child_length: 105, age_days: 1500, prediction_by_child: 184, mother_length: 168,"
                + " father_length: 180, prediction_by_parents: 168}", data.getJSONArray("predictions").getJSONObject(0));
    }

    @Test
    public void eachChildIsSentWithOnlyItsOwnSamplesAndPredictions() throws Exception {
        int anna = insertChild("Anna", false, daysAgo(400));
        int bas = insertChild("Bas", true, daysAgo(800));
        insertSample(anna, daysAgo(2), 750, 9000, 0, 0);
        insertSample(bas, daysAgo(2), 860, 11000, 0, 1);
        insertSample(bas, daysAgo(1), 862, 11100, 0, 1);
        insertPrediction(bas);

        // Calls the upload directly, with no form involved.
        ServerHelper.sendAllData(database());

        JSONObject data = awaitUpload(server);
        assertEquals(2, data.getJSONArray("children").length());
        JSONArray samples = data.getJSONArray("samples");
        assertEquals(3, samples.length());
        for (int i = 0; i < samples.length(); i++) {
            JSONObject sample = samples.getJSONObject(i);
            // Only Anna's sample has length 750, so each sample must carry its own child's id.
            assertEquals(sample.getInt("length") == 750 ? anna : bas, sample.getInt("child_id"));
        }
        JSONArray predictions = data.getJSONArray("predictions");
        assertEquals(1, predictions.length());
        assertEquals(bas, predictions.getJSONObject(0).getInt("child_id"));
    }
}
