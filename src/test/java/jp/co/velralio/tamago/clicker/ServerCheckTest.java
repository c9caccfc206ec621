/*
 * Starts from the launcher with a local server running and permissions granted. While waiting for
 * the main tabs, it watches each step for the splash showing its connecting text. Then it checks
 * that the server's push setting was kept and that the Scan tab opened.
 */
package jp.co.velralio.tamago.clicker;

import static org.junit.Assert.assertTrue;

import android.app.TabActivity;
import android.content.Intent;

import jp.co.velralio.tamago.clicker.controller.rvs.servercheck.RVSCheckManager;
import jp.co.velralio.tamago.clicker.hostapp.activities.LauncherActivity;
import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.view.CameraCaptureActivity;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * At start the splash shows the server check while it asks the server (/v2/public/ping); the server's answer
 * (reachable, push on) is kept and the main tabs open on Scan.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCheckTest {

    @Test
    public void splashChecksTheServerThenOpensTheScanTab() {
        ClickerRun.server();
        // A one-element array, because the lambda cannot assign a local variable; the |= keeps it
        // true once the text has been seen at any step.
        boolean[] checkShown = new boolean[1];
        ClickerRun run = new ClickerRun().grantPermissions().user(ClickerRun::firstStartUser);
        run.start(LauncherActivity.class, new Intent(Intent.ACTION_MAIN), () -> {
            checkShown[0] |= run.isTop(SplashActivity.class)
                    && ClickerRun.texts(run.top().getWindow().getDecorView()).contains("Connecting to the server…");
            return run.isTop(MainTabsActivity.class);
        });

        assertTrue(checkShown[0]);
        assertTrue(RVSCheckManager.sharedInstance().isCpServerPushEnabled(ClickerRun.app()));
        // The Scan tab's screen is CameraCaptureActivity, so this checks the tabs opened on Scan.
        assertTrue(((TabActivity) run.top()).getCurrentActivity() instanceof CameraCaptureActivity);
    }
}
