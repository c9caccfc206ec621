/*
 * Builds a database file that has only its version set to 1, marks version 1 in the preferences
 * too, and starts the app as a returning user. The splash shows an error dialog. Pressing the
 * dialog's negative button makes the app replace the database, after which the main tabs open. The
 * test then checks that the new database passes isDbOk and holds exactly one category.
 */
package jp.co.velralio.tamago.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import jp.co.velralio.tamago.clicker.controller.db.CategoryHelper;
import jp.co.velralio.tamago.clicker.controller.db.DatabaseHelper;
import jp.co.velralio.tamago.clicker.controller.util.settings.SharedPreferencesUtils;
import jp.co.velralio.tamago.clicker.hostapp.activities.LauncherActivity;
import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.support.Scanner;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An old database that cannot be migrated (its tables are gone): the splash says so, and its OK button starts over
 * with a new database, after which the main tabs open.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationFailedTest {

    @Test
    public void failedMigrationStartsOverWithANewDatabase() {
        // The file gets a version of 1 but no tables, so the migration has nothing to work on.
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                ClickerRun.app().getDatabasePath("ClickerV2.sqlite"), null)) {
            db.setVersion(1);
        }
        // The stored database version is set to 1 as well, matching the file.
        SharedPreferencesUtils.getSharedPref(ClickerRun.app()).edit().putInt("pref_key_db", 1).commit();
        ClickerRun.returningUser();
        ClickerRun.server();
        ClickerRun run = new ClickerRun().grantPermissions();
        // The wait needs both the splash on top and its dialog showing, because the dialog can
        // appear after the splash opens.
        run.start(LauncherActivity.class, new Intent(Intent.ACTION_MAIN),
                () -> run.isTop(SplashActivity.class) && Scanner.shownDialog() != null);

        AlertDialog dialog = (AlertDialog) Scanner.shownDialog();
        assertEquals("The app data could not be updated. Please reinstall the app.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button is the one that starts over. The new database is set up before the
        // main tabs open.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run.follow(() -> run.isTop(MainTabsActivity.class));

        assertTrue(DatabaseHelper.isDbOk(ClickerRun.app()));
        // A freshly created database holds exactly one category.
        assertEquals(1, CategoryHelper.getCategories(ClickerRun.app()).size());
    }
}
