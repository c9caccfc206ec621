package jp.co.velralio.tamago.clicker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import jp.co.velralio.tamago.clicker.controller.util.appirater.Appirater;
import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.support.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * When the rating prompt comes: only after more captures than the set count; "Remind Me Later" holds it back for the
 * set days; "No, Thanks" ends it for this version; a new version of the app counts again from nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class RatingPromptRulesTest {

    private final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
    private final Appirater rater = Appirater.sharedInstance();

    @Test
    public void promptFollowsTheCountsAndTheUsersAnswers() throws InterruptedException {
        rater.appLaunched(screen, false);
        rater.setSignificantEventsUntilPrompt(screen, 2);
        assertFalse(promptsAfterACapture());
        assertFalse(promptsAfterACapture());
        assertTrue(promptsAfterACapture());

        answer(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(promptsAfterACapture());
        rater.setDaysBeforeReminding(screen, 0f);
        Thread.sleep(5);
        assertTrue(promptsAfterACapture());

        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(promptsAfterACapture());

        shadowOf(screen.getPackageManager()).getInternalMutablePackageInfo(screen.getPackageName()).versionName = "9.0";
        rater.appLaunched(screen, false);
        assertFalse(promptsAfterACapture());
        assertFalse(promptsAfterACapture());
        assertTrue(promptsAfterACapture());
    }

    /** Counts a capture as the scan screen does, but lets the prompt show; answers whether it shows. */
    private boolean promptsAfterACapture() {
        rater.userDidSignificantEvent(screen, true);
        ClickerRun.idle();
        return Scanner.shownDialog() != null;
    }

    private static void answer(int button) {
        ((AlertDialog) Scanner.shownDialog()).getButton(button).performClick();
        ClickerRun.idle();
    }
}
