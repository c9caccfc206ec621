/*
 * Two captures of the same page show no prompt while scanning; the app is then closed with Back
 * and launched again, and the rating dialog appears on that new start. The dialog's titles and
 * buttons are checked, and Rate is expected to hand a store link on while the main tabs stay on
 * top. HostWithRatingPrompt changes the two settings inside its own onCreate, so they hold for the
 * whole run.
 */
package jp.co.velralio.tamago.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import java.nio.file.Path;
import java.nio.file.Paths;

import jp.co.velralio.tamago.clicker.hostapp.ClickerHostApplication;
import jp.co.velralio.tamago.clicker.hostapp.activities.LauncherActivity;
import jp.co.velralio.tamago.clicker.support.ChangedSettings;
import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.support.Scanner;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * With the rating prompt on (AppiraterEnabled, AppiraterCaptureCount 1) it comes at the start after more captures
 * than that count, and Rate opens the app's store page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ChangedSettings.class, application = RatingPromptTest.HostWithRatingPrompt.class)
public class RatingPromptTest {

    /**
     * The picture fed to the camera for both captures.
     */
    private static final Path PAGE1 = Paths.get("stubs/server/data/clickerdemo/page1.png");

    /** The host app packaged with the rating prompt on. */
    public static class HostWithRatingPrompt extends ClickerHostApplication {
        @Override
        public void onCreate() {
            // Both settings are set before super.onCreate(), so they are already in place when the
            // host application's own start-up runs.
            ChangedSettings.set("AppiraterEnabled", true);
            // With a count of 1 the prompt needs more than one capture: after the first scan the
            // count is 1, not more than 1; after the second it is 2, which is enough, but the
            // dialog waits for the next start.
            ChangedSettings.set("AppiraterCaptureCount", 1);
            super.onCreate();
        }
    }

    @Test
    public void promptComesAtTheStartAfterTheCapturesAndRateOpensTheStore() {
        ClickerRun.server();
        ClickerRun run = new ClickerRun();
        Scanner.scan(run, PAGE1);
        // No dialog right after a capture: the prompt is not shown on the scan screen itself.
        assertNull(Scanner.shownDialog());
        Scanner.scan(run, PAGE1);
        assertNull(Scanner.shownDialog());

        // getParent() gives the tab host, so the Back key goes to the main tabs and not to the
        // scan tab's child activity.
        MainTabsActivity tabs = (MainTabsActivity) Scanner.scanTab(run).getParent();
        // Both the down and the up event are sent, as a real key press would produce.
        tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Waits until no activity is left, so the following start is a fresh launch that can show
        // the prompt.
        run.follow(() -> run.top() == null);
        run.start(LauncherActivity.class, new Intent(Intent.ACTION_MAIN), () -> run.isTop(MainTabsActivity.class));

        // The cast gives access to the buttons by their DialogInterface constants.
        AlertDialog prompt = (AlertDialog) Scanner.shownDialog();
        assertEquals("Rate Clicker", shadowOf(prompt).getTitle().toString());
        assertEquals("No, Thanks", prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Remind Me Later", prompt.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // BUTTON_POSITIVE is Rate; the wait ends once the app has handed an intent on.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.follow(() -> !run.handedOn().isEmpty());
        assertEquals("market://details?id=jp.co.velralio.tamago.clicker", run.handedOn().get(0).getDataString());
        // The store link goes out while the app's own screen stays on top of the run.
        assertTrue(run.isTop(MainTabsActivity.class));
    }
}
