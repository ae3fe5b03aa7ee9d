/*
 * Exercises the sample form for adding, editing and deleting a child's length and weight
 * measurement. form opens it for a child with SAMPLE_ID 0 for a new sample or a stored sample's id
 * to edit that one; fill types length and weight and checks radio buttons, pickDate sets the date
 * through the date dialog, and save presses save and returns the latest alert. The tests check the
 * row left in t_sample, the validation alerts and the order they appear in, when the breastfed
 * question is shown, the missing-length warning, and the info screens.
 */
package nl.valnoren.igrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Calendar;

import nl.valnoren.igrow.utility.Utility;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Add, edit and delete a sample. */
public class SampleAddTest extends AppTestCase {

    private static Activity form(int child, long sample) {
        return start(TNO_ActivitySampleAdd.class, childIntent(TNO_ActivitySampleAdd.class, child).putExtra("SAMPLE_ID", sample));
    }

    /**
     * Each id is a radio button, checked through its parent RadioGroup so the group's other
     * buttons are cleared as on a tap.
     */
    private static void fill(Activity form, String length, String weight, int... checked) {
        ((TextView) form.findViewById(R.id.sample_add_sample_length)).setText(length);
        ((TextView) form.findViewById(R.id.sample_add_sample_weight)).setText(weight);
        for (int id : checked) {
            ((RadioGroup) form.findViewById(id).getParent()).check(id);
        }
    }

