/*
 * Drives the child form the way a user would, then checks the stored t_child and t_sample rows
 * with plain SQL. Small helpers type into fields, click buttons, press dialog buttons and read
 * back single query values. filledForm supplies the name, sex and birth date, which the
 * wrong-input test shows are required, so tests built on it get past those alerts. Every dialog
 * press and every save calls idle() before the test reads results. Dialogs are fetched through
 * ShadowAlertDialog's latest-dialog accessors, so each must be read right after the click that
 * opens it.
 */
package nl.valnoren.igrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.database.DatabaseUtils;
import android.text.Html;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quietlycoding.android.picker.NumberPicker;

import java.util.ArrayList;
import java.util.Calendar;

import nl.valnoren.igrow.utility.Utility;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Adding, editing and deleting a child. */
public class ChildAddTest extends AppTestCase {

    /**
     * Replaces the field's whole text; an empty string clears it, which the edit test uses to
     * blank the birth length and weight.
     */
    private static void type(Activity form, int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
    }

    private static String text(Activity form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    /**
     * The button is one of the AlertDialog.BUTTON_* constants; idle() runs after the click so its
     * effects are in place before the caller asserts.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * Returns whatever alert dialog is latest after the click; callers treat it as the wrong-input
     * alert or the confirm dialog that saving opened.
     */
    private static AlertDialog save(Activity form) {
        form.findViewById(R.id.child_add_button_save).performClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * DatabaseUtils.stringForQuery returns the first column of the first row, so tests join
     * several columns with SQLite's || into one string and compare them in a single assertion.
     */
    private static String row(String sql, String... args) {
        return DatabaseUtils.stringForQuery(database(), sql, args);
    }

    /**
     * The picker receives year, month and day from the Calendar for 20 days back. Calendar.MONTH
     * and DatePickerDialog's month are both zero-based, so the value passes through unchanged. The
     * positive button confirms the date onto the form.
     */
    private static Activity filledForm(String name) {
        Activity form = start(TNO_ActivityChildAdd.class);
        type(form, R.id.child_add_name, name);
        form.findViewById(R.id.child_add_male_false).performClick();
        form.findViewById(R.id.child_add_birth).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowAlertDialog.getLatestDialog();
        Calendar birth = Utility.getDate(daysAgo(20));
        dialog.updateDate(birth.get(Calendar.YEAR), birth.get(Calendar.MONTH), birth.get(Calendar.DAY_OF_MONTH));
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        return form;
    }

    /**
     * Comma decimals are accepted: "50,5" is stored as length 505 and "3,45" as weight 3450, so
     * length is scaled by 10 and a decimal weight by 1000.
     */
    @Test
    public void filledFormSavesChildAndBirthSample() {
        Activity form = filledForm("anna");
        type(form, R.id.child_add_birth_length, "50,5");
        type(form, R.id.child_add_birth_weight, "3,45");
        form.findViewById(R.id.gestation_choose_button).performClick();
        AlertDialog gestation = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) gestation.findViewById(R.id.week_number_picker)).pick(38);
        ((NumberPicker) gestation.findViewById(R.id.day_number_picker)).pick(3);
        press(gestation, AlertDialog.BUTTON_POSITIVE);
        // The gestation button's label becomes the chosen weeks and days once the positive button
        // confirms the pickers.
        assertEquals("38 weken en 3 dagen", text(form, R.id.gestation_choose_button));

        save(form);
        assertTrue(form.isFinishing());
        // The lower-case name typed into the form is stored capitalised. male is 0 because the
        // male_false button was clicked, and birth equals daysAgo(20).
        assertEquals("Anna 0 " + daysAgo(20) + " 38 3", row("SELECT name||' '||male||' '||birth||' '||gestation_weeks||' '||gestation_days FROM t_child"));
        // Saving adds a birth sample whose timestamp is the birth date, with the scaled length and
        // weight and source 1.
        assertEquals(daysAgo(20) + " 505 3450 1", row("SELECT timestamp||' '||length||' '||weight||' '||source FROM t_sample, t_child WHERE child_id = t_child._id"));
    }

    /**
     * Each save attempt shows only the first failing check, in this order: empty name, a name that
     * already exists (matched regardless of case, since "anna" clashes with the stored child),
     * sex, then birth date. The child count stays at the one pre-inserted row and the form stays
     * open.
     */
    @Test
    public void wrongInputShowsItsAlertAndSavesNothing() {
        insertChild("Anna", false, daysAgo(100));
        Activity form = start(TNO_ActivityChildAdd.class);
        assertAlert(form, R.string.child_add_alert_name_message);
        type(form, R.id.child_add_name, "anna");
        assertAlert(form, R.string.child_add_alert_name_exists_message);
        type(form, R.id.child_add_name, "Bo");
        assertAlert(form, R.string.child_add_alert_male_message);
        form.findViewById(R.id.child_add_male_true).performClick();
        assertAlert(form, R.string.child_add_alert_birth_message);
        assertEquals(1, count("SELECT * FROM t_child"));
        assertFalse(form.isFinishing());
    }

