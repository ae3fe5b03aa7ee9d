/*
 * Restores children and samples from a JSON backup opened through an Intent. importBackup reads
 * the URI and parses it, then _insertBackup matches each child by name or inserts it. A child that
 * already has samples gets a dialog offering replace, merge or cancel; otherwise the samples are
 * added directly. Two static counters track open dialogs and restored children. _importFinished
 * runs after the loop and after each dialog choice, so the import only completes once the last
 * dialog is answered. It then shows success and starts an upload, or returns straight to the
 * children list when nothing was restored.
 */
package nl.valnoren.igrow.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import nl.valnoren.igrow.R;
import nl.valnoren.igrow.TNO_ActivityChildrenList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupImportHelper {
	

	/**
	 * _finishActivity casts this to Activity, so importBackup must receive an Activity.
	 */
	private static Context _context;
	
	/**
	 * Counts restore dialogs still waiting for an answer. _importFinished does nothing while this
	 * is above zero.
	 */
	private static int _popupCounter;
	/**
	 * Only compared with zero. A newly inserted child counts twice, once for the insert and once
	 * for its samples.
	 */
	private static int _restoreCounter;
	
	public static void importBackup(Context context, Intent intent) {
		_context = context;
		
		// An intent without data, or an unreadable file, ends the import with no further
		// navigation.
		if (intent.getData() != null) {
			JSONObject backupJSON = _readBackupFile(intent.getData());
			if (backupJSON != null) {
				_insertBackup(backupJSON);
				// This may run while dialogs are still open. In that case the last dialog answer
				// calls it again.
				_importFinished();
			}
		}
	}
	
	private static void _importFinished() {
		if (_popupCounter == 0 && _restoreCounter > 0) {
			_displaySuccessAlertDialog();
			final SQLiteDatabase database = DatabaseHelper.getDatabaseHelper(_context).getWritableDatabase();
			// The upload runs off the calling thread. Its failures are only printed and never
			// reach the user.
			new Thread() {
				@Override
				public void run() {
					try {
						ServerHelper.sendAllData(database);
					} catch (UnknownHostException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}.start();
		} else if (_popupCounter == 0) {
			// Nothing was restored and no dialogs remain, so the user goes back without a success
			// message.
			_finishActivity();
		}
	}
	
	private static void _insertBackup(JSONObject backupJSON) {
		SQLiteDatabase database = DatabaseHelper.getDatabaseHelper(_context).getWritableDatabase();
		
		// Reset here so each import starts counting from zero.
		_popupCounter = 0;
		_restoreCounter = 0;
		
		// Any JSONException, such as a missing required key, stops processing of all remaining
		// children. Children already handled stay in the database.
		try {
			JSONArray childrenJSON = backupJSON.getJSONArray("Children");
			int children = childrenJSON.length();
			for (int i = 0; i < children; i++) {
				final JSONObject childJSON = childrenJSON.getJSONObject(i);
				final long childId;
				final String name;
				// Matching is by name only. If several rows share the name, the first one returned
				// is used.
				Cursor cursor = database.rawQuery("SELECT _id, name FROM t_child WHERE name = ?", new String[] { childJSON.getString("Name") });
				if (cursor.moveToFirst()) {
					childId = cursor.getInt(cursor.getColumnIndex("_id"));
					name = cursor.getString(cursor.getColumnIndex("name"));
				} else {
					// Any text other than "false" is stored as male (1).
					int male = childJSON.getString("Male").equals("false") ? 0 : 1;
					String birth = childJSON.getString("Birth");
					SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
					// An unparseable birth date is stored as 0.
					long birthTime = 0;
					try {
						birthTime = dateFormat.parse(birth).getTime();
					} catch (ParseException e) {
						/* Do nothing */
					}
					
					ContentValues initialValues = new ContentValues();
					initialValues.put("name", childJSON.getString("Name"));
					initialValues.put("male", male);
					initialValues.put("birth", birthTime);
					initialValues.put("mother_length", childJSON.getInt("Mother length"));
					initialValues.put("father_length", childJSON.getInt("Father length"));
					// These keys are optional. When absent, the columns are left out of the
					// insert.
					if (childJSON.has("Gestation weeks")) {
						initialValues.put("gestation_weeks", childJSON.getInt("Gestation weeks"));
					}
					if (childJSON.has("Gestation days")) {
						initialValues.put("gestation_days", childJSON.getInt("Gestation days"));
					}
					if (childJSON.has("Language ID")) {
						initialValues.put("language_id", childJSON.getString("Language ID"));
					}
					childId = database.insert("t_child", null, initialValues);
					name = childJSON.getString("Name");
					_restoreCounter++;
				}
				cursor.close();
				
				JSONArray samplesJSON = childJSON.getJSONArray("Samples");
				// Checked after any insert, so a child created just now has no samples and goes
				// straight to _insertChildSamples.
				cursor = database.rawQuery("SELECT _id FROM t_sample WHERE child_id = ?", new String[] { childId + "" });
				if (cursor.getCount() > 0) {
					_popupCounter++;
					_displayRestoreAlertDialog(childId, name, childJSON, samplesJSON);
				} else {
					_restoreCounter++;
					_insertChildSamples(childId, samplesJSON, false);
				}
				cursor.close();
			}
		} catch (JSONException e) {
			/* Do nothing */
		}
	}
	
	/**
	 * Replace overwrites only sex, birth and parent lengths. Name, language and gestation are
	 * kept.
	 */
	private static void _updateChildDetails(long childId, JSONObject childJSON) {
		try {
			int male = childJSON.getString("Male").equals("false") ? 0 : 1;
			String birth = childJSON.getString("Birth");
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
			long birthTime = 0;
			try {
				birthTime = dateFormat.parse(birth).getTime();
			} catch (ParseException e) {
				/* Do nothing */
			}
			
			ContentValues values = new ContentValues();
			values.put("male", male);
			values.put("birth", birthTime);
			values.put("mother_length", childJSON.getInt("Mother length"));
			values.put("father_length", childJSON.getInt("Father length"));
			
			SQLiteDatabase database = DatabaseHelper.getDatabaseHelper(_context).getWritableDatabase();
			database.update("t_child", values, "_id = " + childId, null);
		} catch (JSONException e) {
			/* Do nothing */
		}
	}
	
	private static void _insertChildSamples(long childId, JSONArray samplesJSON, Boolean deleteExisting) {
		SQLiteDatabase database = DatabaseHelper.getDatabaseHelper(_context).getWritableDatabase();
		
		// Replace removes all of the child's samples before inserting the backup's.
		if (deleteExisting) {
			database.execSQL("DELETE FROM t_sample WHERE child_id = " + childId);
		}
		
		// A sample whose JSON fails is skipped, and the loop continues with the next one.
		int samples = samplesJSON.length();
		for (int j = 0; j < samples; j++) {
			try {
				JSONObject sampleJSON = samplesJSON.getJSONObject(j);
				
				String timestamp = sampleJSON.getString("Timestamp");
				SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
				long timestampValue = 0;
				try {
					timestampValue = dateFormat.parse(timestamp).getTime();
				} catch (ParseException e) {
					/* Do nothing */
				}
				
				// A sample is skipped when the child already has one at the same parsed day. This
				// is what makes merge avoid duplicates, and it also drops repeated days within the
				// backup.
				Cursor samplesCursor = database.rawQuery("SELECT * FROM t_sample WHERE child_id = ? AND timestamp = ?", new String[] { childId + "", timestampValue + "" });
				if (samplesCursor.getCount() == 0) {
					
					// "Ouder" maps to 0 and any other text to 1, mirroring the export.
					int source = sampleJSON.getString("Source").equals("Ouder") ? 0 : 1;
					
					ContentValues initialValues = new ContentValues();
					initialValues.put("child_id", childId);
					initialValues.put("timestamp", timestampValue);
					initialValues.put("length", sampleJSON.getInt("Length"));
					initialValues.put("weight", sampleJSON.getInt("Weight"));
					// Compared case-insensitively. When the key is absent, the column is left
					// unset.
					if (sampleJSON.has("Breastfed")) {
						initialValues.put("breastfed", sampleJSON.getString("Breastfed").equalsIgnoreCase("true") ? 1 : 0);
					}
					initialValues.put("source", source);
					database.insert("t_sample", null, initialValues);
				}
				samplesCursor.close();
				
			} catch (JSONException e) {
				/* Do nothing */
			}
		}
	}
	
	private static JSONObject _readBackupFile(Uri uri) {
		JSONObject json = null;
		
		String scheme = uri.getScheme();
		// Other schemes return null without showing the error dialog.
		if ("file".equals(scheme) || "content".equals(scheme)) {
			String jsonString;
			StringBuilder stringBuilder = new StringBuilder();
			// The stream is closed after a read error too.
			try (InputStream inputStream = _context.getContentResolver().openInputStream(uri)) {
				InputStreamReader reader = new InputStreamReader(inputStream);
				BufferedReader bufferReader = new BufferedReader(reader);
				String receiveString = "";
				
				// readLine drops line breaks, which is harmless because JSON treats them as
				// whitespace.
				while ((receiveString = bufferReader.readLine()) != null) {
					stringBuilder.append(receiveString);
				}
				reader.close();
			} catch (FileNotFoundException e) {
				/* Do nothing */
			} catch (IOException e) {
				/* Do nothing */
			}
			
			// Whatever was read before a read error is still parsed
			jsonString = stringBuilder.toString();
			
			try {
				json = new JSONObject(jsonString);
			} catch (JSONException e) {
				/* Do nothing */
			}
			
			// Covers an unreadable stream as well as content that is empty or not a JSON object.
			if (json == null) _displayErrorAlertDialog();
		}
		
		return json;
	}
	
	// ! Alerts
	
	private static void _displayRestoreAlertDialog(final long childId, final String childName, final JSONObject childJSON, final JSONArray samplesJSON) {
		// The item order fixes the switch indices: 0 replaces, 1 merges, 2 cancels.
		final CharSequence[] items = {_context.getString(R.string.backup_child_restore_alert_replace), _context.getString(R.string.backup_child_restore_alert_merge), _context.getString(R.string.backup_child_restore_alert_cancel)};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		    builder.setCancelable(false);
		    builder.setTitle(_context.getString(R.string.backup_child_restore_alert_title, childName));
		    builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        switch (item) {
		            case 0:
		            	_restoreCounter++;
		            	_updateChildDetails(childId, childJSON);
		            	_insertChildSamples(childId, samplesJSON, true);
		            	break;
		            // Merge has no break, so it falls through to default and also cancels the
		            // dialog.
		            case 1:
		            	_restoreCounter++;
		            	_insertChildSamples(childId, samplesJSON, false);
		            default:
		                dialog.cancel();
		        	}
		        // Decremented for every choice, including cancel, so the last answered dialog lets
		        // _importFinished complete.
		        _popupCounter--;
		        _importFinished();
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private static void _displaySuccessAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setCancelable(false);
		builder.setTitle(R.string.backup_import_success_alert_title)
			   .setMessage(R.string.backup_import_success_alert_message)
			   .setCancelable(false);
		
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				// The user returns to the children list only after confirming.
				_finishActivity();
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private static void _displayErrorAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        builder.setIcon(R.drawable.ic_dialog_alert_holo_light)
			   .setTitle(R.string.backup_import_error_alert_title)
			   .setMessage(R.string.backup_import_error_alert_message)
        	   .setCancelable(false);
        
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dialog.cancel();
           }
        });
        
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	private static void _finishActivity() {
		// CLEAR_TOP removes activities above an existing children list before this activity
		// finishes itself.
		Intent intent = new Intent(_context, TNO_ActivityChildrenList.class);
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	_context.startActivity(intent);
    	((Activity)_context).finish();
	}
	
}
