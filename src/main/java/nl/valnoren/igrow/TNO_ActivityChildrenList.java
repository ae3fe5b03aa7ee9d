/*
 * Lists every row of t_child in a grid and serves as the hub for managing children. onCreate opens
 * the database, runs one query whose cursor feeds the adapter, and wires the grid and the add
 * button; the delete dialog later reuses the same database, cursor and adapter fields to remove a
 * child and refresh the grid. The add button opens a menu for adding a child, exporting a backup
 * or choosing a language. When the language screen returns RESULT_OK, this activity restarts
 * itself so its views are rebuilt in the new language. An empty child table sends the user
 * straight to the add-child screen unless the restart extra turns that check off.
 */
package nl.valnoren.igrow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import nl.valnoren.igrow.helpers.BackupExportHelper;
import nl.valnoren.igrow.helpers.DatabaseHelper;
import nl.valnoren.igrow.managers.ChildManager;
import nl.valnoren.igrow.utility.Utility;

/**
 * Children List Activity
 */
public class TNO_ActivityChildrenList extends Activity {

	protected GridView gridView;
	/**
	 * Shared by the adapter and the delete handler, which requeries it after removing a row.
	 */
	protected Cursor cursor;
	protected SimpleCursorAdapter adapter;
	protected SQLiteDatabase database;

    /**
     * Matched in onActivityResult to recognise a return from the language screen.
     */
    private final int LANGUAGE_SELECT_REQUEST_CODE = 1;
    /**
     * Set to false when this activity restarts itself after a language change, so an empty table
     * does not push the add-child screen again.
     */
    private final String CHECK_CHILD_TOTAL_EXTRA = "checkChildTotal";
    private boolean checkChildTotal = true;

	/**
	 * Creates the screen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if (getIntent() != null) {
            // The extra defaults to true, so a normal launch without it still checks whether
            // children exist.
            checkChildTotal = getIntent().getBooleanExtra(CHECK_CHILD_TOTAL_EXTRA, true);
        }

		// Must run before setContentView; Android rejects window feature requests once content has
		// been set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.children_list);

		// Create header
		Utility.header(this);

		// Create the list
		SQLiteOpenHelper databaseHelper = DatabaseHelper.getDatabaseHelper(this);
		this.database = databaseHelper.getWritableDatabase();

		// birth is stored in milliseconds, so it is divided by 1000 to get Unix seconds, shifted
		// to local time and formatted as day-month-year; the alias replaces the raw value for the
		// adapter. The _id column is required by the cursor adapter and is what long-click
		// handlers receive as the row id.
		this.cursor = this.database.rawQuery(
				"SELECT _id, name, male, strftime('%d-%m-%Y', datetime(birth / 1000, 'unixepoch', 'localtime')) AS birth " +
				"FROM t_child", new String[]{});
		// The activity deactivates and requeries this cursor itself as it stops and restarts.
		startManagingCursor(this.cursor);

		this.adapter = new SimpleCursorAdapter(
			this,
			R.layout.children_list_item,
			this.cursor,
			new String[]{"name", "male", "birth"},// db columns
			new int[]{R.id.name, R.id.male, R.id.birth} // corresponding view ids
		) {

            // Called for the male column because it is bound to an ImageView; only the text "1"
            // shows the boy image, while "0", null or any other value shows the girl image.
            public void setViewImage(ImageView v, String value) {
				if ("1".equals(value)) {
					v.setImageResource(R.drawable.child_b);
				} else {
					v.setImageResource(R.drawable.child_g);
				}
			}
		};
		this.gridView = (GridView) findViewById(R.id.children_list_gridview);
		gridView.setAdapter(this.adapter);

		/**
		 * Open the child details on click
		 */
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	        	Intent intent = new Intent(TNO_ActivityChildrenList.this, TNO_ActivityChildDetails.class);
	        	// getItem returns the shared cursor already moved to the tapped row, so _id is
	        	// read from that row.
	        	Cursor cursor = (Cursor) TNO_ActivityChildrenList.this.adapter.getItem(position);
	        	intent.putExtra("CHILD_ID", cursor.getInt(cursor.getColumnIndex("_id")));

