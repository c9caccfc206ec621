package jp.co.velralio.tamago.clicker.view;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.onboarding.OnboardingManager;
import jp.co.velralio.tamago.clicker.controller.onboarding.OnboardingPage;
import jp.co.velralio.tamago.clicker.controller.push.PushTagManager;
import jp.co.velralio.tamago.clicker.controller.rvs.RVSLogCaptureManager;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.view.adapter.OnboardingFragmentStatePagerAdapter;
import jp.co.velralio.tamago.clicker.view.base.BaseInitialActivity;
import jp.co.velralio.tamago.clicker.view.fragment.OnboardingFragment;

/**
 * <CODE>OnboardingActivity</CODE> shows the onboarding pages given by {@link SplashActivity}, one
 * {@link OnboardingFragment} per page. The page buttons ask for the camera and location
 * permissions or accept the privacy policy. After the last page the push tag initial settings or
 * the main tabs are shown.
 */
public class OnboardingActivity extends BaseInitialActivity {

    /**
     * TAG to identify the class
     */
    private static final String TAG = OnboardingActivity.class.getSimpleName();

    /**
     * <CODE>ONBOARDING_ACTIVITY_LAYOUT_ID</CODE> is the layout id of OnboardingActivity
     */
    private static final String ONBOARDING_ACTIVITY_LAYOUT_ID = "zclicker_activity_onboarding";

    /**
     * <CODE>ONBOARDING_PAGER_ID</CODE> is the id of the view pager holding the pages
     */
    private static final String ONBOARDING_PAGER_ID = "zclicker_onboarding_pager";

    /**
     * <CODE>DEFAULT_THEME_ID</CODE> is the theme id of OnboardingActivity
     */
    private static final String DEFAULT_THEME_ID = "zclicker_DefaultTheme";

    /**
     * The intent extra holding the list of {@link OnboardingPage}.
     */
    private static final String EXTRA_ONBOARDING_CONTENT = "onboarding_content";

    /**
     * True from onResume until onDestroy. Public and static so code outside this activity can tell
     * whether the screen is showing.
     */
    public static boolean isOnboardingDisplayed = false;

    private ViewPager viewPager;

    /**
     * Receives the broadcasts sent by the buttons of the onboarding pages.
     */
    private final BroadcastReceiver onboardingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (OnboardingManager.ASK_CAMERA_PERMISSION_BROADCAST_MANAGER_ID.equals(action)) {
                requestOnboardingPermissions(new String[]{Manifest.permission.CAMERA},
                        AppConstants.CAMERA_PERMISSION_REQUEST_CODE);
            } else if (OnboardingManager.ASK_LOCATION_PERMISSION_BROADCAST_MANAGER_ID.equals(action)) {
                requestOnboardingPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION},
                        AppConstants.LOCATION_RETRIEVAL_PERMISSION_REQUEST_CODE);
            } else if (OnboardingManager.ASK_RVS_LOGS_PERMISSION_BROADCAST_MANAGER_ID.equals(action)) {
                // The privacy policy was accepted
                OnboardingManager.sharedInstance().setOnboardingAlreadyShown(OnboardingActivity.this,
                        AppConstants.PREF_RVS_LOGS_ONBOARDING_ALREADY_SHOWN);
                showNextPage();
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Back stops the clicker like the other initial screens.
        BookmarkClicker.setIsClickerStarted(false);
        RVSLogCaptureManager.sharedInstance().setLogCapturemode(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(ResourceUtils.getResourceId(this, DEFAULT_THEME_ID, ResourceType.STYLE));

        // Only portrait mode is allowed
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Remove default title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(ResourceUtils.getResourceId(this, ONBOARDING_ACTIVITY_LAYOUT_ID, ResourceType.LAYOUT));

        ArrayList<OnboardingPage> pages = getIntent().getParcelableArrayListExtra(EXTRA_ONBOARDING_CONTENT);

        // The pager restores its current page and fragments itself after a restore.
        viewPager = (ViewPager) findViewById(ResourceUtils.getResourceId(this, ONBOARDING_PAGER_ID, ResourceType.VIEW));
        viewPager.setAdapter(new OnboardingFragmentStatePagerAdapter(getSupportFragmentManager(), pages));

        // Registered for the whole life of the activity, so a button pressed just before a pause
        // is still handled.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(OnboardingManager.ASK_CAMERA_PERMISSION_BROADCAST_MANAGER_ID);
        intentFilter.addAction(OnboardingManager.ASK_LOCATION_PERMISSION_BROADCAST_MANAGER_ID);
        intentFilter.addAction(OnboardingManager.ASK_RVS_LOGS_PERMISSION_BROADCAST_MANAGER_ID);
        LocalBroadcastManager.getInstance(this).registerReceiver(onboardingReceiver, intentFilter);

        // Below Marshmallow the permission pages are not built, so the list can be empty.
        if (viewPager.getAdapter().getCount() == 0) {
            launchNextActivity();
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onboardingReceiver);
        super.onDestroy();
        isOnboardingDisplayed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An interrupted request delivers no results and counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        // The page counts as shown whatever the user answered.
        if (requestCode == AppConstants.CAMERA_PERMISSION_REQUEST_CODE) {
            OnboardingManager.sharedInstance().setOnboardingAlreadyShown(this,
                    AppConstants.PREF_CAMERA_ONBOARDING_ALREADY_SHOWN);
            showNextPage();
        } else if (requestCode == AppConstants.LOCATION_RETRIEVAL_PERMISSION_REQUEST_CODE) {
            OnboardingManager.sharedInstance().setOnboardingAlreadyShown(this,
                    AppConstants.PREF_LOCATION_ONBOARDING_ALREADY_SHOWN);
            OnboardingManager.sharedInstance().setLegacyLocationPermissionPreference(this, granted);
            showNextPage();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isOnboardingDisplayed = true;
    }

    /**
     * Asks for the permissions of an onboarding page.
     *
     * @param permissions the permissions to ask for
     * @param requestCode the request code of the permissions
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestOnboardingPermissions(String[] permissions, int requestCode) {
        // The permission pages are only built on Marshmallow and above.
        if (AppUtils.isDeviceRunningMarshmallowAndAbove()) {
            requestPermissions(permissions, requestCode);
        }
    }

    /**
     * Moves to the page after the current one, or leaves the onboarding after the last page.
     */
    private void showNextPage() {
        int nextPage = viewPager.getCurrentItem() + 1;

        if (viewPager.getAdapter() != null && nextPage < viewPager.getAdapter().getCount()) {
            viewPager.setCurrentItem(nextPage, true);
        } else {
            launchNextActivity();
        }
    }

    /**
     * Shows the push tag initial settings if they are needed, otherwise the main tabs, and closes
     * the onboarding.
     */
    private void launchNextActivity() {
        if (PushTagManager.sharedInstance().shouldShowPushTagInitialSettings(this)) {
            Intent intent = new Intent(this, PushTagInitialSettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            // Skipping the initial settings screen marks it as already set before the main tabs
            // open.
            PushTagManager.setPushTagInitialSettingsAlreadySet(this, true);
            AppUtils.launchMainTabsActivity(this, null, null);
        }
        finish();
    }
}
