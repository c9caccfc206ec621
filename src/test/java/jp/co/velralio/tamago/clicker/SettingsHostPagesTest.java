package jp.co.velralio.tamago.clicker;

import static jp.co.velralio.tamago.clicker.support.TabScreens.nextStarted;
import static jp.co.velralio.tamago.clicker.support.TabScreens.press;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import jp.co.velralio.tamago.clicker.sdk.UrlType;
import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.support.TabScreens;
import jp.co.velralio.tamago.clicker.view.MoreMenuActivity;
import jp.co.velralio.tamago.clicker.view.WebDisplayActivity;
import jp.co.velralio.tamago.clicker.view.fragment.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A host app that loads the Settings pages itself (an OnLoadUrlListener) is told the page the user chose, and the
 * URL it answers opens in the viewer with that page's title, also when the Settings screen was built again from its
 * saved state in between. (Under Android 9 and later a tab's screen is started afresh when the main screen is
 * rebuilt, so the Settings screen's own saved state is taken and given back through its fragment manager.)
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsHostPagesTest {

    private static final String FAQ = "https://rvs.example/static/faq.html";

    @Test
    public void hostAnswerOpensTheChosenPageAfterTheScreenWasRebuilt() {
        List<String> asked = new ArrayList<>();
        ClickerSDK.setOnLoadUrlListener(new ClickerSDK.OnLoadUrlListener() {
            @Override
            public void onLoadUrl(UrlType urlType, String urlString) {
                asked.add(urlType + " " + urlString);
            }

            @Override
            public boolean onLoadUrlCancelled(UrlType urlType, String urlString) {
                return false;
            }
        });
        TabScreens screens = TabScreens.start();
        MoreMenuActivity more = (MoreMenuActivity) screens.showMoreEntry("Settings");
        press(ClickerRun.find(more, "zclicker_tableRowFaq"));
        assertEquals(List.of("SETTINGS_URL " + FAQ), asked.subList(asked.size() - 1, asked.size()));

        // the screen's state is saved and the Settings screen built again from it, as after a configuration change
        SettingsFragment shown = more.getSettingsFragmentFromManager();
        SettingsFragment rebuilt = new SettingsFragment();
        rebuilt.setArguments(shown.getArguments());
        rebuilt.setInitialSavedState(more.getSupportFragmentManager().saveFragmentInstanceState(shown));
        more.pushFragment(rebuilt);
        ClickerRun.idle();

        ClickerSDK.setUrl(UrlType.SETTINGS_URL, FAQ + "?session=1");
        ClickerRun.idle();
        Intent page = nextStarted();
        assertEquals(WebDisplayActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(FAQ + "?session=1", page.getDataString());
        assertEquals("FAQ", page.getStringExtra("KEY_CUSTOM_TITLE"));
    }
}