    /**
     * Every wrong-input alert shares one title and differs only in its message. Pressing the
     * positive button dismisses it so the next save can open a fresh alert.
     */
    private static void assertAlert(Activity form, int message) {
        AlertDialog alert = save(form);
        assertEquals(form.getString(R.string.alert_wrong_input_title), shadowOf(alert).getTitle().toString());
        assertEquals(form.getString(message), shadowOf(alert).getMessage().toString());
        press(alert, AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Only a whole-number weight "3450" is given; it is stored unchanged, not multiplied by 1000.
     */
    @Test
    public void missingOptionalInputAsksBeforeSaving() {
        Activity form = filledForm("Bo");
        type(form, R.id.child_add_birth_weight, "3450");
        form.findViewById(R.id.gestation_choose_button).performClick();
        // Confirming the gestation dialog without touching the pickers sets the label to its
        // default of 40 weeks. The neutral button then resets the label to the unset text.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("40 weken", text(form, R.id.gestation_choose_button));
        form.findViewById(R.id.gestation_choose_button).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(form.getString(R.string.child_add_gestation_choose_button), text(form, R.id.gestation_choose_button));

        // With length and gestation missing, save asks first. The neutral answer writes nothing
        // and keeps the form open, while the positive answer saves gestation as 0 weeks 0 days.
        press(save(form), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(0, count("SELECT * FROM t_child"));
        assertFalse(form.isFinishing());

        press(save(form), AlertDialog.BUTTON_POSITIVE);
        assertEquals("0 0", row("SELECT gestation_weeks||' '||gestation_days FROM t_child WHERE name = 'Bo'"));
        assertEquals("3450", row("SELECT weight FROM t_sample"));
        assertTrue(form.isFinishing());
    }

    /**
     * Opening the form with a child's intent fills every field from the stored child and its
     * sample at the birth timestamp. The stored length 500 shows as "50.0", and one gestation day
     * uses the singular label.
     */
    @Test
    public void editFillsTheFormAndUpdatesOrRemovesTheBirthSample() {
        int anna = insertChild("Anna", true, daysAgo(60));
        database().execSQL("UPDATE t_child SET gestation_weeks = 39, gestation_days = 1");
        insertSample(anna, daysAgo(60), 500, 3400, 0, 1);
        insertSample(anna, daysAgo(10), 560, 4200, 0, 1);
        Activity form = start(TNO_ActivityChildAdd.class, childIntent(TNO_ActivityChildAdd.class, anna));
        assertEquals("Anna", text(form, R.id.child_add_name));
        assertEquals(R.id.child_add_male_true, ((RadioGroup) form.findViewById(R.id.child_add_male)).getCheckedRadioButtonId());
        assertEquals(Utility.showDate(daysAgo(60)), text(form, R.id.child_add_birth));
        assertEquals("50.0", text(form, R.id.child_add_birth_length));
        assertEquals("3400", text(form, R.id.child_add_birth_weight));
        assertEquals("39 weken en 1 dag", text(form, R.id.gestation_choose_button));

        type(form, R.id.child_add_birth_length, "51");
        save(form);
        assertTrue(form.isFinishing());
        // Only the birth-time sample is rewritten (length "51" becomes 510). Its weight 3400
        // stays, and the later sample is not touched.
        assertEquals("510 3400", row("SELECT length||' '||weight FROM t_sample WHERE timestamp = ?", "" + daysAgo(60)));

        // Blanking both birth fields and confirming removes the birth sample but keeps the child
        // and the sample from 10 days ago.
        form = start(TNO_ActivityChildAdd.class, childIntent(TNO_ActivityChildAdd.class, anna));
        type(form, R.id.child_add_birth_length, "");
        type(form, R.id.child_add_birth_weight, "");
        press(save(form), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, count("SELECT * FROM t_sample WHERE child_id = ?", "" + anna));
        assertEquals(1, count("SELECT * FROM t_child"));
    }

    /**
     * Confirming delete finishes the form with RESULT_OK. The first row of the t_child × t_sample
     * cross join holds the remaining child's id in both columns, which shows the deleted child's
     * sample went with it. A form started without a child intent hides the delete button.
     */
    @Test
    public void deleteRemovesChildAndSamplesAndReturnsOk() {
        int anna = insertChild("Anna", false, daysAgo(60));
        int bo = insertChild("Bo", true, daysAgo(60));
        insertSample(anna, daysAgo(10), 560, 4200, 0, 1);
        insertSample(bo, daysAgo(10), 560, 4200, 0, 1);
        Activity form = start(TNO_ActivityChildAdd.class, childIntent(TNO_ActivityChildAdd.class, anna));

        form.findViewById(R.id.child_add_button_delete).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals(bo + " " + bo, row("SELECT t_child._id||' '||child_id FROM t_child, t_sample"));
        assertEquals(View.GONE, start(TNO_ActivityChildAdd.class).findViewById(R.id.child_add_button_delete).getVisibility());
    }

    /**
     * Each info button must open a screen that shows its own text and not the other one. The
     * gestation text is an HTML string, so it is rendered through Html.fromHtml before comparing.
     */
    @Test
    public void infoButtonsOpenTheirOwnTexts() throws Exception {
        Activity form = start(TNO_ActivityChildAdd.class);
        String weightText = form.getString(R.string.info_birth_weight_text);
        String gestationText = Html.fromHtml(form.getString(R.string.info_gestation_body)).toString();
        form.findViewById(R.id.birth_weight_info_button).performClick();
        Activity weightInfo = followNext(form);
        assertTrue(shows(weightInfo, weightText) && !shows(weightInfo, gestationText));
        form.findViewById(R.id.gestation_info_button).performClick();
        Activity gestationInfo = followNext(form);
        assertTrue(shows(gestationInfo, gestationText) && !shows(gestationInfo, weightText));
    }

    /**
     * findViewsWithText with FIND_VIEWS_WITH_TEXT collects views whose text contains the string
     * anywhere under the decor view; an empty list means the text is not shown.
     */
    private static boolean shows(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }
}
