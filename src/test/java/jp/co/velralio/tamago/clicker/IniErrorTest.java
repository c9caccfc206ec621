/*
 * Checks that when the INI parser reads assets without the configuration file, launching the
 * host's launcher activity shows a configuration error dialog instead of starting anything. The
 * INI is read before the launcher is built, so the launcher runs against the parser state from
 * that failed read. Afterwards the clicker's started flag must be false and no activity may have
 * been started.
 */
package jp.co.velralio.tamago.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.widget.TextView;

import jp.co.velralio.tamago.clicker.hostapp.activities.LauncherActivity;
import jp.co.velralio.tamago.clicker.sdk.HostApplicationDialogManager;
import jp.co.velralio.tamago.clicker.sdk.ini.INIParser;
import jp.co.velralio.tamago.clicker.support.ClickerRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Without a valid INI, starting Clicker shows the INI error and starts nothing. */
@RunWith(RobolectricTestRunner.class)
public class IniErrorTest {

    @Test
    public void missingIniShowsItsErrorInsteadOfStarting() {
        // the app's assets as a host without the INI would have them
        INIParser.getInstance().readINIFile(new ContextWrapper(ClickerRun.app()) {
            @Override
            public AssetManager getAssets() {
                // Returning the system resources' assets hands the parser an asset set without the
                // app's own files, so its read finds no INI.
                return Resources.getSystem().getAssets();
            }
        });

        // setup() takes the launcher through create, start and resume. The idle call then comes
        // before anything reads the dialog, so the work the launch queued has its turn first.
        Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        ClickerRun.idle();

        // The dialog is taken from the dialog manager. Its title is read through Robolectric's
        // shadow, and its message from the platform's standard message view.
        AlertDialog dialog = HostApplicationDialogManager.getAlertDialog();
        assertEquals("Configuration Error", shadowOf(dialog).getTitle().toString());
        assertEquals("The configuration file is missing.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Both checks are needed to prove nothing started: the clicker's flag, and the application
        // having launched no next activity.
        assertFalse(BookmarkClicker.getIsClickerStarted());
        assertNull(shadowOf(ClickerRun.app()).getNextStartedActivity());
    }
}
