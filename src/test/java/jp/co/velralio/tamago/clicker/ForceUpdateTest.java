package jp.co.velralio.tamago.clicker;

import static jp.co.velralio.tamago.clicker.support.TabScreens.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.Predicate;

import jp.co.velralio.tamago.clicker.hostapp.activities.LauncherActivity;
import jp.co.velralio.tamago.clicker.support.ChangedSettings;
import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * With the optional update on (EnableForceAppUpdate 2) and an update in the store, the splash offers it: Update
 * opens the app's store page, Later goes on to the main tabs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChangedSettings.class)
public class ForceUpdateTest {

    @Test
    public void optionalUpdateOpensTheStoreOrGoesOnLater() throws Exception {
        ClickerRun run = startWithStoreUpdate(2,
                r -> r.isTop(SplashActivity.class) && button(r, "install") != null && button(r, "install").isShown());

        assertEquals(List.of("A new version of this app is available. Please update it from the Play Store.",
                "Update", "Later"), ClickerRun.texts(run.top().getWindow().getDecorView()));
        press(button(run, "install"));
        run.follow(() -> !run.handedOn().isEmpty());
        Intent store = run.handedOn().get(0);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=jp.co.velralio.tamago.clicker",
                store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        assertTrue(run.isTop(SplashActivity.class));

        press(button(run, "later"));
        run.follow(() -> run.isTop(MainTabsActivity.class));
    }

    /**
     * A first start with EnableForceAppUpdate set to {@code setting} and the store stand-in answering that an update
     * is available (set by this test code alone), followed until {@code until} holds.
     */
    static ClickerRun startWithStoreUpdate(int setting, Predicate<ClickerRun> until) throws Exception {
        ChangedSettings.set("EnableForceAppUpdate", setting);
        Field answer = AppUpdateManager.class.getDeclaredField("updateAvailability");
        answer.setAccessible(true);
        answer.setInt(null, UpdateAvailability.UPDATE_AVAILABLE);
        ClickerRun.server();
        ClickerRun run = new ClickerRun().grantPermissions().user(ClickerRun::firstStartUser);
        run.start(LauncherActivity.class, new Intent(Intent.ACTION_MAIN), () -> until.test(run));
        return run;
    }

    private static View button(ClickerRun run, String name) {
        return ClickerRun.find(run.top(), "zclicker_forceupdate_" + name + "_btn");
    }
}
