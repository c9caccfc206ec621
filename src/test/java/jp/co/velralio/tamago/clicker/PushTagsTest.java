package jp.co.velralio.tamago.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.TabActivity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.growthpush.model.ClientV4;

import java.util.List;
import java.util.Map;

import jp.co.velralio.tamago.clicker.controller.push.PushTagManager;
import jp.co.velralio.tamago.clicker.hostapp.activities.LauncherActivity;
import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.MoreMenuActivity;
import jp.co.velralio.tamago.clicker.view.PushTagInitialSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Push tags chosen on the first start go to the tag server; while it cannot be reached they are kept and sent when
 * Clicker comes back; the settings screen shows and changes them.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTagsTest {

    @Test
    public void chosenTagsAreSentAndSentAgainAfterAFailure() {
        ClickerRun.server();
        boolean[] chosen = {false};
        ClickerRun run = new ClickerRun().grantPermissions().user(activity -> {
            if (!(activity instanceof PushTagInitialSettingsActivity)) {
                ClickerRun.firstStartUser(activity);
            } else if (!chosen[0]) {
                // the user picks "South" for the region and taps OK while the tag server cannot be reached
                ((Spinner) ClickerRun.find(activity, "zclicker_spinner_pushtag0")).setSelection(3);
                ClickerRun.idle();
                ClickerRun.server().stop();
                chosen[0] = true;
                ClickerRun.find(activity, "zclicker_pushtaginitialsettings_okbutton").performClick();
            }
        });
        run.start(LauncherActivity.class, new Intent(Intent.ACTION_MAIN), () -> run.isTop(MainTabsActivity.class));
        String client = ClientV4.load().getId();
        assertTrue(PushTagManager.unsentPushTagsExists(ClickerRun.app(), false));

        // the tag server is back: the kept tag goes out when Clicker comes to the front again
        assertEquals(Map.of(), ClickerRun.server().tags(client));
        run.home();
        run.comeBack();
        run.follow(() -> "south".equals(ClickerRun.server().tags(client).get("region")));
        run.follow(() -> !PushTagManager.unsentPushTagsExists(ClickerRun.app(), false));

        // the settings screen shows the tag and sends a new choice
        TabActivity tabs = (TabActivity) run.top();
        ClickerRun.tap(tabs.getTabWidget().getChildTabViewAt(4).findViewById(ClickerRun.id("zclicker_imageButton")));
        ClickerRun.idle();
        MoreMenuActivity more = (MoreMenuActivity) tabs.getCurrentActivity();
        ViewGroup table = (ViewGroup) ClickerRun.find(more, "zclicker_moremenu_table");
        ClickerRun.tap(table.getChildAt(table.getChildCount() - 1));
        ClickerRun.idle();
        Spinner region = (Spinner) ClickerRun.find(more, "zclicker_spinnerPushTag0");
        assertEquals(List.of("Region", "South"), ClickerRun.texts(region));
        region.performClick();
        region.setSelection(1);
        run.follow(() -> "north".equals(ClickerRun.server().tags(client).get("region")));
        assertFalse(PushTagManager.unsentPushTagsExists(ClickerRun.app(), false));
    }
}
