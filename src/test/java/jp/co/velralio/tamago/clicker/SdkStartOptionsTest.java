package jp.co.velralio.tamago.clicker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.controller.db.CategoryHelper;
import jp.co.velralio.tamago.clicker.model.Category;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A host app that starts the app itself: without the location dialogs (the first start asks for no location), and
 * with the app's data cleared at its next start (setShouldCleanup), not at once.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkStartOptionsTest {

    @Test
    public void hostTurnsOffLocationDialogsAndHasTheDataClearedAtTheNextStart() {
        ClickerRun.server();
        List<String> seen = new ArrayList<>();
        // the camera is allowed already; location is not
        shadowOf(ClickerRun.app()).grantPermissions(Manifest.permission.CAMERA);
        ClickerRun run = new ClickerRun().user(activity -> {
            seen.addAll(ClickerRun.texts(activity.getWindow().getDecorView()));
            ClickerRun.firstStartUser(activity);
        });
        Activity host = run.start(Activity.class, new Intent(Intent.ACTION_MAIN), () -> true);
        ClickerSDK.setDisplaysLocationPermissionDialog(host, false);
        ClickerSDK.startClicker(host, false);
        run.follow(() -> run.isTop(MainTabsActivity.class));
        assertTrue(seen.contains("Accept"));
        assertFalse(seen.contains("Allow Location Access"));

        CategoryHelper.saveCategory(host, "Trips");
        ClickerSDK.setShouldCleanup(true);
        ClickerRun.idle();
        assertTrue(names().contains("Trips"));

        run.clearTop();
        ClickerSDK.closeClicker();
        run.follow(() -> run.top() == host);
        ClickerSDK.startClicker(host, false);
        run.follow(() -> run.isTop(MainTabsActivity.class) && !names().contains("Trips"));
    }

    /** The names of the user's collections (an empty table reads as null). */
    private static List<String> names() {
        List<String> names = new ArrayList<>();
        List<Category> categories = CategoryHelper.getCategories(ClickerRun.app());
        for (Category category : categories == null ? List.<Category>of() : categories) {
            names.add(category.getName());
        }
        return names;
    }
}
