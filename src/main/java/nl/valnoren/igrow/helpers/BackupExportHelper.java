/*
 * Exports every child and its samples as a JSON backup and offers the file through the system
 * share chooser. exportBackup stores the context in a static field and shows an explanation
 * dialog. Its Continue button runs _createBackup, which checks for samples, builds the JSON,
 * writes it to the external cache directory and shares it through a GenericFileProvider URI. Every
 * private step reads the static _context, so a public method must have set it first. A missing
 * cache directory shows an error dialog. JSON or I/O failures yield a null file, and the share
 * step then does nothing.
 */
package nl.valnoren.igrow.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.format.DateFormat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import nl.valnoren.igrow.R;
import nl.valnoren.igrow.providers.GenericFileProvider;
import nl.valnoren.igrow.utility.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupExportHelper {
	
	/**
	 * Both public methods overwrite this field. A dialog still open from an earlier call will
	 * therefore use whichever context was set last.
	 */
	private static Context _context;
	
	public static void exportBackup(Context context) {
		_context = context;
		_showExplainAlertDialog();
	}
	
	/**
	 * Returns true when t_child has at least one row. It also replaces the shared context.
	 */
	public static Boolean childrenExistInDatabase(Context context) {
		_context = context;
		SQLiteDatabase database = DatabaseHelper.getDatabaseHelper(_context).getWritableDatabase();
		Cursor cursor = database.rawQuery("SELECT _id FROM t_child", new String[] {});
		if (cursor.getCount() > 0) {
			cursor.close();
			return true;
		} else {
			cursor.close();
			return false;
		}
	}
	
	// # Private methods
	
	private static void _createBackup() {
		SQLiteDatabase database = DatabaseHelper.getDatabaseHelper(_context).getWritableDatabase();
		Cursor cursor = database.rawQuery("SELECT timestamp FROM t_sample", new String[] {});
		// Only the existence of any sample row is checked, whichever child it belongs to. With no
		// samples, the user gets the no-data dialog instead of a file.
		if (cursor.getCount() > 0) {
			_emailBackupFile(_createBackupFile(_createBackupJSON(_context)));
		} else {
			_displayNoSamplesAlertDialog();
		}
		cursor.close();
	}
	
	private static void _emailBackupFile(File file) {
		// A null file means writing or serialising failed. No share is started in that case.
		if (file == null) return;
		
		CharSequence dateString = DateFormat.format("dd-MM-yyyy", Utility.getDate(System.currentTimeMillis()));
		
		// The authority is the package name plus ".providers" and must match the authority the
		// provider is registered under. Otherwise no URI can be built.
		Uri uri = GenericFileProvider.getUriForFile(_context, _context.getApplicationContext().getPackageName() + ".providers", file);
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		// A custom MIME type is used, so the chooser's targets depend on which apps accept it.
		intent.setType("application/igrow");
		intent.putExtra(Intent.EXTRA_SUBJECT, _context.getString(R.string.backup_email_subject) + " " + dateString);
		intent.putExtra(Intent.EXTRA_TEXT, _context.getString(R.string.backup_email_body));
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		_context.startActivity(Intent.createChooser(intent, _context.getString(R.string.backup_email_choose_title)));
	}
	
	private static File _createBackupFile(JSONObject backupJSON) {
		CharSequence dateString = DateFormat.format("dd-MM-yyyy", Utility.getDate(System.currentTimeMillis()));
		// The name carries only the day, so a second export on the same day overwrites the first
		// file, since FileOutputStream truncates.
		String filename = "iGrowBackup-" + dateString + ".iGrow";
		
		File cacheDir = _context.getExternalCacheDir();
		if (cacheDir != null) {
			File file = new File(cacheDir, filename);
			
			try {
				// The JSON is indented by four spaces per level.
				String jsonString = backupJSON.toString(4);
				// Closed after a failed write too.
				try (BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(file))) {
					// getBytes uses the platform default charset.
					stream.write(jsonString.getBytes());
				}
				return file;
			} catch (JSONException e1) {
				return null;
			} catch (IOException e) {
				return null;
			}
		} else {
			_displayErrorAlertDialog();
			return null;
		}
	}
	
	private static JSONObject _createBackupJSON(Context context) {
		JSONObject backupJSON = new JSONObject();
		try {
			// Version is an empty string when the package lookup fails. A JSONException here
			// leaves a partly filled object that is still exported.
			backupJSON.put("Version", _getAppVersionName());
			backupJSON.put("Children", _getChildrenJSON());
		} catch (JSONException e1) {
			/* Do nothing */
		}
		return backupJSON;
	}
	
	private static JSONArray _getChildrenJSON() {
		SQLiteDatabase database = DatabaseHelper.getDatabaseHelper(_context).getWritableDatabase();
		Cursor childrenCursor = database.rawQuery("SELECT _id, name, male, birth, language_id, mother_length, father_length, gestation_weeks, gestation_days FROM t_child", new String[] {});
		
		JSONArray childrenJSON = new JSONArray();
		// With an empty table, moveToFirst fails and isAfterLast is already true, so the result is
		// an empty array.
		childrenCursor.moveToFirst();
		while (!childrenCursor.isAfterLast()) {
			
			try {
				// A stored 1 becomes the string "true", and every other value becomes "false".
				String male = childrenCursor.getInt(childrenCursor.getColumnIndex("male")) == 1 ? "true" : "false";
				// Birth is written as a dd-MM-yyyy day only, so any time of day in the stored
				// millis is lost.
				CharSequence birth = DateFormat.format("dd-MM-yyyy", Utility.getDate(childrenCursor.getLong(childrenCursor.getColumnIndex("birth"))));
				
				JSONObject child = new JSONObject();
				child.put("Name", childrenCursor.getString(childrenCursor.getColumnIndex("name")));
				child.put("Male", male);
				child.put("Birth", birth);
				child.put("Language ID", childrenCursor.getString(childrenCursor.getColumnIndex("language_id")));
				child.put("Mother length", childrenCursor.getInt(childrenCursor.getColumnIndex("mother_length")));
				child.put("Father length", childrenCursor.getInt(childrenCursor.getColumnIndex("father_length")));
				child.put("Gestation weeks", childrenCursor.getInt(childrenCursor.getColumnIndex("gestation_weeks")));
				child.put("Gestation days", childrenCursor.getInt(childrenCursor.getColumnIndex("gestation_days")));
				
				JSONArray samplesJSON = new JSONArray();
				
				// The samples query is bound to this child's _id, passed as a string argument.
				Cursor samplesCursor = database.rawQuery("SELECT timestamp, length, weight, breastfed, source FROM t_sample WHERE child_id = ?", new String[] { "" + childrenCursor.getLong(childrenCursor.getColumnIndex("_id")) });
				while (samplesCursor.moveToNext()) {
					CharSequence timestamp = DateFormat.format("dd-MM-yyyy", Utility.getDate(samplesCursor.getLong(samplesCursor.getColumnIndex("timestamp"))));
					int sourceId = samplesCursor.getInt(samplesCursor.getColumnIndex("source"));
					// Source 1 maps to "Consultatiebureau" and every other value to "Ouder". The
					// import maps "Ouder" back to 0 and any other text to 1.
					String source = "Ouder";
					if (sourceId == 1) {
						source = "Consultatiebureau";
					}
					
					JSONObject sample = new JSONObject();
					sample.put("Timestamp", timestamp);
					sample.put("Length", samplesCursor.getInt(samplesCursor.getColumnIndex("length")));
					sample.put("Weight", samplesCursor.getInt(samplesCursor.getColumnIndex("weight")));
					sample.put("Breastfed", samplesCursor.getInt(samplesCursor.getColumnIndex("breastfed")) == 1 ? "true" : "false");
					sample.put("Source", source);
					
					samplesJSON.put(sample);
				}
				samplesCursor.close();
				
				child.put("Samples", samplesJSON);
				
				childrenJSON.put(child);
				
				childrenCursor.moveToNext();
			} catch (JSONException e) {
				/* Do nothing */
			}
		}
		childrenCursor.close();
		return childrenJSON;
	}
	
	private static String _getAppVersionName() {
		String versionName = "";
		try {
			// Reads versionName from this app's PackageInfo with no extra flags.
			versionName = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			/* Do nothing */
		}
		return versionName;
	}
	
	// # Alerts
	
	private static void _showExplainAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        builder.setTitle(R.string.backup_explain_alert_title)
			   .setMessage(R.string.backup_explain_alert_message)
        	.setCancelable(false);
        
        // The dialog cannot be cancelled by the user, so one of these buttons must be pressed.
        // Only Continue starts the export.
        builder.setPositiveButton(R.string.backup_explain_alert_continue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dialog.cancel();
            	_createBackup();
           }
        });
        builder.setNegativeButton(R.string.backup_explain_alert_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dialog.cancel();
           }
        });
        
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	/**
	 * Shown by _createBackup when t_sample is empty. The dialog only informs and then closes.
	 */
	private static void _displayNoSamplesAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        builder.setIcon(R.drawable.ic_dialog_alert_holo_light)
			   .setTitle(R.string.backup_no_data_alert_title)
			   .setMessage(R.string.backup_no_data_alert_message)
        	   .setCancelable(false);
        
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dialog.cancel();
           }
        });
        
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	/**
	 * Shown when the external cache directory is unavailable, so no file could be created.
	 */
	private static void _displayErrorAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        builder.setIcon(R.drawable.ic_dialog_alert_holo_light)
			   .setTitle(R.string.backup_export_error_alert_title)
			   .setMessage(R.string.backup_export_error_alert_message)
        	   .setCancelable(false);
        
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dialog.cancel();
           }
        });
        
        AlertDialog alert = builder.create();
        alert.show();
	}

}
