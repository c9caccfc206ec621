package jp.co.velralio.tamago.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Button;

import java.nio.file.Paths;
import java.util.List;

import jp.co.velralio.tamago.clicker.hostapp.activities.URLSchemeHandlerActivity;
import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.support.FileCamera;
import jp.co.velralio.tamago.clicker.support.Scanner;
import jp.co.velralio.tamago.clicker.view.CameraCaptureActivity;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A host app starts the app for a new user through its URL scheme: after the first start (privacy policy read and
 * accepted) the Scan tab shows, scans go to the given server and database, and the return button hands back to the
 * caller.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UrlSchemeTest {

    @Test
    public void deepLinkOpensTheScanTabAgainstItsServerWithAReturnButton() {
        ClickerRun.server();
        installCaller("hostapp://back");
        FileCamera.install();
        ClickerRun run = new ClickerRun().grantPermissions().user(ClickerRun::firstStartUser);
        run.start(URLSchemeHandlerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(
                "tamagoclicker://rvs.example/clickerexpired/custom?caller=hostapp%3A%2F%2Fback&screen=scan"
                        + "&backButtonTitle=To%20host")), () -> run.isTop(MainTabsActivity.class));

        MainTabsActivity tabs = (MainTabsActivity) run.top();
        assertTrue(tabs.getCurrentActivity() instanceof CameraCaptureActivity);
        Button back = (Button) ClickerRun.find(tabs, "zclicker_returnButton");
        assertTrue(back.isShown());
        assertEquals("To host", back.getText().toString());

        Scanner.capture(run, Paths.get("stubs/server/data/clickerexpired/page1.png"),
                () -> Scanner.shownDialog() != null);
        assertEquals("This version of the app can no longer be used. Please update the app.",
                ClickerRun.texts(Scanner.shownDialog().getWindow().getDecorView()).get(1));
        Scanner.shownDialog().findViewById(android.R.id.button2).performClick();

        back.performClick();
        run.follow(() -> !run.handedOn().isEmpty());
        assertEquals("hostapp://back", run.handedOn().get(0).getDataString());
    }

    /** A caller app that opens {@code url}, as the system's package manager would list it. */
    static void installCaller(String url) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.host";
        info.activityInfo.name = "com.example.host.Main";
        shadowOf(ClickerRun.app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }
}
