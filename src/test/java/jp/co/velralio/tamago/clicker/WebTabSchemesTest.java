/*
 * Shows Home, takes the WebViewClient attached to its WebView, and hands it two app-scheme URLs
 * the way a tapped page link would arrive. A true answer from shouldOverrideUrlLoading means the
 * client handled the URL itself and the WebView does not load it.
 */
package jp.co.velralio.tamago.clicker;

import static jp.co.velralio.tamago.clicker.support.TabScreens.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.support.TabScreens;
import jp.co.velralio.tamago.clicker.view.ARViewerActivity;
import jp.co.velralio.tamago.clicker.view.CameraCaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A web tab's page switches to the Scan tab and opens the AR viewer through the app's own URL schemes. */
@RunWith(RobolectricTestRunner.class)
public class WebTabSchemesTest {

    @Test
    public void pageSchemesSwitchToScanAndOpenTheArViewer() {
        TabScreens screens = TabScreens.start();
        WebView homeView = webView(screens.showTab("home"));
        WebViewClient client = shadowOf(homeView).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(homeView, "clicker-transition-to-scan-screen://"));
        // The tab switch is posted work, so the looper must run before the current tab is read.
        ClickerRun.idle();
        assertTrue(screens.tabs.getCurrentActivity() instanceof CameraCaptureActivity);

        // Home is shown again so that the AR link comes from the tab in front.
        screens.showTab("home");
        assertTrue(client.shouldOverrideUrlLoading(homeView, "clicker-ar://image?url=https://rvs.example/static/frame.png"));
        // The AR viewer is a separate activity the app starts, so follow runs loopers and
        // background work until that viewer is on top.
        screens.run.follow(() -> screens.run.isTop(ARViewerActivity.class));
        // The viewer's intent data is a local file path; a non-empty tempARImage.png shows the
        // image from the url parameter was written before the viewer started.
        File image = new File(screens.run.top().getIntent().getData().getPath());
        assertEquals("tempARImage.png", image.getName());
        assertTrue(image.length() > 0);
    }
}
