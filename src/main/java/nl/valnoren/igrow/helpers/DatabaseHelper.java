/*
 * Opens the "igrow" SQLite database at schema version 4 and builds or migrates its schema from XML
 * raw resources, running each <statement> element as SQL. onCreate runs the full schema script and
 * then inserts one configuration row that holds a random UUID split into two longs. onUpgrade
 * applies the step scripts in sequence, starting at the stored version. getDatabaseHelper hands
 * out one shared instance, which holds the application context used for reading resources and
 * showing toasts.
 */
package nl.valnoren.igrow.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import java.io.InputStream;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import nl.valnoren.igrow.R;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so each new step
     * needs a matching script and a branch in onUpgrade's chain.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "igrow";

    /**
     * Created lazily on the first call; later calls return it no matter which context they pass.
     */
    private static DatabaseHelper singleton = null;
    private Context context;
    
    public static DatabaseHelper getDatabaseHelper(Context context){
    	if(DatabaseHelper.singleton == null)  DatabaseHelper.singleton = new DatabaseHelper(context);
    	return DatabaseHelper.singleton;
    }

    public DatabaseHelper (Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Holding the application context instead of the passed one means the long-lived singleton
        // keeps no reference to an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // The schema must exist before initializeConfiguration inserts into t_configuration.
            initializeDatabase(db);
            initializeConfiguration(db);
        } catch (Exception e) {
            // Exceptions are shown as a toast and rethrown, so the creation is rolled back and
            // tried again at the next open.
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
            throw e;
        }
    }
    
    /**
     * getWritableDatabase opens the connection first if none is open, creating or upgrading the
     * database as needed, and the connection is then closed.
     */
    public void onDestroy() {
    	(this.getWritableDatabase()).close();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Returns without changes when the version has not increased.
        if (newVersion <= oldVersion) return;

        // The steps chain by incrementing oldVersion. A version-1 database runs 1→2, 2→3 and 3→4
        // in that order; a version-2 database starts at the second step.
        if (oldVersion == 1) {
            this.upgradeDatabaseFromVersion1To2(db);
            oldVersion++;
        }

        if (oldVersion == 2) {
            this.upgradeDatabaseFromVersion2To3(db);
            oldVersion++;
        }

        // This is the last step, so oldVersion is not incremented; a later step would need the
        // increment here.
        if (oldVersion == 3) this.upgradeDatabaseFromVersion3To4(db);
    }

    private void initializeDatabase(SQLiteDatabase db) {
        this.executeSqlStatements(db, R.raw.sql);
    }

    private void upgradeDatabaseFromVersion1To2(SQLiteDatabase db) {
        this.executeSqlStatements(db, R.raw.sql_upgrade1_2);
    }

    private void upgradeDatabaseFromVersion2To3(SQLiteDatabase db) {
        this.executeSqlStatements(db, R.raw.sql_upgrade2_3);
    }

    private void upgradeDatabaseFromVersion3To4(SQLiteDatabase db) {
        this.executeSqlStatements(db, R.raw.sql_upgrade3_4);
    }

    /**
     * Runs the text of each <statement> element in document order. The first failure is logged and
     * thrown, so the remaining statements are skipped and the caller's transaction is rolled back.
     */
    private void executeSqlStatements(SQLiteDatabase db, int resourceId) {
        try (InputStream inputStream = this.context.getResources()
                    .openRawResource(resourceId)) {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
                    .newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory
                    .newDocumentBuilder();
            Document document = documentBuilder.parse(inputStream, null);
            NodeList statements = document
                    .getElementsByTagName("statement");

            for (int i = 0; i < statements.getLength(); i++) {
                // Only the first child node's value is used, so each statement must be a single
                // text node; an empty element makes item(0) null and aborts the whole script.
                String statement = statements.item(i).getChildNodes().item(0)
                        .getNodeValue();
                db.execSQL(statement);
            }
        } catch (Exception e) {
            Log.w(DatabaseHelper.class.getSimpleName(), e.toString());
            // android.database.SQLException is unchecked, which lets onCreate rethrow it without
            // declaring it and lets SQLiteOpenHelper abandon the open.
            throw new SQLException("Resource " + resourceId + " failed", e);
        }
    }

    private void initializeConfiguration(SQLiteDatabase db) {
        // The two signed halves are stored in uuid_msb and uuid_lsb; ServerHelper reads them back
        // as the account credentials.
        UUID uuid = UUID.randomUUID();
        ContentValues configuration = new ContentValues();
        // Starts as 0, meaning the terms are not yet accepted.
        configuration.put("terms_accepted", 0);
        configuration.put("uuid_msb", uuid.getMostSignificantBits());
        configuration.put("uuid_lsb", uuid.getLeastSignificantBits());
        db.insert("t_configuration", null, configuration);
    }
}
