package jp.co.velralio.tamago.clicker;

import static jp.co.velralio.tamago.clicker.support.TabScreens.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.List;

import jp.co.velralio.tamago.clicker.support.ChangedSettings;
import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.support.CollectionScreens;
import jp.co.velralio.tamago.clicker.view.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * With the forced update on (EnableForceAppUpdate 1) and an update in the store, the splash offers only Update, which
 * opens the store page in the browser on a phone without the store app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChangedSettings.class)
public class ForcedUpdateTest {

    @Test
    public void forcedUpdateOffersNoWayOn() throws Exception {
        ClickerRun run = ForceUpdateTest.startWithStoreUpdate(1, r -> r.isTop(SplashActivity.class)
                && ClickerRun.texts(r.top().getWindow().getDecorView()).contains("Update"));

        assertEquals(List.of("A new version of this app is available. Please update it from the Play Store.",
                "Update"), ClickerRun.texts(run.top().getWindow().getDecorView()));
        long end = System.currentTimeMillis() + 3000;
        run.follow(() -> System.currentTimeMillis() > end);
        assertTrue(run.isTop(SplashActivity.class));

        // on a phone without the store app, Update opens the store page in the browser
        shadowOf(ClickerRun.app()).checkActivities(true);
        CollectionScreens.installBrowser();
        press(ClickerRun.find(run.top(), "zclicker_forceupdate_install_btn"));
        run.follow(() -> !run.handedOn().isEmpty());
        Intent page = run.handedOn().get(0);
        assertEquals("https://play.google.com/store/apps/details?id=jp.co.velralio.tamago.clicker",
                page.getDataString());
        assertNull(page.getPackage());
        assertTrue(run.isTop(SplashActivity.class));
    }
}
