package jp.co.velralio.tamago.clicker;

import android.content.Intent;

import com.google.android.play.core.appupdate.AppUpdateManager;

import java.lang.reflect.Field;

import jp.co.velralio.tamago.clicker.hostapp.activities.LauncherActivity;
import jp.co.velralio.tamago.clicker.support.ChangedSettings;
import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * With the forced update on and the store's update check failing (the stand-in made to fail by this test code
 * alone), the splash goes on to the main tabs instead of waiting for an answer that never comes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChangedSettings.class)
public class UpdateCheckFailedTest {

    @Test
    public void failedUpdateCheckGoesOnToTheMainTabs() throws Exception {
        ChangedSettings.set("EnableForceAppUpdate", 1);
        Field failure = AppUpdateManager.class.getDeclaredField("failure");
        failure.setAccessible(true);
        failure.set(null, new IllegalStateException("no store on the phone"));
        ClickerRun.server();
        ClickerRun run = new ClickerRun().grantPermissions().user(ClickerRun::firstStartUser);
        run.start(LauncherActivity.class, new Intent(Intent.ACTION_MAIN), () -> run.isTop(MainTabsActivity.class));
    }
}
