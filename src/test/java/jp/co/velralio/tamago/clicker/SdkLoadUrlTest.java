package jp.co.velralio.tamago.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import jp.co.velralio.tamago.clicker.sdk.ClickerWebView;
import jp.co.velralio.tamago.clicker.sdk.UrlType;
import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.support.TabScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A host app that loads the Home tab's pages itself: it is told the URL to load (onLoadUrl), answers with the URL
 * (setUrl), drives the progress indicator and shows its own error message; leaving the app tells it the load was
 * cancelled and that the app paused, coming back that it resumed.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkLoadUrlTest {

    private final List<String> told = new ArrayList<>();

    @Test
    public void hostLoadsTheHomePageAndIsToldOfCancelPauseAndResume() {
        ClickerSDK.setOnLoadUrlListener(new ClickerSDK.OnLoadUrlListener() {
            @Override
            public void onLoadUrl(UrlType urlType, String urlString) {
                told.add("load " + urlType + " " + urlString);
            }

            @Override
            public boolean onLoadUrlCancelled(UrlType urlType, String urlString) {
                told.add("cancelled " + urlType + " " + urlString);
                return true;
            }
        });
        ClickerSDK.setOnClickerResumeListener(new ClickerSDK.OnClickerResumeListener() {
            @Override
            public void onClickerPaused() {
                told.add("paused");
            }

            @Override
            public void onClickerResume() {
                told.add("resumed");
            }
        });
        TabScreens screens = TabScreens.start();
        // the Home tab is made with the main tabs: its page goes to the host; the first start is no pause
        assertEquals(List.of("load HOME_URL https://rvs.example/static/home.html"), told);
        Activity home = screens.showTab("home");
        ClickerSDK.setProgressIndicatorVisibility(ClickerWebView.HOME_WEBVIEW, true);
        ClickerRun.idle();
        assertTrue(ClickerRun.find(home, "zclicker_layoutLoadingWebTab").isShown());
        ClickerSDK.setUrl(UrlType.HOME_URL, "https://rvs.example/static/home.html?member=1");
        ClickerSDK.setProgressIndicatorVisibility(ClickerWebView.HOME_WEBVIEW, false);
        ClickerRun.idle();
        assertEquals("https://rvs.example/static/home.html?member=1",
                shadowOf(TabScreens.webView(home)).getLastLoadedUrl());
        assertFalse(ClickerRun.find(home, "zclicker_layoutLoadingWebTab").isShown());

        ClickerSDK.showErrorMessageInWebView("Sign-in failed", ClickerWebView.HOME_WEBVIEW);
        ClickerRun.idle();
        assertTrue(ClickerRun.find(home, "zclicker_layoutFailedToLoad").isShown());
        assertEquals("Sign-in failed",
                ((TextView) ClickerRun.find(home, "zclicker_textViewErrorMessage")).getText().toString());

        told.clear();
        screens.run.home();
        screens.run.comeBack();
        assertEquals(List.of("cancelled HOME_URL null", "paused", "resumed"), told);
    }
}
