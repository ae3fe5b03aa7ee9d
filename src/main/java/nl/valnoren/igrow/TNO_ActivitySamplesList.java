/*
 * Lists a child's samples and opens the add screen or the details screen from them. onCreate needs
 * exactly one child row for the CHILD_ID extra, or it finishes. It then binds a cursor with
 * SQLite-formatted date and weight to the list, and a ViewBinder formats length. onResume re-runs
 * that cursor, so samples added, edited or deleted on the other screens show on return. A child
 * with no samples is sent straight to the add screen.
 */
package nl.valnoren.igrow;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import nl.valnoren.igrow.helpers.DatabaseHelper;
import nl.valnoren.igrow.helpers.SampleHelper;
import nl.valnoren.igrow.utility.Utility;

public class TNO_ActivitySamplesList extends ListActivity {
	/**
	 * Sample cursor shared by onCreate and onResume and handed to startManagingCursor.
	 */
	protected Cursor cursorSample;
	protected SimpleCursorAdapter adapter;
	protected int childId;
	protected SQLiteDatabase database;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.samples_list);


        Utility.header(this);

        // 0 when the extra is absent, which matches no child and finishes the screen.
        childId = getIntent().getIntExtra("CHILD_ID", 0);

        database = DatabaseHelper.getDatabaseHelper(this).getWritableDatabase();

        Cursor cursor = database.rawQuery("SELECT * FROM t_child WHERE _id = ?", new String[] { "" + childId });

        String name;

        // Anything but exactly one child row ends the screen without setting up the list, the
        // adapter or the buttons.
        if (cursor.getCount() == 1) {
            cursor.moveToFirst();
            name = cursor.getString(cursor.getColumnIndex("name"));
            ((TextView) findViewById(R.id.samples_list_name)).setText(name);
            // Fill list

            if (cursorSample != null && !cursorSample.isClosed())
                cursorSample.close();

            // The formatted date is aliased to timestamp so it binds to the timestamp view, and
            // _id is selected because the adapter needs it and passes it on as the item id. Weight
            // uses the same kilogram formatting as the details screen, so 3450 shows as 3,450 kg.
            cursorSample = database.rawQuery("SELECT _id, strftime('%d-%m-%Y', datetime(timestamp / 1000, 'unixepoch', 'localtime')) AS timestamp, length," +
                    " rtrim(rtrim(round(weight / 1000.0, 3), '0123456789'), '.') || replace(substr(ltrim(round(weight / 1000.0, 3), '0123456789') || '000', 1, 4), '.', ',') || ' kg' AS weight" +
                    " FROM t_sample WHERE child_id = ?", new String[] { "" + childId });
            startManagingCursor(cursorSample);

            adapter = new SimpleCursorAdapter(this,
            /* the Context */
            R.layout.samples_list_item,
                                             /* the items */
                                             cursorSample,
                                             /* List of columns in cursor */
                                             new String [] {
                                                     "timestamp",
                                                     "length",
                                                     "weight"
                                             },
                                             /* View IDs to put information in */
                                             new int[] {
                                                     R.id.timestamp,
                                                     R.id.length,
                                                     R.id.weight
                                             });

            adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

                @Override
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

                    // Only length is formatted here; returning false lets the adapter bind the
                    // timestamp and weight text unchanged.
                    if (view.getId() == R.id.length) {
                        ((TextView) view).setText(SampleHelper.getSampleLengthFormatted(cursor.getDouble(cursor
                                .getColumnIndex("length"))));
                        return true;
                    }

                    return false;
                }

            });

            setListAdapter(adapter);
            Utility.setListViewHeightBasedOnChildren(getListView());

            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // id is the row's _id, which is the sample id the details screen loads.
                    startActivity(TNO_ActivitySampleDetails.newIntent(TNO_ActivitySamplesList.this, id));
                }
            });


            Button sampleAdd = (Button) findViewById(R.id.samples_list_add_sample);
            sampleAdd.setOnClickListener(new View.OnClickListener() {

            	@Override
            	public void onClick(View v) {
                    Intent intent = new Intent(TNO_ActivitySamplesList.this, TNO_ActivitySampleAdd.class);
                    intent.putExtra("CHILD_ID", childId);
                    startActivity(intent);
                }
            });
            
            // With no samples yet the add screen opens right away, and this list refreshes in
            // onResume when the user returns.
            if(cursorSample.getCount() == 0) {
            	Intent intent = new Intent(this, TNO_ActivitySampleAdd.class);
            	intent.putExtra("CHILD_ID", childId);
            	startActivity(intent);
            }

        } else {
			finish();
		}
        cursor.close();
	}

	@Override
    public void onResume() {
        super.onResume();
        // requery reruns the sample query so changes from other screens appear, and the height
        // helper runs again because the row count may have changed.
        cursorSample.requery();
        adapter.notifyDataSetChanged();
        Utility.setListViewHeightBasedOnChildren(getListView());
    }

}
