/*
 * Robolectric tests of the samples list and sample details screens, run on children and samples
 * inserted through the base test case's helpers. The list tests build adapter rows directly and
 * read the intents that clicks start. The details tests check the formatted values, the edit round
 * trip through an activity result, and when the breastfed row is shown. The details assertions
 * show insertSample's last two flags being used as breastfed and source.
 */
package nl.valnoren.igrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import nl.valnoren.igrow.utility.Utility;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The samples list and one sample's details. */
public class SamplesTest extends AppTestCase {

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Builds the launch intent with the details activity's own newIntent factory, so the sample id
     * goes under whatever key that activity reads.
     */
    private static Activity details(long sample) {
        return start(TNO_ActivitySampleDetails.class, TNO_ActivitySampleDetails.newIntent(RuntimeEnvironment.getApplication(), sample));
    }

    @Test
    public void listShowsSamplesAndOpensDetailsAndAddForm() {
        int child = insertChild("Noor", false, daysAgo(100));
        long first = insertSample(child, daysAgo(100), 753, 3450, 0, 1);
        insertSample(child, daysAgo(50), 0, 4000, 0, 1);
        TNO_ActivitySamplesList list = start(TNO_ActivitySamplesList.class, childIntent(TNO_ActivitySamplesList.class, child));
        // With samples present the list does not jump to the add form, unlike
        // noSamplesOpensAddFormAtOnce.
        assertNull(shadowOf(list).getNextStartedActivity());

        ListView listView = list.getListView();
        // Asks the adapter for a fresh row without any layout pass; row 0 is expected to be the
        // older, first-inserted sample.
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals(Utility.showDate(daysAgo(100)), text(row, R.id.timestamp));
        // Length is stored in millimetres and weight in grams: 753 shows as 75,3 cm and 3450 as
        // 3,450 kg, with a decimal comma.
        assertEquals("75,3 cm", text(row, R.id.length));
        assertEquals("3,450 kg", text(row, R.id.weight));
        View second = listView.getAdapter().getView(1, null, listView);
        // A length of 0 is expected to show as a dash, while the weight still shows.
        assertEquals("-", text(second, R.id.length));
        assertEquals("4,000 kg", text(second, R.id.weight));

        // Clicks row 0 with the adapter's item id; the details intent must then carry the id
        // insertSample returned.
        listView.performItemClick(row, 0, listView.getAdapter().getItemId(0));
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(TNO_ActivitySampleDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(first, details.getLongExtra(TNO_ActivitySampleDetails.SAMPLE_ID_KEY, 0));

        list.findViewById(R.id.samples_list_add_sample).performClick();
        Intent add = shadowOf(list).getNextStartedActivity();
        assertEquals(TNO_ActivitySampleAdd.class.getName(), add.getComponent().getClassName());
        assertEquals(child, add.getIntExtra("CHILD_ID", 0));
    }

    @Test
    public void noSamplesOpensAddFormAtOnce() {
        int child = insertChild("Noor", false, daysAgo(100));
        Intent add = shadowOf(start(TNO_ActivitySamplesList.class, childIntent(TNO_ActivitySamplesList.class, child))).getNextStartedActivity();
        assertEquals(TNO_ActivitySampleAdd.class.getName(), add.getComponent().getClassName());
        assertEquals(child, add.getIntExtra("CHILD_ID", 0));
    }

    @Test
    public void detailsShowSampleAndCloseOnlyAfterSavedEdit() {
        int child = insertChild("Noor", false, daysAgo(100));
        // Breastfed 1 and source 1 are expected to read as yes and as the official source.
        long sample = insertSample(child, daysAgo(90), 753, 3450, 1, 1);
        Activity details = details(sample);
        View shown = details.getWindow().getDecorView();
        assertEquals("75,3 cm", text(shown, R.id.length_value));
        assertEquals("3,450 kg", text(shown, R.id.weight_value));
        assertEquals(Utility.showDate(daysAgo(90)), text(shown, R.id.date_value));
        assertEquals(details.getString(R.string.sample_details_source_official), text(shown, R.id.source_value));
        assertEquals(details.getString(R.string.yes), text(shown, R.id.breastfed_value));

        details.findViewById(R.id.sample_details_edit).performClick();
        // Edit uses startActivityForResult and passes the child as an int CHILD_ID and the sample
        // as a long SAMPLE_ID.
        Intent edit = shadowOf(details).getNextStartedActivityForResult().intent;
        assertEquals(TNO_ActivitySampleAdd.class.getName(), edit.getComponent().getClassName());
        assertEquals(child, edit.getIntExtra("CHILD_ID", 0));
        assertEquals(sample, edit.getLongExtra("SAMPLE_ID", 0));
        // A cancelled edit leaves the details open; only RESULT_OK finishes them.
        shadowOf(details).receiveResult(edit, Activity.RESULT_CANCELED, null);
        assertFalse(details.isFinishing());
        shadowOf(details).receiveResult(edit, Activity.RESULT_OK, null);
        assertTrue(details.isFinishing());
    }

    @Test
    public void breastfedRowOnlyForBreastfedSampleFromDayOneToFortyFive() {
        int child = insertChild("Noor", false, daysAgo(100));
        // The child was born 100 days ago, so these samples are at age 0, not breastfed, and at
        // age 46; all three hide the row.
        long[] hidden = { insertSample(child, daysAgo(100), 500, 3450, 1, 1),
                insertSample(child, daysAgo(99), 500, 3450, 0, 0), insertSample(child, daysAgo(54), 500, 3450, 1, 1) };
        for (long sample : hidden) {
            assertEquals(View.GONE, details(sample).findViewById(R.id.breastfed_container).getVisibility());
        }
        // Taken 55 days ago, at age 45, breastfed and with source 0: the row shows and the source
        // reads as parent.
        Activity lastDay = details(insertSample(child, daysAgo(55), 500, 3450, 1, 0));
        assertEquals(View.VISIBLE, lastDay.findViewById(R.id.breastfed_container).getVisibility());
        assertEquals(lastDay.getString(R.string.sample_details_source_parent), text(lastDay.getWindow().getDecorView(), R.id.source_value));
    }
}
