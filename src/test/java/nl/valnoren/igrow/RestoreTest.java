/*
 * Writes backup files in the app's JSON format and opens them in the import activity through a
 * view intent, then checks the children and samples stored, the dialogs shown and the return to
 * the children list. child and sample each build one entry with single quotes, which backup turns
 * into double quotes when writing the file, so values must contain no quote of their own. restore
 * accepts either a plain file URI or a provider URI; rows, lengths and assertLatestDialog read the
 * database and the latest alert. Existing children are matched by the file's entries and either
 * get a choice dialog or take the new samples directly.
 */
package nl.valnoren.igrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import nl.valnoren.igrow.providers.GenericFileProvider;
import nl.valnoren.igrow.stubserver.StandInServer;
import nl.valnoren.igrow.utility.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** A backup file opened in the app restores its children and samples. */
public class RestoreTest extends AppTestCase {
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Male is written as quoted text, the birth through Utility.showDate, and father length and
     * gestation weeks are fixed at 180 and 39.
     */
    private static String child(String name, boolean male, int bornDaysAgo, int mother, String... samples) {
        return "{'Name': '" + name + "', 'Male': '" + male + "', 'Birth': '" + Utility.showDate(daysAgo(bornDaysAgo))
                + "', 'Language ID': 'nl', 'Mother length': " + mother + ", 'Father length': 180, 'Gestation weeks': 39,"
                + " 'Samples': [" + String.join(", ", samples) + "]}";
    }

    /**
     * Weight is always 12 times the length, e.g. 750 gives 9000; Breastfed is passed as text.
     */
    private static String sample(int daysAgo, int length, String breastfed, String source) {
        return "{'Timestamp': '" + Utility.showDate(daysAgo(daysAgo)) + "', 'Length': " + length + ", 'Weight': "
                + length * 12 + ", 'Breastfed': '" + breastfed + "', 'Source': '" + source + "'}";
    }

    /**
     * Every call writes the same file name in the given directory, replacing any earlier file
     * there.
     */
    private static File backup(File dir, String children) throws Exception {
        File file = new File(dir, "iGrowBackup.iGrow");
        Files.write(file.toPath(), ("{'Version': '1.9.2', 'Children': [" + children + "]}").replace('\'', '"').getBytes());
        return file;
    }

