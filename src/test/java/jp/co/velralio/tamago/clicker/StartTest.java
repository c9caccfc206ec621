/*
 * Runs a new user's start from the launcher, with permissions granted and firstStartUser answering
 * each first-start screen, until the main tabs are on top. It then checks the started flag, the
 * tab count, and that the Scan tab is current.
 */
package jp.co.velralio.tamago.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.TabActivity;
import android.content.Intent;

import jp.co.velralio.tamago.clicker.hostapp.activities.LauncherActivity;
import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.view.CameraCaptureActivity;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A new user's first start: launcher, splash, onboarding and push-tag settings, then the main tabs on Scan. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherLeadsThroughTheFirstStartToTheMainTabs() {
        // firstStartUser is passed as the handler for each screen the start shows, so onboarding
        // and the push-tag settings are answered without manual steps.
        ClickerRun run = new ClickerRun().grantPermissions().user(ClickerRun::firstStartUser);
        run.start(LauncherActivity.class, new Intent(Intent.ACTION_MAIN), () -> run.isTop(MainTabsActivity.class));

        TabActivity tabs = (TabActivity) run.top();
        assertTrue(BookmarkClicker.getIsClickerStarted());
        // Five tabs are expected in the tab widget, and the current tab's screen must be the
        // camera capture used by Scan.
        assertEquals(5, tabs.getTabWidget().getTabCount());
        assertTrue(tabs.getCurrentActivity() instanceof CameraCaptureActivity);
        assertTrue(ClickerRun.texts(tabs.getWindow().getDecorView()).contains("Scan"));
    }
}
