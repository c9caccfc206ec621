package jp.co.velralio.tamago.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;

import java.util.List;

import jp.co.velralio.tamago.clicker.debug.DebugURLSchemeHandlerActivity;
import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.support.Scanner;
import jp.co.velralio.tamago.clicker.support.TabScreens;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.base.BaseActivity;
import jp.co.velralio.tamago.clicker.view.fragment.CollectionsContainerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Links opened while the app runs: one for the collection screen opens it; one under the debug scheme
 * (tamagoclicker-debug) reaches its own handler, and a screen the app does not know shows the invalid-values message.
 */
@RunWith(RobolectricTestRunner.class)
public class UrlSchemeWhileRunningTest {

    @Test
    public void collectionLinkOpensCollectionsAndAnUnknownScreenShowsTheInvalidValuesMessage() {
        TabScreens screens = TabScreens.start();
        screens.run.home();
        Scanner.openUrl(screens.run, "tamagoclicker://rvs.example/clickerdemo/custom?screen=collection");
        MainTabsActivity tabs = (MainTabsActivity) screens.run.top();
        assertEquals(CollectionsContainerFragment.class,
                ((BaseActivity) tabs.getCurrentActivity()).getCurrentFragmentClass());

        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("tamagoclicker-debug://rvs.example/clickerdemo/custom?screen=shop"));
        assertEquals(DebugURLSchemeHandlerActivity.class.getName(),
                ClickerRun.app().getPackageManager().resolveActivity(link, 0).activityInfo.name);

        // the user left the app for the browser, where the link is tapped
        screens.run.home();
        screens.run.start(DebugURLSchemeHandlerActivity.class, link, () -> Scanner.shownDialog() != null);
        assertEquals(List.of("The link that opened this app is not valid.", "OK"),
                ClickerRun.texts(Scanner.shownDialog().getWindow().getDecorView()));

        // once acknowledged, the message does not come back with the next return to the app
        Scanner.shownDialog().findViewById(android.R.id.button2).performClick();
        screens.run.home();
        screens.run.comeBack();
        assertNull(Scanner.shownDialog());
    }
}
