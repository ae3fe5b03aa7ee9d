/*
 * Checks the length-prediction screen, which shows an adult length predicted from the child's own
 * sample and one from the parents' lengths, entered with two NumberPickers. open builds the
 * activity through setup for one child, pick sets a picker as a user would and reads the parents'
 * outcome, and predictionRows counts the child's rows in t_prediction. The tests cover saving and
 * uploading on pause, which sample feeds the child prediction, Dutch and Turkish results, and the
 * interpolated reference table in PredictionData.
 */
package nl.valnoren.igrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.quietlycoding.android.picker.NumberPicker;

import java.io.File;
import java.util.Locale;

import nl.valnoren.igrow.stubserver.StandInServer;
import nl.valnoren.igrow.utility.PredictionData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Adult length predicted by the parents' lengths and by the child's own length. */
public class PredictionTest extends AppTestCase {
    /**
     * Four years of 365 days plus one leap day: 4 × 365 + 1 = 1461.
     */
    private static final int FOUR_YEARS = 1461;

    private static NumberPicker picker(Activity screen, int id) {
        return (NumberPicker) screen.findViewById(id);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Picks a parent's length as the user does; returns the prediction by the parents shown. */
    private static String pick(Activity screen, int pickerId, int cm) {
        picker(screen, pickerId).pick(cm);
        return text(screen, R.id.prediction_outcome_parents);
    }

    /**
     * setup takes the activity through create, start and resume, and the returned controller lets
     * a test pause and resume it.
     */
    private static ActivityController<TNO_ActivityTipsPrediction> open(int childId) {
        return Robolectric.buildActivity(TNO_ActivityTipsPrediction.class,
                childIntent(TNO_ActivityTipsPrediction.class, childId)).setup();
    }

    /**
     * The id is passed as a string bind argument.
     */
    private static int predictionRows(int childId) {
        return count("SELECT * FROM t_prediction WHERE child_id = ?", "" + childId);
    }

    @Test
    public void parentsLengthsPredictAndAreSavedAndUploadedOnLeaving() throws Exception {
        StandInServer server = StandInServer.start(0, new File("stubs/server/places.json"));
        try {
            System.setProperty("igrow.server", "http://127.0.0.1:" + server.getPort());
            // Born FOUR_YEARS + 30 days ago with a sample 30 days ago, so the sample age is
            // exactly FOUR_YEARS, which the saved row is checked for.
            int bas = insertChild("Bas", true, daysAgo(FOUR_YEARS + 30));
            insertSample(bas, daysAgo(30), 1112, 18000, 0, 1);
            ActivityController<TNO_ActivityTipsPrediction> controller = open(bas);
            Activity screen = controller.get();
            assertEquals("189", text(screen, R.id.prediction_outcome_child));
            // "0" is shown while no parent length has been picked.
            assertEquals("0", text(screen, R.id.prediction_outcome_parents));

            // The father's length alone still gives "0"; once the mother's 168 is added the
            // prediction is 181.
            assertEquals("0", pick(screen, R.id.prediction_lengthFather, 180));
            assertEquals("181", pick(screen, R.id.prediction_lengthMother, 168));
            screen.findViewById(R.id.button_info).performClick();
            assertTrue(followNext(screen) instanceof TNO_ActivityInfoPrediction);

            // Pausing is what saves: one t_prediction row with both lengths, both predictions and
            // the sample age, the lengths copied to t_child, and an upload whose first prediction
            // carries 181.
            controller.pause();
            assertEquals(1, count("SELECT * FROM t_prediction WHERE child_id = ? AND mother_length = 168"
                    + " AND father_length = 180 AND parent_prediction = 181 AND sample_prediction = 189"
                    + " AND sample_age = " + FOUR_YEARS, "" + bas));
            assertEquals(1, count("SELECT * FROM t_child WHERE mother_length = 168 AND father_length = 180"));
            assertEquals(181, awaitUpload(server).getJSONArray("predictions").getJSONObject(0).getInt("prediction_by_parents"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void onlyAChangeAddsARowAndTheStoredLengthsComeBack() {
        int anna = insertChild("Anna", false, daysAgo(400));
        ActivityController<TNO_ActivityTipsPrediction> controller = open(anna);
        // Even with nothing picked, the first pause stores one row.
        controller.pause();
        assertEquals(1, predictionRows(anna));

        controller.resume();
        pick(controller.get(), R.id.prediction_lengthMother, 168);
        controller.pause();
        assertEquals(2, predictionRows(anna));
        // A full teardown with no change made adds no row, so the count stays at 2.
        controller.resume().pause().stop().destroy();
        assertEquals(2, predictionRows(anna));

        Activity again = open(anna).get();
        // The reopened screen restores the mother's 168, leaves the father's picker cleared, and
        // shows the mother-only result 170 for a girl.
        assertEquals(168, picker(again, R.id.prediction_lengthMother).getCurrent());
        assertFalse(picker(again, R.id.prediction_lengthMother).isCleared());
        assertTrue(picker(again, R.id.prediction_lengthFather).isCleared());
        assertEquals("170", text(again, R.id.prediction_outcome_parents));
    }

    @Test
    public void dutchFormulasForMotherOnlyAndForGirls() {
        Activity boy = open(insertChild("Bas", true, daysAgo(400))).get();
        // With only the mother's 168, a boy gets 183.
        assertEquals("183", pick(boy, R.id.prediction_lengthMother, 168));

        Activity girl = open(insertChild("Anna", false, daysAgo(400))).get();
        // With only the mother's 168 a girl gets 170; adding the father's 180 lowers it to 168.
        assertEquals("170", pick(girl, R.id.prediction_lengthMother, 168));
        assertEquals("168", pick(girl, R.id.prediction_lengthFather, 180));
    }

    @Test
    public void turkishNeedsBothParentsAndUsesTurkishReferenceData() {
        // The Turkish default locale selects the Turkish reference data and rules.
        Locale.setDefault(new Locale("tr"));
        int anna = insertChild("Anna", false, daysAgo(FOUR_YEARS + 30));
        // A girl's length of 1033 at exactly four years gives the child prediction 163.
        insertSample(anna, daysAgo(30), 1033, 16000, 0, 1);
        Activity girl = open(anna).get();
        assertEquals("163", text(girl, R.id.prediction_outcome_child));
        // Unlike the Dutch case, the mother's length alone gives "0"; both parents give 167.
        assertEquals("0", pick(girl, R.id.prediction_lengthMother, 168));
        assertEquals("167", pick(girl, R.id.prediction_lengthFather, 180));
    }

    @Test
    public void childRowNeedsASampleAged2To10AndTakesTheNewestSuch() {
        int baby = insertChild("Baby", true, daysAgo(400));
        insertSample(baby, daysAgo(30), 760, 9500, 0, 1);
        // The only sample is from about 370 days of age, under two years, so the child row is
        // absent from the layout.
        assertNull(open(baby).get().findViewById(R.id.prediction_outcome_child));

        // Bas has a sample at age 4400 − (4400 − 1461) = 1461 days and a newer one at 4370 days,
        // over ten years; the older one is used, giving the same 189 as a four-year sample of
        // 1112.
        int bas = insertChild("Bas", true, daysAgo(4400));
        insertSample(bas, daysAgo(4400 - FOUR_YEARS), 1112, 18000, 0, 1);
        insertSample(bas, daysAgo(30), 1500, 40000, 0, 1);
        assertEquals("189", text(open(bas).get(), R.id.prediction_outcome_child));
    }

    @Test
    public void referenceDataInterpolatesBetweenYearsAndClampsOutside2To10() {
        // At exactly four years a boy's mean length differs between the Dutch and Turkish tables.
        assertEquals(106.9f, PredictionData.getData("nl", true, FOUR_YEARS).M, 0.01f);
        assertEquals(104.3f, PredictionData.getData("tr", true, FOUR_YEARS).M, 0.01f);
        // 1644 days is about four and a half years, so mean and correlation fall between the four-
        // and five-year values.
        PredictionData halfway = PredictionData.getData("nl", true, 1644);
        assertEquals(110.6f, halfway.M, 0.05f);
        assertEquals(0.775f, halfway.correlation, 0.001f);

        // 100 days is under two years and returns the two-year values; 5000 days is over ten and
        // returns the ten-year values.
        assertEquals(91.2f, PredictionData.getData("nl", true, 100).M, 0.01f);
        PredictionData old = PredictionData.getData("nl", false, 5000);
        assertEquals(145.3f, old.M, 0.01f);
        assertEquals(6.6f, old.SD, 0.01f);
        assertEquals(0.72f, old.correlation, 0.001f);
    }
}
