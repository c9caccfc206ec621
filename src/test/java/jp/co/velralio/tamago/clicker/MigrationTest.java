/*
 * Checks that a database left by the first version is brought up to version 5 when the app starts.
 * writeFirstVersionDatabase builds that file by running the app's own create script until it fails
 * at the first later step, then adds a user category and sets the version to 1; the stored
 * preference is set to 1 to match. Before the launch, splashFragmentTexts hooks into the splash's
 * fragment manager to record the texts of each fragment view it creates. The launch then runs
 * until the main tabs are on top. The test checks the recorded texts, the kept category and the
 * file's final version.
 */
package jp.co.velralio.tamago.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.controller.db.CategoryHelper;
import jp.co.velralio.tamago.clicker.controller.db.DatabaseHelper;
import jp.co.velralio.tamago.clicker.controller.util.settings.SharedPreferencesUtils;
import jp.co.velralio.tamago.clicker.hostapp.activities.LauncherActivity;
import jp.co.velralio.tamago.clicker.model.Category;
import jp.co.velralio.tamago.clicker.model.db.provider.PageCaptureLocationProvider;
import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A user of the first version comes back with its database: the splash shows the migration screen while the data
 * is brought to the current version, the user's categories are kept and the main tabs open.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    /**
     * The database file name, shared by the writer and the final version check.
     */
    private static final String DB = "ClickerV2.sqlite";

    @Test
    public void oldDatabaseIsMigratedOnTheSplashAndKeepsTheUsersData() {
        writeFirstVersionDatabase("Recipes");
        SharedPreferencesUtils.getSharedPref(ClickerRun.app()).edit().putInt("pref_key_db", 1).commit();
        ClickerRun.returningUser();
        ClickerRun.server();
        // This must run before start, so the hooks are in place when the splash is created.
        List<String> splashScreens = splashFragmentTexts();
        ClickerRun run = new ClickerRun().grantPermissions();
        run.start(LauncherActivity.class, new Intent(Intent.ACTION_MAIN), () -> run.isTop(MainTabsActivity.class));

        // The migration screen must come first, then the connection screen, each exactly once.
        assertEquals(List.of("Updating data…", "Connecting to the server…"), splashScreens);
        assertTrue(DatabaseHelper.isDbOk(ClickerRun.app()));
        List<String> names = new ArrayList<>();
        for (Category category : CategoryHelper.getCategories(ClickerRun.app())) {
            names.add(category.getName());
        }
        assertTrue(names.toString(), names.contains("Recipes"));
        // The file is opened read-only, so the check cannot change the file the app uses.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(ClickerRun.app().getDatabasePath(DB).getPath(), null,
                SQLiteDatabase.OPEN_READONLY)) {
            // Version 5 is the version the migration must end at.
            assertEquals(5, db.getVersion());
        }
    }

    /** The texts of each screen part (fragment) the splash shows from now on, in turn. */
    private static List<String> splashFragmentTexts() {
        // The callbacks fill this list as the splash creates fragment views. It is returned at
        // once and read only after the launch.
        List<String> texts = new ArrayList<>();
        FragmentManager.FragmentLifecycleCallbacks record = new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment fragment, View view, Bundle state) {
                texts.addAll(ClickerRun.texts(view));
            }
        };
        // The hook stays on the application for the rest of the test, and only a SplashActivity
        // gets the fragment callbacks.
        ClickerRun.app().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
                // With false, the callbacks cover this manager's own fragments and not those
                // nested inside them.
                if (activity instanceof SplashActivity) {
                    ((SplashActivity) activity).getSupportFragmentManager().registerFragmentLifecycleCallbacks(record,
                            false);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) { }

            @Override
            public void onActivityResumed(Activity activity) { }

            @Override
            public void onActivityPaused(Activity activity) { }

            @Override
            public void onActivityStopped(Activity activity) { }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle state) { }

            @Override
            public void onActivityDestroyed(Activity activity) { }
        });
        return texts;
    }

    /**
     * Writes the database as the first version left it: the tables of the app's own create script up to its first
     * later step (that step's table made beforehand stops the script there), and one category of the user's.
     */
    private static void writeFirstVersionDatabase(String category) {
        // The helper is initialised so that getInstance below returns it. The file is deleted
        // first, so the script runs on an empty database.
        DatabaseHelper.initializeInstance(ClickerRun.app(), null);
        ClickerRun.app().deleteDatabase(DB);
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(ClickerRun.app().getDatabasePath(DB), null)) {
            // PageCaptureLocation is created ahead of time. When the create script reaches its own
            // CREATE of that table it throws, leaving only the tables that come before it.
            db.execSQL(PageCaptureLocationProvider.CREATE_SCRIPT);
            try {
                DatabaseHelper.getInstance().onCreate(db);
                // This line is reached only if onCreate ran through without an SQLException,
                // meaning the script no longer stops at PageCaptureLocation.
                throw new AssertionError("the create script went past the first version");
            } catch (SQLException stoppedAtVersion2) {
                // The table existed only to stop the script, so it is dropped to match the first
                // version's tables.
                db.execSQL("DROP TABLE PageCaptureLocation");
            }
            ContentValues values = new ContentValues();
            values.put("name", category);
            // The category is written with an ord of 2; the test later finds it by name only.
            values.put("ord", 2);
            db.insertOrThrow("Category", null, values);
            // Version 1 is the starting point from which the app must migrate the file.
            db.setVersion(1);
        }
    }
}
