/*
 * Checks under Robolectric that the manifest's application class is Bitacora, that starting the
 * package's launch intent sets up a MainActivity, and that afterwards every table listed by
 * DbContract exists in the app database.
 */
package com.minelix.bitacora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import com.minelix.bitacora.db.DbContract;
import com.minelix.bitacora.db.DbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationFromManifestStartsTheLauncherAndOpensEveryTable() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Bitacora);

        // The launcher class is read from the manifest's launch intent rather than named in the
        // test, so it checks whichever activity the manifest declares as launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        assertTrue(activity instanceof MainActivity);

        for (DbHelper.Table table : DbContract.getTables()) {
            try (Cursor cursor = Bitacora.dbHelper.getDatabase().rawQuery(
                    "SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
                    new String[]{table.getName()})) {
                // The table name is the failure message; a count of 1 means sqlite_master holds
                // that table.
                assertEquals(table.getName(), 1, cursor.getCount());
            }
        }
    }
}
