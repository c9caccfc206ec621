/*
 * Turns on EnableForceAppUpdate through the ChangedSettings shadow and starts the launcher as a
 * first-start user. On every turn of follow it notes whether the splash is showing its
 * forced-update progress bar, then keeps going until the main tabs are in front.
 */
package jp.co.velralio.tamago.clicker;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import jp.co.velralio.tamago.clicker.hostapp.activities.LauncherActivity;
import jp.co.velralio.tamago.clicker.support.ChangedSettings;
import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** With the forced update on and no update in the store (the stand-in's answer), the splash checks, then goes on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChangedSettings.class)
public class UpdateCheckTest {

    @Test
    public void noUpdateInTheStoreGoesOnToTheMainTabs() {
        // Must be set before the app starts, since the changed value is applied only when the
        // settings file is read.
        ChangedSettings.set("EnableForceAppUpdate", 1);
        ClickerRun.server();
        // A one-element array lets the lambda record its result; the |= below keeps true once
        // seen, because the splash is gone by the time follow returns.
        boolean[] checked = new boolean[1];
        ClickerRun run = new ClickerRun().grantPermissions().user(ClickerRun::firstStartUser);
        run.start(LauncherActivity.class, new Intent(Intent.ACTION_MAIN), () -> {
            checked[0] |= run.isTop(SplashActivity.class)
                    && ClickerRun.find(run.top(), "zclicker_forceUpdateProgressBar") != null;
            return run.isTop(MainTabsActivity.class);
        });

        assertTrue(checked[0]);
    }
}
