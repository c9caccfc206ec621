package jp.co.velralio.tamago.clicker;

import static jp.co.velralio.tamago.clicker.support.TabScreens.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.widget.CheckBox;

import jp.co.velralio.tamago.clicker.controller.util.settings.SharedPreferencesUtils;
import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.support.TabScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The switches of the Settings screen show and store the user's choices; the web cookie choice decides, from the
 * next start on, whether web pages keep their cookies (the location switch shows only below Android 6, where no
 * location permission is asked).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsSwitchesTest {

    private static final String SITE = "https://rvs.example/static/home.html";

    @Test
    public void switchesAreStoredAndCookiesAreKeptFromTheNextStartWhenOn() {
        CookieManager.getInstance().setCookie(SITE, "visit=1");
        TabScreens screens = TabScreens.start();
        assertNull(CookieManager.getInstance().getCookie(SITE));
        Activity settings = screens.showMoreEntry("Settings");
        SharedPreferences prefs = SharedPreferencesUtils.getSharedPref(ClickerRun.app());

        assertFalse(ClickerRun.find(settings, "zclicker_tableRowGpsSettings").isShown());
        assertSwitch(settings, "zclicker_checkBoxAutoOpenLinks", true);
        assertFalse(prefs.getBoolean("pref_key_item_links", true));
        assertSwitch(settings, "zclicker_checkBoxQRDetection", false);
        assertTrue(prefs.getBoolean("pref_key_qr_detection_enabled", false));
        assertSwitch(settings, "zclicker_checkBoxWebCookie", false);
        assertTrue(prefs.getBoolean("pref_key_web_cookie_enabled", false));

        CookieManager.getInstance().setCookie(SITE, "visit=2");
        screens.tabs.finish();
        screens.run.follow(screens.tabs::isDestroyed);
        TabScreens.start().showTab("home");
        assertEquals("visit=2", CookieManager.getInstance().getCookie(SITE));
    }

    /** Checks the switch shows the given state, then taps it and checks it shows the other. */
    private static void assertSwitch(Activity settings, String name, boolean shown) {
        CheckBox box = (CheckBox) ClickerRun.find(settings, name);
        assertEquals(name, shown, box.isChecked());
        press(box);
        assertEquals(name, !shown, box.isChecked());
    }
}
