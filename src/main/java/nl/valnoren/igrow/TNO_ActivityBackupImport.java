/*
 * Screen with no layout of its own that passes itself and its launching intent to
 * BackupImportHelper.importBackup.
 */
package nl.valnoren.igrow;

import android.app.Activity;
import android.os.Bundle;

import nl.valnoren.igrow.helpers.BackupImportHelper;

public class TNO_ActivityBackupImport extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BackupImportHelper.importBackup(this, getIntent());
    }
}
