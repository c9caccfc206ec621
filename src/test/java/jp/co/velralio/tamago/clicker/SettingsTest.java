/*
 * Starts the main tabs with a host button already registered, opens Settings from the More tab,
 * and taps each page row. For each row it checks the intent that was started: the target class,
 * the URL and the title extra. It then checks that the host row reaches its listener and that
 * Version Information shows bundled HTML instead of loading a URL.
 */
package jp.co.velralio.tamago.clicker;

import static jp.co.velralio.tamago.clicker.support.TabScreens.nextStarted;
import static jp.co.velralio.tamago.clicker.support.TabScreens.press;
import static jp.co.velralio.tamago.clicker.support.TabScreens.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.support.TabScreens;
import jp.co.velralio.tamago.clicker.view.WebDisplayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Settings screen (the More tab's Settings row): its Help and Information rows open the pages of the settings
 * file in the web viewer with their titles, Version Information shows the bundled page, and a button the host app
 * added shows in its section and answers a tap.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void rowsOpenTheirPagesAndHostButtonsAnswer() {
        List<View> hostTaps = new ArrayList<>();
        // The button is registered before the tabs start and is tied to the help table's view ID,
        // which places it in that section of the Settings screen.
        ClickerSDK.addButtonToSettingsScreen("Host help", ResourceUtils.getResourceId(ClickerRun.app(),
                "zclicker_tableLayoutHelp", ResourceType.VIEW), hostTaps::add);
        TabScreens screens = TabScreens.start();
        Activity settings = screens.showMoreEntry("Settings");

        // Each row is checked by the intent its tap starts, not by following the activity, so one
        // Settings screen serves all five rows.
        assertPage(settings, "zclicker_tableRowFaq", "https://rvs.example/static/faq.html", "FAQ");
        assertPage(settings, "zclicker_tableRowManual", "https://rvs.example/static/manual.html", "User Manual");
        assertPage(settings, "zclicker_tableRowContactSupport", "https://rvs.example/static/contact.html",
                "Contact Support");
        assertPage(settings, "zclicker_tableRowAbout", "https://rvs.example/static/about.html", "About This App");
        assertPage(settings, "zclicker_tableRowLegal", "https://rvs.example/static/legal.html", "Legal Notices");

        // The host row is found by its label inside the help table, which also shows it was put in
        // that section.
        View hostRow = TabScreens.row((ViewGroup) ClickerRun.find(settings, "zclicker_tableLayoutHelp"), "Host help");
        press(hostRow);
        // The listener gets the tapped row itself, so one entry equal to hostRow means exactly one
        // tap reached it.
        assertEquals(List.of(hostRow), hostTaps);

        press(ClickerRun.find(settings, "zclicker_tableRowVersionInfo"));
        screens.run.follow(() -> screens.run.isTop(WebDisplayActivity.class));
        Activity versionInfo = screens.run.top();
        assertTrue(ClickerRun.texts(versionInfo.getWindow().getDecorView()).contains("Version Information"));
        // Version Information is loaded as data rather than from a URL, so the last loaded data is
        // checked instead of the last loaded URL.
        assertTrue(shadowOf(webView(versionInfo)).getLastLoadData().data.contains("<h1>Version Information</h1>"));
    }

    /**
     * Taps the row, takes the next started intent, and checks it targets the web viewer with the
     * given URL as its data and the given title.
     */
    private static void assertPage(Activity settings, String row, String url, String title) {
        press(ClickerRun.find(settings, row));
        Intent page = nextStarted();
        assertEquals(WebDisplayActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(url, page.getDataString());
        assertEquals(title, page.getStringExtra("KEY_CUSTOM_TITLE"));
    }
}
