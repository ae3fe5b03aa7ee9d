/*
 * Shows one stored sample, read by the id that newIntent passes, with date and weight formatted by
 * SQLite and length by SampleHelper. The row is read only once, in onCreate. So the edit button
 * starts TNO_ActivitySampleAdd for a result, and this screen finishes when that returns RESULT_OK
 * instead of refreshing.
 */
package nl.valnoren.igrow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import nl.valnoren.igrow.helpers.DatabaseHelper;
import nl.valnoren.igrow.helpers.SampleHelper;
import nl.valnoren.igrow.utility.Utility;

public class TNO_ActivitySampleDetails extends Activity {

    /**
     * Extra key that newIntent writes and onCreate reads.
     */
    public static final String SAMPLE_ID_KEY = "SAMPLE_ID_KEY";

    private long mSampleId;

    /**
     * Request code matched in onActivityResult.
     */
    private static int SAMPLE_ADD_REQUEST_CODE = 2;
    /**
     * Taken from the sample row and passed on to the edit screen; it stays 0 if no row matches.
     */
    private int mChildId;

    public static Intent newIntent(Context context, long id) {
        Intent newIntent = new Intent(context, TNO_ActivitySampleDetails.class);
        newIntent.putExtra(SAMPLE_ID_KEY, id);
        return newIntent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sample_details);

        Utility.header(this);

        mSampleId = getIntent().getLongExtra(SAMPLE_ID_KEY, 0);

        SQLiteDatabase database = DatabaseHelper.getDatabaseHelper(this).getReadableDatabase();

        // The SQL turns the millisecond timestamp into a local day-month-year date and weight into
        // kilograms with a comma and three decimals. A stored 3450 rounds to 3.45, keeps the
        // integer part 3 and pads the fraction to ,450, giving 3,450 kg.
        Cursor cursor =
                database.rawQuery("SELECT _id, child_id, timestamp, strftime('%d-%m-%Y', datetime(timestamp / 1000, 'unixepoch', 'localtime')) AS timestampString, length, rtrim(rtrim(round(weight / 1000.0, 3), '0123456789'), '.') || replace(substr(ltrim(round(weight / 1000.0, 3), '0123456789') || '000', 1, 4), '.', ',') || ' kg' AS weight, source, breastfed FROM t_sample WHERE _id = ?",
                        new String[] { "" + mSampleId });

        // With no matching row the views keep their layout defaults.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            mChildId = cursor.getInt(cursor.getColumnIndex("child_id"));

            Calendar childBirthday = Utility.getBirthday(database, mChildId);

            // Length stays numeric and is formatted by SampleHelper, while weight already arrives
            // as text.
            double length = cursor.getDouble(cursor.getColumnIndex("length"));
            String weight = cursor.getString(cursor.getColumnIndex("weight"));
            String date = cursor.getString(cursor.getColumnIndex("timestampString"));
            long savedTimestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            int source = cursor.getInt(cursor.getColumnIndex("source"));
            int breastfed = cursor.getInt(cursor.getColumnIndex("breastfed"));

            TextView lengthValue = (TextView) findViewById(R.id.length_value);
            TextView weightValue = (TextView) findViewById(R.id.weight_value);
            TextView dateValue = (TextView) findViewById(R.id.date_value);
            TextView sourceValue = (TextView) findViewById(R.id.source_value);
            LinearLayout breastfedContainer = (LinearLayout) findViewById(R.id.breastfed_container);
            TextView breastfedValue = (TextView) findViewById(R.id.breastfed_value);

            lengthValue.setText(SampleHelper.getSampleLengthFormatted(length));
            weightValue.setText(weight);
            dateValue.setText(date);

            if (source == 1) {
                sourceValue.setText(getString(R.string.sample_details_source_official));
            } else {
                sourceValue.setText(getString(R.string.sample_details_source_parent));
            }

            final Calendar savedDate = Utility.getDate(savedTimestamp);
            int dayCount = Utility.diffInDays(childBirthday.getTime(), savedDate.getTime());
            // Uses the same age cut-offs as the add screen, so day 0 or anything beyond day 45
            // never shows breastfed; no other sample is consulted here.
            boolean hideBreastfed = dayCount == 0 || dayCount > 45;

            if (hideBreastfed || breastfed == 0) {
                breastfedContainer.setVisibility(View.GONE);
            } else {
                // Only the yes case is displayed; a stored 0 hides the row.
                breastfedValue.setText(getString(R.string.yes));
            }

        }

        cursor.close();

        Button edit = (Button) findViewById(R.id.sample_details_edit);
        edit.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(TNO_ActivitySampleDetails.this, TNO_ActivitySampleAdd.class);
                // These keys match the extras TNO_ActivitySampleAdd reads, so it loads this sample
                // for editing.
                intent.putExtra("CHILD_ID", mChildId);
                intent.putExtra("SAMPLE_ID", mSampleId);
                startActivityForResult(intent, SAMPLE_ADD_REQUEST_CODE);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After a save or delete, closing avoids showing the stale values read in onCreate.
        if (requestCode == SAMPLE_ADD_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                finish();
            }
        }
    }

}
