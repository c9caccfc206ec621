/*
 * Opens the app's web screen from a bare host activity through the SDK, first with a string that
 * is not a URL and then with a real one. It checks the order of the listener calls, the URL the
 * web view loaded and the title bar text.
 */
package jp.co.velralio.tamago.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.support.TabScreens;
import jp.co.velralio.tamago.clicker.view.WebDisplayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A host app opens a page in the app's web screen (openClickerWebView) with the device's UUID (getUUID) put into
 * its URL, and gets told whether it opened.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkWebViewTest {

    @Test
    public void hostOpensAPageWithTheDeviceUuidAndItsTitle() {
        ClickerRun.server();
        ClickerRun run = new ClickerRun();
        Activity host = run.start(Activity.class, new Intent(Intent.ACTION_MAIN), () -> true);
        List<String> told = new ArrayList<>();
        // The listener records each outcome, so told shows both calls' results in the order they
        // were made.
        ClickerSDK.ClickerWebViewOpenListener listener = new ClickerSDK.ClickerWebViewOpenListener() {
            @Override
            public void onOpenFailed() {
                told.add("failed");
            }

            @Override
            public void onOpenSuccessful() {
                told.add("opened");
            }
        };

        // "no page" is not a URL, so this call is expected to report failure and open nothing.
        ClickerSDK.openClickerWebView(host, "no page", "Info", false, listener);
        // The [uiid] marker in the URL is replaced by the device UUID, and the ^ in the title
        // becomes a line break, as the asserts below check.
        ClickerSDK.openClickerWebView(host, "https://rvs.example/static/info.html?id=[uiid]", "Info^Page", false,
                listener);
        run.follow(() -> run.isTop(WebDisplayActivity.class));
        assertEquals(List.of("failed", "opened"), told);

        UUID uuid = ClickerSDK.getUUID();
        Activity web = run.top();
        assertEquals("https://rvs.example/static/info.html?id=" + uuid,
                shadowOf(TabScreens.webView(web)).getLastLoadedUrl());
        assertTrue(ClickerRun.texts(ClickerRun.find(web, "zclicker_webTitleBarLayout")).contains("Info\nPage"));

        // The return button closes the web screen, and the test waits until the host activity is
        // on top again.
        ClickerRun.find(web, "zclicker_returnButton").performClick();
        run.follow(() -> run.top() == host);
    }
}