	        	startActivity(intent);
	        }
	    });

		/**
		 * Ask to remove the child on long click
		 */
		gridView.setLongClickable(true);
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			// childId is the row's _id, supplied by the cursor adapter.
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, final long childId) {

				//Create the alert box
			    new AlertDialog.Builder(TNO_ActivityChildrenList.this)
			    	.setIcon(R.drawable.ic_dialog_alert_holo_light)
			    	.setTitle(R.string.children_list_alert_remove_title)
			    	.setMessage(R.string.children_list_alert_remove_message)

				    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

				    	 public void onClick(DialogInterface dialog, int whichButton) {

				    		 ChildManager.deleteChild(
				    			 TNO_ActivityChildrenList.this.database,
				    			 childId
				    		 );
				    		 // Reloads the query so the deleted child disappears;
				    		 // notifyDataSetChanged then redraws the grid.
				    		 TNO_ActivityChildrenList.this.cursor.requery();
			    			 TNO_ActivityChildrenList.this.adapter.notifyDataSetChanged();
				    	 }
				    })

				    .setNegativeButton(R.string.no, null)
				    .show();

				// Returning true consumes the long press so the click listener does not also open
				// the details screen.
				return true;
			}
		});

		final Button addChildButton = (Button) findViewById(R.id.children_list_button_add_child);
		addChildButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                _showAlertDialog();
            }
        });

        // check if children exist in DB else start Child Add Activity
        if (!BackupExportHelper.childrenExistInDatabase(this) && checkChildTotal) {
            _startChildAddActivity();
        }
	} // end onCreate

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the language screen triggers a restart; Cancel and Back set no
        // result, so they leave this screen as it is.
        super.onActivityResult(requestCode, resultCode, data);

        // check if returning from LanguageSelectActivity
        if (requestCode == LANGUAGE_SELECT_REQUEST_CODE && resultCode == RESULT_OK) {

            // Refresh parent activity
            finish();
            // A fresh instance reloads layouts and strings under the newly set locale; no
            // animation keeps the swap unnoticeable.
            Intent parentActivityIntent = new Intent(this, TNO_ActivityChildrenList.class);
            parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            parentActivityIntent.putExtra(CHECK_CHILD_TOTAL_EXTRA, false);
            startActivity(parentActivityIntent);
        }
    }

    private void _startChildAddActivity() {
        Intent intent = new Intent(TNO_ActivityChildrenList.this, TNO_ActivityChildAdd.class);
        startActivity(intent);
    }

    private void _showAlertDialog() {
        // Array order fixes the indexes the click handler switches on: 0 add, 1 backup, 2
        // language, 3 cancel.
        String[] items = new String[] {
            getString(R.string.children_list_add_child_dialog_add_child),
            getString(R.string.children_list_add_child_dialog_create_backup),
            getString(R.string.children_list_add_child_dialog_language_select),
            getString(R.string.children_list_add_child_dialog_cancel)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            // Index 3 (cancel) falls through to default and does nothing beyond closing the
            // dialog.
            switch (which) {
                case 0:
                    Intent intent = new Intent(TNO_ActivityChildrenList.this, TNO_ActivityChildAdd.class);
                    startActivity(intent);
                    break;
                case 1:
                    // Create backup
                    BackupExportHelper.exportBackup(TNO_ActivityChildrenList.this);
                    break;
                case 2:
                    // Select Language
                    Intent languageSelectIntent = new Intent(TNO_ActivityChildrenList.this, TNO_ActivityLanguageSelect.class);
                    // False makes the language screen simply finish after Save instead of
                    // launching the splash screen.
                    languageSelectIntent.putExtra(TNO_ActivityLanguageSelect.LAUNCH_SPLASH_AFTER_SUBMIT, false);
                    // Started for a result so onActivityResult can restart this screen after a
                    // save.
                    startActivityForResult(languageSelectIntent, LANGUAGE_SELECT_REQUEST_CODE);
                    break;
                default:
                    // Dialog is cancelled
                    break;
                }
            }
        });

        builder.show();
    }

} // end Class