    private static Activity restore(Uri uri) {
        return start(TNO_ActivityBackupImport.class, new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Writes the entries to the cache directory and opens them by file URI.
     */
    private static Activity restore(String... children) throws Exception {
        return restore(Uri.fromFile(backup(app().getCacheDir(), String.join(", ", children))));
    }

    /**
     * args fill the placeholders of the title string, such as a child's name.
     */
    private static void assertLatestDialog(int title, Object... args) {
        assertEquals(app().getString(title, args), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /**
     * The argument is pasted into the SQL after FROM, so it carries the table name and any WHERE
     * clause.
     */
    private static int rows(String tableWhere) {
        return count("SELECT * FROM " + tableWhere);
    }

    /** The child's sample lengths, oldest first, e.g. "700,710". */
    private static String lengths(int childId) {
        // The ordered subquery feeds group_concat so lengths come oldest first; with no samples
        // SQLite gives NULL and this returns null.
        Cursor cursor = database().rawQuery("SELECT group_concat(length) FROM"
                + " (SELECT length FROM t_sample WHERE child_id = ? ORDER BY timestamp)", new String[] {"" + childId});
        cursor.moveToFirst();
        String lengths = cursor.getString(0);
        cursor.close();
        return lengths;
    }

    /**
     * Checks that the children list is started with CLEAR_TOP and that the import screen is
     * finishing.
     */
    private static void assertBackToTheList(Activity screen) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(TNO_ActivityChildrenList.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void newChildrenAndSamplesAreRestoredUploadedAndTheListShown() throws Exception {
        StandInServer server = StandInServer.start(0, new File("stubs/server/places.json"));
        try {
            System.setProperty("igrow.server", "http://127.0.0.1:" + server.getPort());
            // Bas already exists with no samples, and the file also contains a Bas with one
            // sample.
            int bas = insertChild("Bas", true, daysAgo(800));
            // The file goes in the external cache and is opened by a content URI from
            // GenericFileProvider.
            File file = backup(app().getExternalCacheDir(),
                    child("Anna", false, 400, 168, sample(20, 750, "true", "Consultatiebureau"), sample(10, 760, "false", "Ouder"))
                    + ", " + child("Bas", true, 800, 0, sample(5, 900, "false", "Ouder")));
            Activity screen = restore(GenericFileProvider.getUriForFile(app(), "nl.valnoren.igrow.providers", file));

            // Male "false" is stored as 0 and every other field of Anna is copied from the file.
            assertEquals(1, rows("t_child WHERE name = 'Anna' AND male = 0 AND birth = " + daysAgo(400)
                    + " AND mother_length = 168 AND father_length = 180 AND gestation_weeks = 39 AND language_id = 'nl'"));
            // Breastfed "true" is stored as 1 and source "Consultatiebureau" as 1; weight 9000
            // comes from 750 × 12.
            assertEquals(1, rows("t_sample WHERE timestamp = " + daysAgo(20)
                    + " AND length = 750 AND weight = 9000 AND breastfed = 1 AND source = 1"));
            // Breastfed "false" and source "Ouder" are both stored as 0.
            assertEquals(1, rows("t_sample WHERE timestamp = " + daysAgo(10) + " AND breastfed = 0 AND source = 0"));
            // The existing Bas gains the file's sample under its own id, and the success dialog
            // follows with no question asked.
            assertEquals("900", lengths(bas));
            assertLatestDialog(R.string.backup_import_success_alert_title);
            JSONObject data = awaitUpload(server);
            // The upload after the import holds both children and all three samples.
            assertEquals(2, data.getJSONArray("children").length());
            assertEquals(3, data.getJSONArray("samples").length());

            // Confirming the success dialog returns to the children list.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertBackToTheList(screen);
        } finally {
            server.stop();
        }
    }

    @Test
    public void replaceAndMergeDoWhatTheySayAndSuccessWaitsForBothAnswers() throws Exception {
        // Both children start with lengths 700 at day 20 and 710 at day 10.
        int anna = insertChild("Anna", false, daysAgo(400));
        int bas = insertChild("Bas", true, daysAgo(800));
        for (int child : new int[] {anna, bas}) {
            insertSample(child, daysAgo(20), 700, 8400, 0, 1);
            insertSample(child, daysAgo(10), 710, 8520, 0, 1);
        }
        // The file changes Anna's sex, birth and mother's length; Bas gets 999 at day 10, a time
        // that already exists, and 780 at day 5.
        Activity screen = restore(
                child("Anna", true, 401, 170, sample(10, 770, "false", "Ouder"), sample(5, 780, "false", "Ouder")),
                child("Bas", true, 800, 170, sample(10, 999, "false", "Ouder"), sample(5, 780, "false", "Ouder")));

        // Item 1 on the second shown dialog is answered first; Bas's question is still the latest
        // alert, so success has not been shown yet.
        shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(1)).clickOnItem(1);
        assertLatestDialog(R.string.backup_child_restore_alert_title, "Bas");
        // Item 0 on the first shown dialog is answered, and only after both answers does the
        // success dialog appear.
        shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(0)).clickOnItem(0);
        assertLatestDialog(R.string.backup_import_success_alert_title);

        // Anna was replaced: only the file's samples remain, and sex, birth and mother's length
        // come from the file.
        assertEquals("770,780", lengths(anna));
        assertEquals(1, rows("t_child WHERE _id = " + anna + " AND male = 1 AND birth = " + daysAgo(401)
                + " AND mother_length = 170"));
        // Bas was merged: the existing samples stay, the file's 999 at an existing time is
        // dropped, 780 is added, and the mother's length stays 0.
        assertEquals("700,710,780", lengths(bas));
        assertEquals(1, rows("t_child WHERE _id = " + bas + " AND mother_length = 0"));
    }

    @Test
    public void cancelChangesNothingAndReturnsToTheList() throws Exception {
        int anna = insertChild("Anna", false, daysAgo(400));
        insertSample(anna, daysAgo(20), 700, 8400, 0, 1);
        Activity screen = restore(child("Anna", true, 401, 170, sample(5, 780, "false", "Ouder")));

        // Item 2 cancels: Anna keeps her one sample and her stored fields, the question stays the
        // latest dialog, and the list is started.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("700", lengths(anna));
        assertEquals(1, rows("t_child WHERE male = 0 AND mother_length = 0"));
        assertLatestDialog(R.string.backup_child_restore_alert_title, "Anna");
        assertBackToTheList(screen);
    }

    @Test
    public void aFileThatIsNotJsonGivesTheErrorDialog() throws Exception {
        // Text that is not JSON leads to the error dialog and no child is stored.
        File file = new File(app().getCacheDir(), "notes.iGrow");
        Files.write(file.toPath(), "Anna 75 cm".getBytes());
        restore(Uri.fromFile(file));
        assertLatestDialog(R.string.backup_import_error_alert_title);
        assertEquals(0, rows("t_child"));
    }
}
