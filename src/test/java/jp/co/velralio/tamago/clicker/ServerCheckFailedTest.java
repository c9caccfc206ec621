package jp.co.velralio.tamago.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.TabActivity;
import android.content.Intent;

import jp.co.velralio.tamago.clicker.controller.rvs.servercheck.RVSCheckManager;
import jp.co.velralio.tamago.clicker.hostapp.activities.LauncherActivity;
import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A returning user's start with the server out of reach (no stand-in running): the start still goes on, and the
 * main tabs open on Home.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCheckFailedTest {

    @Test
    public void unreachableServerOpensTheHomeTab() {
        ClickerRun.returningUser();
        ClickerRun run = new ClickerRun().grantPermissions();
        run.start(LauncherActivity.class, new Intent(Intent.ACTION_MAIN), () -> run.isTop(MainTabsActivity.class));

        assertEquals("home", ((TabActivity) run.top()).getTabHost().getCurrentTabTag());
        assertFalse(RVSCheckManager.sharedInstance().isCpServerPushEnabled(ClickerRun.app()));
    }
}
