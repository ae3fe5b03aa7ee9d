/*
 * Reads, writes and deletes growth samples in t_sample, and looks up the sample recorded at a
 * child's birth moment. insertSample and updateSample each start a background thread that calls
 * ServerHelper.sendAllData with the same database after the local write returns; the upload's
 * exceptions are only printed. deleteSample starts no upload. getBirthSample reads the child's
 * birth time from t_child and then looks for a sample whose timestamp equals that time after it
 * has passed through Utility.getDate.
 */
package nl.valnoren.igrow.managers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Calendar;

import nl.valnoren.igrow.helpers.ServerHelper;
import nl.valnoren.igrow.model.Sample;
import nl.valnoren.igrow.utility.Utility;

import org.json.JSONException;

public class SampleManager {

    //Get sample
    public static Sample getSample(SQLiteDatabase database, long sampleId) {
        // timestamp holds milliseconds, so it is divided by 1000 before SQLite's 'unixepoch'
        // modifier, which expects seconds.
        Cursor cursor = database.rawQuery(
                "SELECT _id, child_id, timestamp, strftime('%d-%m-%Y', datetime(timestamp / 1000, " +
                        "'unixepoch', 'localtime')) AS timestampString, length, weight, source, breastfed " +
                        "FROM t_sample" +
                        " WHERE _id = ?",
                new String[]{"" + sampleId});
        Sample sample = null;
        // Returns null when no row has this id; when there is a match, only the first row is read.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            sample = new Sample();
            // The id comes from the argument rather than the cursor, since the query filtered on
            // it.
            sample.sampleId = sampleId;
            sample.childId = cursor.getLong(cursor.getColumnIndex("child_id"));
            sample.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            sample.source = cursor.getInt(cursor.getColumnIndex("source"));
            sample.length = cursor.getLong(cursor.getColumnIndex("length"));
            sample.weight = cursor.getInt(cursor.getColumnIndex("weight"));
            sample.breastfed = cursor.getInt(cursor.getColumnIndex("breastfed"));
        }
        cursor.close();
        return sample;
    }


    //Insert, update and delete actions given samples to/from database
    public static void insertSample(final SQLiteDatabase database, long childId, long timestamp, long length,
                                    long weight, int breastfed, int source) {

        ContentValues values = new ContentValues();
        values.put("child_id", childId);
        values.put("timestamp", timestamp);
        values.put("length", length);
        values.put("weight", weight);
        values.put("breastfed", breastfed);
        values.put("source", source);

        // The sync thread is created only after this call returns, so sendAllData runs after the
        // insert has finished.
        database.insert("t_sample", null, values);

        // The upload runs off the calling thread because it does network I/O. The thread is not
        // joined, so insertSample returns before the upload finishes.
        Thread syncdata = new Thread() {
            public void run() {
                try {
                    ServerHelper.sendAllData(database);
                } catch (UnknownHostException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        };
        syncdata.start();
    }

    public static void updateSample(final SQLiteDatabase database, Sample sample) {
        ContentValues values = new ContentValues();
        values.put("child_id", sample.childId);
        values.put("timestamp", sample.timestamp);
        values.put("length", sample.length);
        values.put("weight", sample.weight);
        values.put("breastfed", sample.breastfed);
        values.put("source", sample.source);

        // Matches on sampleId. Every stored column, child_id included, is overwritten from the
        // Sample object.
        database.update("t_sample", values, "_id == ?", new String[]{String.valueOf(sample.sampleId)});

        // Same background upload as insertSample, started after the local update has returned.
        Thread syncdata = new Thread() {
            public void run() {
                try {
                    ServerHelper.sendAllData(database);
                } catch (UnknownHostException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        };
        syncdata.start();
    }

    public static void deleteSample(SQLiteDatabase database, Sample sample) {
        // Removes only the local row. Unlike insert and update, no sync thread is started.
        database.delete("t_sample", "_id == ?", new String[]{String.valueOf(sample.sampleId)});
    }

    /**
     * Returns the sample taken at the child's moment of birth, or null
     */
    public static Sample getBirthSample(SQLiteDatabase database, long childId) {
        // The whole child row is read so that the birth column can be looked up by name.
        Cursor cursor = database.rawQuery(
                "SELECT * FROM t_child WHERE _id = ?",
                new String[]{"" + childId});
        Sample sample = null;
        // Requires exactly one child row; otherwise the result is null.
        if (cursor.getCount() == 1) {

            cursor.moveToFirst();

            long birth = cursor.getLong(cursor.getColumnIndex("birth"));
            // Samples are matched against this Calendar's milliseconds, not the raw birth value,
            // so a birth sample is found only if it was stored with exactly that value.
            Calendar cal = Utility.getDate(birth);

            // get the sample taken at birth
            Cursor sampleCursor = database.rawQuery(
                    "SELECT * FROM t_sample WHERE child_id = ? AND timestamp = ?",
                    new String[]{"" + childId, "" + cal.getTimeInMillis()});

            // Zero matching samples and several matching samples both give null.
            if (sampleCursor.getCount() == 1) {
                sampleCursor.moveToFirst();

                sample = new Sample();
                sample.sampleId = sampleCursor.getInt(sampleCursor.getColumnIndex("_id"));
                sample.childId = sampleCursor.getInt(sampleCursor.getColumnIndex("child_id"));
                sample.timestamp = sampleCursor.getLong(sampleCursor.getColumnIndex("timestamp"));
                sample.source = sampleCursor.getInt(sampleCursor.getColumnIndex("source"));
                sample.length = sampleCursor.getFloat(sampleCursor.getColumnIndex("length"));
                sample.weight = sampleCursor.getInt(sampleCursor.getColumnIndex("weight"));
                sample.breastfed = sampleCursor.getInt(sampleCursor.getColumnIndex("breastfed"));
            }
            sampleCursor.close();

        }
        cursor.close();
        return sample;
    }

}
