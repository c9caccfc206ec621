/*
 * Starts the app from the launcher as a first-start user and waits until the main tabs are in
 * front, then taps every tab in order and records the class name of the activity each one embeds.
 * On the More tab it taps each menu row, records the newest fragment that row added, and backs out
 * before the next row. Last, it opens the collection from the Scan tab, switches to Home and
 * presses Back. Each tap is followed by ClickerRun.idle so the looper delivers the resulting work
 * before the screen is read.
 */
package jp.co.velralio.tamago.clicker;

import static org.junit.Assert.assertEquals;

import android.app.TabActivity;
import android.content.Intent;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.hostapp.activities.LauncherActivity;
import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.MoreMenuActivity;
import jp.co.velralio.tamago.clicker.view.custom.MoreMenuTableRow;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tapping each tab of the main screen shows its screen, and Back returns to the tab shown before. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    @Test
    public void eachTabShowsItsScreen() {
        // firstStartUser acts on each turn of follow and clicks through onboarding, the privacy
        // policy and the push-tag settings, so the start below can reach the main tabs.
        ClickerRun run = new ClickerRun().grantPermissions().user(ClickerRun::firstStartUser);
        run.start(LauncherActivity.class, new Intent(Intent.ACTION_MAIN), () -> run.isTop(MainTabsActivity.class));
        TabActivity tabs = (TabActivity) run.top();

        List<String> screens = new ArrayList<>();
        // The bound is the tab widget's own count, so adding a tab changes the expected list
        // below.
        for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
            tapTab(tabs, i);
            // getCurrentActivity is the tab's embedded activity, not the TabActivity holding the
            // tabs.
            screens.add(tabs.getCurrentActivity().getClass().getSimpleName());
        }
        assertEquals(List.of("HomeActivity", "HowToActivity", "CameraCaptureActivity", "NotificationListActivity",
                "MoreMenuActivity"), screens);

        // the tabs that did not fit are rows of the More menu
        MoreMenuActivity more = (MoreMenuActivity) tabs.getCurrentActivity();
        ViewGroup table = (ViewGroup) ClickerRun.find(more, "zclicker_moremenu_table");
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            // Only MoreMenuTableRow children are tapped; any other child of the table is skipped.
            if (table.getChildAt(i) instanceof MoreMenuTableRow) {
                ClickerRun.tap(table.getChildAt(i));
                ClickerRun.idle();
                List<Fragment> shown = more.getSupportFragmentManager().getFragments();
                // The last fragment in the manager's list is taken as the one the row just opened.
                rows.add(shown.get(shown.size() - 1).getClass().getSimpleName());
                // Back removes that fragment so the next row is tapped on the plain menu rather
                // than on the opened screen.
                more.onBackPressed();
                ClickerRun.idle();
            }
        }
        assertEquals(List.of("CollectionsContainerFragment", "SettingsFragment"), rows);

        // the scan screen's collection button opens the collection under More, where Back from another tab returns
        tapTab(tabs, 2);
        // Tab index 2 is the Scan screen, CameraCaptureActivity in the list checked above.
        ClickerRun.tap(ClickerRun.find(tabs.getCurrentActivity(), "zclicker_cameracapture_collection_button"));
        ClickerRun.idle();
        tapTab(tabs, 0);
        // Down and then up make one full Back press, dispatched through the tabs activity as the
        // system would.
        tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ClickerRun.idle();
        assertEquals("MoreMenuActivity", tabs.getCurrentActivity().getClass().getSimpleName());
    }

    private static void tapTab(TabActivity tabs, int index) {
        // Taps the image button inside the tab's indicator view, so the tab's own touch handling
        // runs.
        ClickerRun.tap(tabs.getTabWidget().getChildTabViewAt(index).findViewById(ClickerRun.id("zclicker_imageButton")));
        ClickerRun.idle();
    }
}