    /**
     * Sets year, month and day from Utility.getDate in the dialog the date field opened and
     * confirms it.
     */
    private static void pickDate(Activity form, long millis) {
        form.findViewById(R.id.sample_add_timestamp_nottoday_value).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        Calendar date = Utility.getDate(millis);
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * If saving shows no dialog, the returned alert is whatever was shown last before.
     */
    private static AlertDialog save(Activity form) {
        form.findViewById(R.id.sample_add_save).performClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void assertAlert(Activity form, int title, int message) {
        AlertDialog alert = save(form);
        assertEquals(form.getString(title), shadowOf(alert).getTitle().toString());
        assertEquals(form.getString(message), shadowOf(alert).getMessage().toString());
    }

    /**
     * Returns the breastfed container's visibility after choosing the sample date.
     */
    private static int breastfedAsked(Activity form, long date) {
        pickDate(form, date);
        return form.findViewById(R.id.sample_add_breastfed_container).getVisibility();
    }

    @Test
    public void savingInsertsTheSampleAndFinishes() {
        int child = insertChild("Noor", false, daysAgo(1000));
        Activity form = form(child, 0);
        // Commas are decimal separators: "75,3" is stored as length 753 and "3,45" as weight 3450;
        // the parent source is stored as 0.
        fill(form, "75,3", "3,45", R.id.sample_add_source_parent);
        pickDate(form, daysAgo(10));
        save(form);

        assertEquals(1, count("SELECT * FROM t_sample WHERE child_id = ? AND timestamp = ? AND length = 753 AND weight = 3450 AND source = 0",
                "" + child, "" + daysAgo(10)));
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertTrue(form.isFinishing());
    }

    @Test
    public void wrongInputAlertsAndSavesNothing() {
        int child = insertChild("Noor", false, daysAgo(1000));
        insertSample(child, daysAgo(3), 900, 12000, 0, 1);
        Activity form = form(child, 0);
        // A weight that is not a number is reported first, before the missing source.
        fill(form, "90", "abc");
        assertAlert(form, R.string.alert_wrong_input_title, R.string.sample_add_alert_weight_message);
        fill(form, "90", "12,5");
        assertAlert(form, R.string.alert_wrong_input_title, R.string.sample_add_alert_source_message);
        // With source and weight valid, a date equal to the existing sample's date gives the
        // timestamp-exists alert.
        fill(form, "90", "12,5", R.id.sample_add_source_official);
        pickDate(form, daysAgo(3));
        assertAlert(form, R.string.alert_wrong_input_title, R.string.sample_add_alert_timestamp_exists_message);

        // For a five-day-old child the unanswered breastfed question is reported instead of the
        // missing source.
        Activity young = form(insertChild("Mila", false, daysAgo(5)), 0);
        fill(young, "52", "3450");
        assertAlert(young, R.string.alert_wrong_input_title, R.string.sample_add_alert_breastfed_message);
        // Only the sample inserted at the start is in the table, so no alert case saved anything.
        assertEquals(1, count("SELECT * FROM t_sample"));
    }

    @Test
    public void breastfedQuestionFollowsAgeRules() {
        int child = insertChild("Noor", false, daysAgo(50));
        Activity form = form(child, 0);
        // Born 50 days ago: a sample dated at day 0 is not asked about, days 1 and 14 are, and day
        // 15 is not.
        assertEquals(View.GONE, breastfedAsked(form, daysAgo(50)));
        assertEquals(View.VISIBLE, breastfedAsked(form, daysAgo(49)));
        assertEquals(View.VISIBLE, breastfedAsked(form, daysAgo(36)));
        assertEquals(View.GONE, breastfedAsked(form, daysAgo(35)));

        // After a breastfed sample at 40 days ago, the question is shown for a date 35 days later
        // and hidden for 36.
        insertSample(child, daysAgo(40), 0, 3500, 1, 1);
        form = form(child, 0);
        assertEquals(View.VISIBLE, breastfedAsked(form, daysAgo(5)));
        assertEquals(View.GONE, breastfedAsked(form, daysAgo(4)));

        // With a second breastfed sample 30 days ago, a date 25 days ago is not asked about.
        long dayTwenty = insertSample(child, daysAgo(30), 0, 3500, 1, 1);
        assertEquals(View.GONE, breastfedAsked(form(child, 0), daysAgo(25)));
        // Editing that sample asks again, by the breastfed sample before it.
        assertEquals(View.VISIBLE, form(child, dayTwenty).findViewById(R.id.sample_add_breastfed_container).getVisibility());
    }

    @Test
    public void missingLengthWarnsUnlessYoungAndBreastfed() {
        int child = insertChild("Noor", false, daysAgo(5));
        Activity form = form(child, 0);
        // An empty length for a child aged 5 days who is not breastfed gives the length warning.
        fill(form, "", "3,5", R.id.sample_add_breastfed_false);
        assertAlert(form, R.string.sample_add_alert_length_title, R.string.sample_add_alert_length_message);
        // The negative button keeps the form open and saves nothing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, count("SELECT * FROM t_sample"));
        // Saving again and confirming stores length 0, with source 1 although no source was
        // chosen, and closes the form.
        save(form).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, count("SELECT * FROM t_sample WHERE length = 0 AND weight = 3500 AND breastfed = 0 AND source = 1"));
        assertTrue(form.isFinishing());

        form = form(child, 0);
        fill(form, "", "3,6", R.id.sample_add_breastfed_true);
        // At day 1 with breastfed true the empty length is saved with no warning.
        pickDate(form, daysAgo(4));
        save(form);
        assertEquals(1, count("SELECT * FROM t_sample WHERE length = 0 AND weight = 3600 AND breastfed = 1"));
    }

    @Test
    public void editFillsFormUpdatesAndDeletes() {
        int child = insertChild("Noor", false, daysAgo(1000));
        long sample = insertSample(child, daysAgo(20), 753, 3450, 0, 0);
        Activity form = form(child, sample);
        // The stored 753 is shown as "75.3", with a period.
        assertEquals("75.3", ((TextView) form.findViewById(R.id.sample_add_sample_length)).getText().toString());
        ((TextView) form.findViewById(R.id.sample_add_sample_length)).setText("76");
        save(form);
        // Only the length changes to 760; weight, source and date are kept.
        assertEquals(1, count("SELECT * FROM t_sample WHERE length = 760 AND weight = 3450 AND source = 0 AND timestamp = ?", "" + daysAgo(20)));
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        form = form(child, sample);
        // Delete asks for confirmation; confirming removes the row, sets RESULT_OK and finishes.
        form.findViewById(R.id.sample_add_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, count("SELECT * FROM t_sample"));
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertTrue(form.isFinishing());
    }

    /**
     * Clicks the button and returns the class name of the activity it started.
     */
    private static String screen(Activity form, int button) {
        form.findViewById(button).performClick();
        return shadowOf(form).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void infoButtonsOpenTheirScreens() {
        Activity young = form(insertChild("Mila", false, daysAgo(5)), 0);
        // For a five-day-old child the length and weight info buttons are hidden.
        assertEquals(View.GONE, young.findViewById(R.id.sample_add_sample_length_button).getVisibility());
        assertEquals(View.GONE, young.findViewById(R.id.sample_add_sample_weight_button).getVisibility());
        assertEquals(TNO_ActivityInfoBreastfed.class.getName(), screen(young, R.id.sample_add_breatfed_info));
        Activity info = start(TNO_ActivityInfoBreastfed.class);
        // The breastfed info screen shows its own text, which differs from the birth weight info
        // screen's text.
        String shown = shadowOf(info.getWindow().getDecorView()).innerText();
        assertTrue(shown.contains(info.getString(R.string.info_breastfed_text)));
        assertNotEquals(shadowOf(start(TNO_ActivityInfoBirthWeight.class).getWindow().getDecorView()).innerText(), shown);

        Activity older = form(insertChild("Noor", false, daysAgo(1000)), 0);
        // For an older child the length and weight buttons open the how-to screens.
        assertEquals(TNO_ActivityInfoHowtoLength.class.getName(), screen(older, R.id.sample_add_sample_length_button));
        assertEquals(TNO_ActivityInfoHowtoWeight.class.getName(), screen(older, R.id.sample_add_sample_weight_button));
    }
}
