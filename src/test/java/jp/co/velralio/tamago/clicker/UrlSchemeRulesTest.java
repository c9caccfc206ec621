package jp.co.velralio.tamago.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Map;

import jp.co.velralio.tamago.clicker.controller.urlscheme.UrlSchemeManager;
import jp.co.velralio.tamago.clicker.controller.urlscheme.UrlSchemeParser;
import jp.co.velralio.tamago.clicker.controller.util.settings.SharedPreferencesUtils;
import jp.co.velralio.tamago.clicker.support.ClickerRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules the URL scheme rests on: how a deep link splits into server, screen, caller and return-button title, and
 * when it is taken. None starts the app.
 */
@RunWith(RobolectricTestRunner.class)
public class UrlSchemeRulesTest {

    @Test
    public void linksSplitIntoServerScreenCallerAndTitle() {
        UrlSchemeTest.installCaller("hostapp://back");
        Map<String, String> link = UrlSchemeParser.splitCustomUrl(ClickerRun.app(),
                "tamagoclicker://rvs.example/db1/CUSTOM?Screen=Collection&screen=scan&caller=hostapp%3A%2F%2Fback"
                        + "&backButtonTitle=%20Host%20");
        assertEquals("tamagoclicker://rvs.example/db1", link.get("rvsServerUrl"));
        assertEquals("collection", link.get("screen"));
        assertEquals("hostapp://back", link.get("caller"));
        assertEquals("Host", link.get("backButtonTitle"));
        assertNull(link.get("isInvalidScheme"));

        // a caller no app opens is dropped and marks the link invalid, as an unknown screen does
        Map<String, String> badCaller = UrlSchemeParser.splitCustomUrl(ClickerRun.app(),
                "tamagoclicker://rvs.example/db1/custom?caller=nowhere%3A%2F%2Fx&screen=scan");
        assertEquals("", badCaller.get("caller"));
        assertEquals("camera", badCaller.get("screen"));
        assertEquals("true", badCaller.get("isInvalidScheme"));

        // a caller or title with a broken escape marks the link invalid instead of ending the app
        Map<String, String> badEscape = UrlSchemeParser.splitCustomUrl(ClickerRun.app(),
                "tamagoclicker://rvs.example/db1/custom?screen=scan&caller=hostapp%3A%2&backButtonTitle=100%");
        assertEquals("", badEscape.get("caller"));
        assertEquals("", badEscape.get("backButtonTitle"));
        assertEquals("true", badEscape.get("isInvalidScheme"));

        // without the custom part, the whole link names the server
        assertEquals(Map.of("rvsServerUrl", "tamagoclicker://rvs.example/db2"),
                UrlSchemeParser.splitCustomUrl(ClickerRun.app(), "tamagoclicker://rvs.example/db2"));
    }

    @Test
    public void linkIsIgnoredInsideAHostAppWhileNoScreenOfTheAppShows() {
        SharedPreferencesUtils.getSharedPref(ClickerRun.app()).edit().putBoolean("pref_is_standalone", false).commit();
        assertFalse(UrlSchemeManager.getInstance().applyUrlScheme(ClickerRun.app(),
                "tamagoclicker://rvs.example/db1/custom?screen=scan", false));
        assertEquals("", UrlSchemeManager.getInstance().getScreenName());
    }
}
