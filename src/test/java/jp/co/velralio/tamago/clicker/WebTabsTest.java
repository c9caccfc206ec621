package jp.co.velralio.tamago.clicker;

import static jp.co.velralio.tamago.clicker.support.TabScreens.assertBrowserOpened;
import static jp.co.velralio.tamago.clicker.support.TabScreens.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.support.TabScreens;
import jp.co.velralio.tamago.clicker.view.HomeActivity;
import jp.co.velralio.tamago.clicker.view.HowToActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Home and How-to tabs load their pages from the settings (zclicker_settings): Home lets the user navigate and
 * sends its listed external URL to the browser; How-to keeps its page and sends the links the user taps to the
 * browser. Links reach the tab as the WebView hands them over (shouldOverrideUrlLoading).
 */
@RunWith(RobolectricTestRunner.class)
public class WebTabsTest {

    private static final String OTHER_PAGE = "https://rvs.example/static/faq.html";

    @Test
    public void eachTabLoadsItsPageAndKeepsOrHandsOnLinksAsSet() {
        TabScreens screens = TabScreens.start();

        Activity home = screens.showTab("home");
        assertTrue(home instanceof HomeActivity);
        WebView homeView = webView(home);
        assertEquals("https://rvs.example/static/home.html", shadowOf(homeView).getLastLoadedUrl());
        assertTrue(ClickerRun.find(home, "zclicker_webTabToolbar").isShown());
        WebViewClient homeClient = shadowOf(homeView).getWebViewClient();
        assertFalse(homeClient.shouldOverrideUrlLoading(homeView, OTHER_PAGE));
        assertNull(shadowOf(ClickerRun.app()).getNextStartedActivity());
        assertTrue(homeClient.shouldOverrideUrlLoading(homeView, "https://rvs.example/static/external.html"));
        assertBrowserOpened("https://rvs.example/static/external.html");

        Activity howTo = screens.showTab("howto");
        assertTrue(howTo instanceof HowToActivity);
        WebView howToView = webView(howTo);
        assertEquals("https://rvs.example/static/howto.html", shadowOf(howToView).getLastLoadedUrl());
        assertFalse(ClickerRun.find(howTo, "zclicker_webTabToolbar").isShown());
        WebViewClient howToClient = shadowOf(howToView).getWebViewClient();
        // the start page's own redirects still load; once the user touches the page, links go to the browser
        assertFalse(howToClient.shouldOverrideUrlLoading(howToView, "https://rvs.example/static/howto.html?step=1"));
        ClickerRun.tap(howToView);
        assertTrue(howToClient.shouldOverrideUrlLoading(howToView, OTHER_PAGE));
        assertBrowserOpened(OTHER_PAGE);
    }
}
