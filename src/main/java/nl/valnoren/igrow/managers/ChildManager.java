/*
 * Writes child rows to the t_child table through a caller-supplied SQLite database, stamping every
 * insert and update with the current language code from LocaleHelper. Deleting a child also
 * removes the t_sample rows that carry its id.
 */
package nl.valnoren.igrow.managers;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import nl.valnoren.igrow.helpers.LocaleHelper;

public class ChildManager {
    //Insert, update and delete actions for child from database
    public static int insertChild(SQLiteDatabase database, String childName, int gender,
                                  long timestamp, int gestationWeeks, int gestationDays) {

        String language_id = LocaleHelper.getLanguageCode();

        ContentValues values = new ContentValues();
        values.put("name", childName);
        values.put("male", gender);
        values.put("birth", timestamp);
        values.put("language_id", language_id);
        values.put("gestation_weeks", gestationWeeks);
        values.put("gestation_days", gestationDays);

        // SQLiteDatabase.insert returns the new row id as a long, or -1 when the insert fails; the
        // cast keeps -1 as -1, and the caller gets that id back.
        return (int) database.insert("t_child", null, values);
    }

    public static int updateChild(SQLiteDatabase database, int childId, String childName, int gender,
                                  long timestamp, int gestationWeeks, int gestationDays) {

        String language_id = LocaleHelper.getLanguageCode();

        ContentValues values = new ContentValues();
        values.put("name", childName);
        values.put("male", gender);
        values.put("birth", timestamp);
        values.put("language_id", language_id);
        values.put("gestation_weeks", gestationWeeks);
        values.put("gestation_days", gestationDays);

        // Returns the number of rows changed, which is 0 when no child has this id.
        return database.update("t_child", values, "_id == ?", new String[]{String.valueOf(childId)});
    }

    public static void deleteChild(SQLiteDatabase database, long childId) {
        // The child row and its samples are removed by two separate statements, child first; an id
        // with no child row still clears any samples that carry it.
        database.execSQL("DELETE FROM t_child WHERE _id = " + childId);
        database.execSQL("DELETE FROM t_sample WHERE child_id = " + childId);
    }
}
