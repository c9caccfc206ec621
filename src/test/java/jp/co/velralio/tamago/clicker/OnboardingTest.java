package jp.co.velralio.tamago.clicker;

import static jp.co.velralio.tamago.clicker.support.TabScreens.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;

import java.util.Arrays;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import jp.co.velralio.tamago.clicker.controller.util.settings.SharedPreferencesUtils;
import jp.co.velralio.tamago.clicker.hostapp.activities.LauncherActivity;
import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.view.CameraCaptureActivity;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.OnboardingActivity;
import jp.co.velralio.tamago.clicker.view.WebDisplayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * A first start without permissions: the onboarding pages (intro, privacy policy, camera, location) ask for each
 * permission, Accept is enabled only once the privacy policy was read to its end, and after the last page the main
 * tabs come; the camera is allowed and the location denied, which the app keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Test
    public void pagesAskForPermissionsAndAcceptTheReadPolicyThenLeadToTheMainTabs() {
        ClickerRun.server();
        ClickerRun run = new ClickerRun();
        run.start(LauncherActivity.class, new Intent(Intent.ACTION_MAIN), () -> run.isTop(OnboardingActivity.class));
        OnboardingActivity onboarding = (OnboardingActivity) run.top();
        ViewPager pager = (ViewPager) ClickerRun.find(onboarding, "zclicker_onboarding_pager");
        assertEquals(4, pager.getAdapter().getCount());

        pager.setCurrentItem(1); // the user swipes past the intro
        ClickerRun.idle();
        View accept = page(pager).findViewById(ClickerRun.id("zclicker_onboarding_btn"));
        assertFalse(accept.isEnabled());
        press(page(pager).findViewById(ClickerRun.id("zclicker_onboarding_url_text")));
        run.follow(() -> run.isTop(WebDisplayActivity.class));
        assertEquals("https://rvs.example/static/privacy.html", run.top().getIntent().getDataString());
        run.user(ClickerRun::firstStartUser); // reads the policy to its end and goes back
        run.follow(() -> run.isTop(OnboardingActivity.class));
        assertTrue(accept.isEnabled());
        press(accept);

        assertEquals(2, pager.getCurrentItem());
        answer(onboarding, new String[] {Manifest.permission.CAMERA}, PackageManager.PERMISSION_GRANTED);
        assertEquals(3, pager.getCurrentItem());
        answer(onboarding, new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, PackageManager.PERMISSION_DENIED);

        run.follow(() -> run.isTop(MainTabsActivity.class));
        assertTrue(((TabActivity) run.top()).getCurrentActivity() instanceof CameraCaptureActivity);
        SharedPreferences prefs = SharedPreferencesUtils.getSharedPref(ClickerRun.app());
        assertTrue(prefs.getBoolean("pref_rvs_logs_onboarding_already_shown", false));
        assertTrue(prefs.getBoolean("pref_camera_onboarding_already_shown", false));
        assertTrue(prefs.getBoolean("pref_location_onboarding_already_shown", false));
        assertFalse(prefs.getBoolean("pref_key_gps", true));
    }

    /** The view of the page the pager shows. */
    private static View page(ViewPager pager) {
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    /** Taps the page's button, checks what the app asks for, and answers as the system's permission dialog would. */
    private static void answer(OnboardingActivity onboarding, String[] permissions, int result) {
        press(page((ViewPager) ClickerRun.find(onboarding, "zclicker_onboarding_pager"))
                .findViewById(ClickerRun.id("zclicker_onboarding_btn")));
        ShadowActivity.PermissionsRequest request = shadowOf(onboarding).getLastRequestedPermission();
        assertArrayEquals(permissions, request.requestedPermissions);
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(ClickerRun.app()).grantPermissions(permissions);
        }
        int[] results = new int[permissions.length];
        Arrays.fill(results, result);
        onboarding.onRequestPermissionsResult(request.requestCode, permissions, results);
        ClickerRun.idle();
    }
}
