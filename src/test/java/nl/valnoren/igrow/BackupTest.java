/*
 * Checks the backup flow of the children list. The add-child dialog's second item leads to an
 * explanation dialog. Its positive button writes every child with its samples as JSON to a dated
 * file in the external cache and offers that file through a chooser. Its negative button, or a
 * database without samples, writes and shares nothing.
 */
package nl.valnoren.igrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateFormat;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Back up all children and samples from the children list's menu. */
public class BackupTest extends AppTestCase {

    /**
     * Each call starts a fresh children list and picks item 1 of the dialog that the add button
     * opens. It checks that the explanation dialog came next, then presses the given button.
     * Idling lets the click's work finish before the caller inspects the result.
     */
    private static Activity answerExplain(int button) {
        Activity children = start(TNO_ActivityChildrenList.class);
        children.findViewById(R.id.children_list_button_add_child).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(children.getString(R.string.backup_explain_alert_title), shadowOf(explain).getTitle());
        explain.getButton(button).performClick();
        idle();
        return children;
    }

    /**
     * The name carries today's date, so the check assumes the backup is written on the same day
     * the test reads it.
     */
    private static File backupFile(Activity activity) {
        return new File(activity.getExternalCacheDir(), "iGrowBackup-" + DateFormat.format("dd-MM-yyyy", Calendar.getInstance()) + ".iGrow");
    }

    @Test
    public void continueWritesAllChildrenAndSharesTheFile() throws Exception {
        // Calendar.set keeps the current time of day, but insertChild and insertSample cut it to
        // the day start, so "Birth" reads 05-03-2020.
        Calendar birth = Calendar.getInstance();
        birth.set(2020, Calendar.MARCH, 5);
        int sam = insertChild("Sam", true, birth.getTimeInMillis());
        insertChild("Lea", false, daysAgo(10));
        insertSample(sam, birth.getTimeInMillis(), 500, 3450, 1, 1);
        // 31 days after 5 March is 5 April, the second sample's Timestamp below; length 540 and
        // weight 4100 are written unchanged.
        insertSample(sam, birth.getTimeInMillis() + 31 * DAY, 540, 4100, 0, 0);

        Activity children = answerExplain(DialogInterface.BUTTON_POSITIVE);
        // The share goes through a chooser that wraps an ACTION_SEND with the app's own MIME type;
        // its stream is a content URI of the provider authority, not a file path.
        Intent chooser = shadowOf(children).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/igrow", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("nl.valnoren.igrow.providers", uri.getAuthority());

        // Reading the URI through the content resolver must give exactly the bytes on disk, which
        // shows that the provider maps to the file in the external cache.
        String written = new String(Files.readAllBytes(backupFile(children).toPath()), StandardCharsets.UTF_8);
        InputStream shared = children.getContentResolver().openInputStream(uri);
        assertEquals(written, new String(shared.readAllBytes(), StandardCharsets.UTF_8));
        shared.close();

        // Children keep their insertion order and booleans are stored as the strings "true" and
        // "false". Source 1 and 0 become their Dutch labels, and a child without samples still
        // gets an empty Samples array.
        JSONArray saved = new JSONObject(written).getJSONArray("Children");
        assertEquals(2, saved.length());
        JSONObject boy = saved.getJSONObject(0);
        assertEquals("Sam", boy.getString("Name"));
        assertEquals("true", boy.getString("Male"));
        assertEquals("05-03-2020", boy.getString("Birth"));
        JSONArray samples = boy.getJSONArray("Samples");
        assertEquals("{\"Timestamp\":\"05-03-2020\",\"Length\":500,\"Weight\":3450,\"Breastfed\":\"true\",\"Source\":\"Consultatiebureau\"}", samples.get(0).toString());
        assertEquals("{\"Timestamp\":\"05-04-2020\",\"Length\":540,\"Weight\":4100,\"Breastfed\":\"false\",\"Source\":\"Ouder\"}", samples.get(1).toString());
        assertEquals("false", saved.getJSONObject(1).getString("Male"));
        assertEquals(0, saved.getJSONObject(1).getJSONArray("Samples").length());
    }

    @Test
    public void cancelOrNoSamplesWritesNothing() {
        // One child and no sample at all.
        insertChild("Sam", true, daysAgo(10));
        Activity children = answerExplain(DialogInterface.BUTTON_NEGATIVE);
        // Cancelling closes the explanation and goes no further.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Continuing with zero samples in the database shows the no-data dialog instead of writing
        // or sharing.
        children = answerExplain(DialogInterface.BUTTON_POSITIVE);
        AlertDialog noSamples = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(children.getString(R.string.backup_no_data_alert_title), shadowOf(noSamples).getTitle());
        assertFalse(backupFile(children).exists());
        assertNull(shadowOf(children).getNextStartedActivity());
    }
}
