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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A link under the debug scheme (tamagoclicker-debug) reaches its own handler; a screen the app does not know shows
 * the invalid-values message on the screen in front.
 */
@RunWith(RobolectricTestRunner.class)
public class UrlSchemeInvalidTest {

    @Test
    public void debugSchemeWithAnUnknownScreenShowsTheInvalidValuesMessage() {
        TabScreens screens = TabScreens.start();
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
