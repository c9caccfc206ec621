package jp.co.velralio.tamago.clicker;

import android.content.Intent;
import android.net.Uri;

import jp.co.velralio.tamago.clicker.hostapp.activities.LauncherActivity;
import jp.co.velralio.tamago.clicker.hostapp.activities.URLSchemeHandlerActivity;
import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric as its host would, from the launcher (or, with -Durl=tamagoclicker://..., through
 * the URL scheme handler) to the main tabs, then prints the screen's texts and saves its screenshot.
 * Run: mvn -B test -Dtest=StartClicker [-Durl=...]; not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartClicker {

    @Test
    public void start() throws Exception {
        ClickerRun.server();
        ClickerRun run = new ClickerRun().grantPermissions().user(ClickerRun::firstStartUser);
        String url = System.getProperty("url", "");
        if (url.isEmpty()) {
            run.start(LauncherActivity.class, new Intent(Intent.ACTION_MAIN), () -> run.isTop(MainTabsActivity.class));
        } else {
            run.start(URLSchemeHandlerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                    () -> run.isTop(MainTabsActivity.class));
        }
        ClickerRun.idle();
        System.out.println("Screen: " + run.top().getClass().getSimpleName());
        for (String text : ClickerRun.texts(run.top().getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        String png = System.getProperty("screenshot", "target/start-screen.png");
        ClickerRun.screenshot(run.top(), png);
        System.out.println("Screenshot: " + png);
        ClickerRun.server().stop();
    }
}
