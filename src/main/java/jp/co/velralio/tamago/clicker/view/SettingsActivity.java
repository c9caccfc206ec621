/*
 * Acts as the container for the settings tab. It creates the settings fragment on first launch and
 * restores the reference from the saved-state bundle after recreation. Nested screens are swapped
 * into the same container with back-stack entries, and a tab tap pops one entry. URL reads and
 * writes and unsent push-tag requests go to the fragment, guarded against null. A scan-tab result
 * is forwarded to the enclosing tab host.
 */
package jp.co.velralio.tamago.clicker.view;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.model.Url;
import jp.co.velralio.tamago.clicker.sdk.UrlType;
import jp.co.velralio.tamago.clicker.view.base.BaseActivity;
import jp.co.velralio.tamago.clicker.view.fragment.SettingsFragment;

/**
 * SettingsActivity is the default activity of the "settings" tab page.
 * This activity is just a container, and the actual processing is delegated to {@link SettingsFragment}
 */
public final class SettingsActivity extends BaseActivity {
    static final String TAG = SettingsActivity.class.getSimpleName();
    @SuppressWarnings("javadoc")
    public interface OnBackPressedListener {
        @SuppressWarnings("javadoc")
        public void onBackPressed();
    }

    /**
     * Null until onCreateContent runs, which is why every forwarding method checks it first.
     */
    SettingsFragment settingsFragment;

    @Override
    public Class<?> getCurrentFragmentClass() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Returns the class of whatever fragment is in the container now. After pushFragment this
        // is the pushed fragment, not settingsFragment.
        return fragmentManager.findFragmentById(ResourceUtils.getResourceId(this,
                "zclicker_mainLayout", ResourceType.VIEW)).getClass();
    }

    @Override
    public Url getLoadedUrl() {
        if (settingsFragment != null) {
            return settingsFragment.getLoadedUrl();
        }
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == AppConstants.RESULT_SWITCH_TO_SCAN_TAB) {
            // Go to "Camera"
            MainTabsActivity mainTabsActivity = (MainTabsActivity) getParent();
            mainTabsActivity.switchToTabWithTag("camera");
        }
    }

    @Override
    public void onBackPressed() {
        // Default handling runs first, then the fragment is notified.
        super.onBackPressed();
        if (settingsFragment != null) {
            settingsFragment.onBackPressed();
        }
    }

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(ResourceUtils.getResourceId(this, "zclicker_activity_settings", ResourceType.LAYOUT));
        // On a fresh start the fragment is added here. On recreation the FragmentManager restores
        // it, and only the reference is fetched, using the key written in onSaveInstanceState.
        if (savedInstanceState == null) {
            settingsFragment = new SettingsFragment();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(ResourceUtils.getResourceId(this,
                    "zclicker_mainLayout", ResourceType.VIEW), settingsFragment);            transaction.commit();
        } else {
            settingsFragment = (SettingsFragment) getSupportFragmentManager()
                    .getFragment(savedInstanceState, "settingsFragment");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This key must match the one read back in onCreateContent.
        getSupportFragmentManager().putFragment(outState, "settingsFragment", settingsFragment);
    }

    /**
     * pushes to back stack
     *
     * @param f fragment
     */
    @Override
    public void pushFragment(Fragment f) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // replace plus addToBackStack(null) lets the back key or tabButtonClicked bring back the
        // previous fragment.
        transaction.replace(ResourceUtils.getResourceId(this,
                "zclicker_mainLayout", ResourceType.VIEW), f);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Request to send unsent PushTag data.
     */
    public void sendUnsentPushTags() {
        if (settingsFragment != null) {
            settingsFragment.sendUnsentPushTags();
        }
    }

    @Override
    public void setLoadedUrl(Url url) {
        if (settingsFragment != null) {
            settingsFragment.setLoadedUrl(url);
        }
    }

    @Override
    public void setUrl(UrlType urlType, String url) {
        if (settingsFragment != null) {
            // Only SETTINGS_URL values are forwarded. Other URL types are dropped.
            if (urlType == UrlType.SETTINGS_URL) {
                settingsFragment.setUrl(url);
            }
        }
    }

    @Override
    public void tabButtonClicked() {
        FragmentManager fm = getSupportFragmentManager();
        // Pops one back-stack entry synchronously. With an empty stack nothing changes.
        fm.popBackStackImmediate();
    }

}
