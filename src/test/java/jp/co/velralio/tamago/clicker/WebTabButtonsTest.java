/*
 * Shows Home through TabScreens, presses its open-in-browser button and confirms the dialog, then
 * toggles full screen on and off, and finally loads another page and shows Home again. Each step
 * checks a visible effect: the browser intent, the tab widget's visibility and the last loaded
 * URL.
 */
package jp.co.velralio.tamago.clicker;

import static jp.co.velralio.tamago.clicker.support.TabScreens.assertBrowserOpened;
import static jp.co.velralio.tamago.clicker.support.TabScreens.press;
import static jp.co.velralio.tamago.clicker.support.TabScreens.webView;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;

import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.support.TabScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The Home tab's buttons (enabled in the settings): open in browser, full screen; tapping the tab again reloads. */
@RunWith(RobolectricTestRunner.class)
public class WebTabButtonsTest {

    /**
     * The Home page URL from the settings; it is expected both as the browser's target and as the
     * page reloaded when the tab is shown again.
     */
    private static final String HOME_URL = "https://rvs.example/static/home.html";

    @Test
    public void homeOpensInBrowserGoesFullScreenAndReloadsOnRetap() {
        TabScreens screens = TabScreens.start();
        Activity home = screens.showTab("home");
        WebView homeView = webView(home);

        press(ClickerRun.find(home, "zclicker_imageButtonOpenInIconWebTab"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ClickerRun.idle();
        assertBrowserOpened(HOME_URL);

        press(ClickerRun.find(home, "zclicker_imageButtonFullscreen"));
        // Full screen hides the whole tab widget (GONE, so it takes no space), and unfullscreen
        // makes it VISIBLE again.
        assertEquals(View.GONE, screens.tabs.getTabWidget().getVisibility());
        press(ClickerRun.find(home, "zclicker_imageButtonUnfullscreen"));
        assertEquals(View.VISIBLE, screens.tabs.getTabWidget().getVisibility());

        // Navigating away first gives the reload check its meaning: the last loaded URL is
        // HOME_URL again only if showing Home reloaded it.
        homeView.loadUrl("https://rvs.example/static/faq.html");
        screens.showTab("home");
        assertEquals(HOME_URL, shadowOf(homeView).getLastLoadedUrl());
    }
}
