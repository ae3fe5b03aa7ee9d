/*
 * Checks that the app's database named "igrow" ends at version 4 with the expected tables, whether
 * created fresh or upgraded from a hand-built version-1 file. Tables are compared by their sorted
 * column names. A failed upgrade must leave the stored version unchanged.
 */
package nl.valnoren.igrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The database, created at version 4 or upgraded from version 1. */
public class DatabaseTest extends AppTestCase {

    /**
     * A LIMIT 0 query returns no rows but still reports every column. Sorting the names makes the
     * comparison independent of column order, so columns added by an upgrade match the same
     * expected string.
     */
    private static String columns(SQLiteDatabase db, String table) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", new String[0]);
        String[] names = cursor.getColumnNames();
        cursor.close();
        Arrays.sort(names);
        return String.join(",", names);
    }

    /**
     * Expected column names per table, already in sorted order so they match what columns()
     * builds.
     */
    private static final String CHILD = "_id,birth,father_length,gestation_days,gestation_weeks,language_id,male,mother_length,name,weightloss_popup_shown";
    private static final String SAMPLE = "_id,breastfed,child_id,length,source,timestamp,weight";
    private static final String PREDICTION = "_id,child_id,father_length,mother_length,parent_prediction,sample_age,sample_length,sample_prediction,timestamp";

    private static void assertVersion4(SQLiteDatabase db) {
        assertEquals(4, db.getVersion());
        assertEquals("_id,terms_accepted,uuid_lsb,uuid_msb", columns(db, "t_configuration"));
        assertEquals(CHILD, columns(db, "t_child"));
        assertEquals(SAMPLE, columns(db, "t_sample"));
        assertEquals(PREDICTION, columns(db, "t_prediction"));
    }

    @Test
    public void createdAtVersion4WithOneConfigurationRow() {
        SQLiteDatabase db = database();
        assertVersion4(db);
        Cursor configuration = db.rawQuery("SELECT terms_accepted, uuid_msb, uuid_lsb FROM t_configuration", new String[0]);
        assertEquals(1, configuration.getCount());
        configuration.moveToFirst();
        assertEquals(0, configuration.getInt(0));
        // OR-ing both halves is nonzero exactly when at least one half is nonzero, so a UUID was
        // written into the single configuration row.
        assertNotEquals(0, configuration.getLong(1) | configuration.getLong(2));
        configuration.close();
    }

    @Test
    public void version1IsUpgradedStepByStepAndKeepsItsRows() {
        // Builds the version-1 schema and rows by hand at the app's database path before the app
        // opens it. database() then has to run every upgrade step from 1 to 4.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("igrow"), null);
        old.execSQL("CREATE TABLE t_configuration (_id INTEGER PRIMARY KEY AUTOINCREMENT, terms_accepted INTEGER DEFAULT 0, uuid_msb INTEGER DEFAULT 0, uuid_lsb INTEGER DEFAULT 0)");
        old.execSQL("CREATE TABLE t_child (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, male INTEGER, birth INTEGER)");
        old.execSQL("CREATE TABLE t_sample (_id INTEGER PRIMARY KEY AUTOINCREMENT, child_id INTEGER, timestamp INTEGER, length INTEGER, weight INTEGER, source INTEGER)");
        old.execSQL("INSERT INTO t_configuration (terms_accepted, uuid_msb, uuid_lsb) VALUES (1, 11, 22)");
        old.execSQL("INSERT INTO t_child (name, male, birth) VALUES ('Anna', 0, 1000)");
        old.execSQL("INSERT INTO t_sample (child_id, timestamp, length, weight, source) VALUES (1, 1000, 500, 3400, 1)");
        old.setVersion(1);
        old.close();

        SQLiteDatabase db = database();
        assertVersion4(db);
        Cursor child = db.rawQuery("SELECT name, mother_length, gestation_weeks, weightloss_popup_shown FROM t_child", new String[0]);
        child.moveToFirst();
        assertEquals("Anna", child.getString(0));
        // Columns added by the upgrade must come back summing to 0 for the old row, while its name
        // survives.
        assertEquals(0, child.getInt(1) + child.getInt(2) + child.getInt(3));
        child.close();
        // The old sample keeps its length and weight and gets breastfed = 0, and the configuration
        // row keeps its accepted terms and UUID half.
        assertEquals(1, count("SELECT * FROM t_sample WHERE length = 500 AND weight = 3400 AND breastfed = 0"));
        assertEquals(1, count("SELECT * FROM t_configuration WHERE terms_accepted = 1 AND uuid_msb = 11"));
    }

    @Test
    public void failedUpgradeKeepsTheOldVersion() {
        File path = RuntimeEnvironment.getApplication().getDatabasePath("igrow");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.setVersion(3); // without t_child, the 3 to 4 step fails
        old.close();

        // The exception from the failing step must reach the caller, and reopening the file must
        // still report version 3, so the version is not advanced past a failed step.
        assertThrows(SQLException.class, AppTestCase::database);
        old = SQLiteDatabase.openOrCreateDatabase(path, null);
        assertEquals(3, old.getVersion());
        old.close();
    }
}
