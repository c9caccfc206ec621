/*
 * Shows a MoreMenuFragment in the container "zclicker_moremenu_layout" and pushes other fragments,
 * such as bookmarks, settings, how-to and home, over it on the back stack. As a
 * WebTabFragmentListener, it routes URL callbacks to whichever BookmarksFragment or
 * SettingsFragment is found in the fragment manager. While BookmarkClicker has a load listener, a
 * back press is handled in two passes. The first pass goes to delayOnBackPressed, which cancels
 * the load when bookmarks or settings is present and re-enters onBackPressed after a short delay.
 * The second pass reaches the default handling. Tab pause and resume hide and show every fragment.
 */
package jp.co.velralio.tamago.clicker.view;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;
import java.util.Locale;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.model.Url;
import jp.co.velralio.tamago.clicker.sdk.ProgressDialogManager;
import jp.co.velralio.tamago.clicker.sdk.UrlType;
import jp.co.velralio.tamago.clicker.view.base.BaseActivity;
import jp.co.velralio.tamago.clicker.view.fragment.BookmarksFragment;
import jp.co.velralio.tamago.clicker.view.fragment.MoreMenuFragment;
import jp.co.velralio.tamago.clicker.view.fragment.SettingsFragment;
import jp.co.velralio.tamago.clicker.view.fragment.WebTabFragment;

/**
 * Class which represents a more actions menu.
 */
public class MoreMenuActivity extends BaseActivity implements WebTabFragment.WebTabFragmentListener {
    /**
     * Intent extra that names the menu entry to open on the next tab button click; it is removed
     * once used.
     */
    public static final String MOREMENU_TABTAG_INTENT_KEY = "moremenu_tabtag";
    public static final String MOREMENU_TABLE_ROWS_INTENT_KEY = "moremenu_entries";
    private static final String MOREMENU_CONTAINER_LAYOUT = "zclicker_moremenu_layout";
    private static final String MOREMENU_ACTIVITY_LAYOUT_ID = "zclicker_activity_moremenu";
    /**
     * Every fragment opened through openFragment receives this argument set to true.
     */
    public static final String FROM_MOREMENU_INTENT_KEY = "from_moremenu";
    /**
     * Delay in milliseconds before the deferred back press runs, giving the cancelled load time to
     * stop.
     */
    private static final int MORE_MENU_BACK_PRESSED_DELAY = 50;

    /**
     * Assigned only on a fresh creation, so it stays null after recreation from saved state, and
     * tabButtonClicked then skips the entry transition.
     */
    private MoreMenuFragment moreMenuFragment;

    private static final String TAG = "MoreMenuActivity";
    /**
     * True only between the deferred re-entry and the second pass of onBackPressed, which clears
     * it so the next back press is deferred again.
     */
    private boolean delayAdded = false;

    private void delayOnBackPressed() {
        final BookmarksFragment bookmarksFragment = this.getBookmarksFragmentFromManager();
        final SettingsFragment settingsFragment = this.getSettingsFragmentFromManager();
        if (bookmarksFragment != null || settingsFragment != null) {
            BookmarkClicker.onLoadUrlCancelled();

            // A Handler built without arguments posts to the current thread's looper, so the
            // deferred back press runs on the UI thread.
            final Handler handler = new Handler();

            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    delayAdded = true;
                    MoreMenuActivity.this.onBackPressed();
                }
            }, MORE_MENU_BACK_PRESSED_DELAY);
        } else {
            delayAdded = true;
            this.onBackPressed();
        }
    }

    /**
     * Returns the first BookmarksFragment known to the manager, whether or not it is in the
     * container or visible; returns null if there is none.
     */
    private BookmarksFragment getBookmarksFragmentFromManager() {
        FragmentManager fManager = this.getSupportFragmentManager();
        List<Fragment> fragments = fManager.getFragments();

        for (Fragment f : fragments) {
            if (f instanceof BookmarksFragment) {
                return (BookmarksFragment) f;
            }
        }

        return null;
    }

    /**
     * Shows or hides every non-null fragment in a single transaction, so the whole tab changes
     * visibility at once.
     */
    private void toggleFragmentVisibility(final boolean isVisible) {
        FragmentManager fManager = this.getSupportFragmentManager();
        FragmentTransaction ft = fManager.beginTransaction();

        List<Fragment> fList = fManager.getFragments();
        if (fList != null) {
            for (Fragment f : fList) {
                if (f != null) {
                    if (isVisible) {
                        ft.show(f);
                    } else {
                        ft.hide(f);
                    }
                }
            }
        }

        ft.commit();
    }

    @Override
    public Class<?> getCurrentFragmentClass() {
        FragmentManager fManager = this.getSupportFragmentManager();
        // Returns the menu fragment itself until a fragment is pushed, then the pushed one. A
        // fragment must be present in the container.
        Fragment mmf = fManager.findFragmentById(ResourceUtils.getResourceId(this, MOREMENU_CONTAINER_LAYOUT, ResourceType.VIEW));
        return mmf.getClass();
    }

    @Override
    public Url getLoadedUrl() {
        // If both exist, bookmarks take precedence over settings, matching setLoadedUrl.
        BookmarksFragment bookmarksFragment = this.getBookmarksFragmentFromManager();
        if (bookmarksFragment != null) {
            return bookmarksFragment.getLoadedUrl();
        } else {
            SettingsFragment settingsFragment = this.getSettingsFragmentFromManager();

            if (settingsFragment != null) {
                return settingsFragment.getLoadedUrl();
            } else {
                return null;
            }
        }
    }

    /**
     * Gets the SettingsFragment from the FragmentManager of this activity if it exists.
     * 
     * @return SettingsFragment instance if it exists. Null, otherwise.
     */
    public SettingsFragment getSettingsFragmentFromManager() {
        FragmentManager fManager = this.getSupportFragmentManager();
        List<Fragment> fragments = fManager.getFragments();

        for (Fragment f : fragments) {
            if (f instanceof SettingsFragment) {
                return (SettingsFragment) f;
            }
        }

        return null;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A child activity finishing with this result code moves the parent tab host to the camera
        // tab.
        if (resultCode == AppConstants.RESULT_SWITCH_TO_SCAN_TAB) {
            MainTabsActivity mainTabsActivity = (MainTabsActivity) this.getParent();
            mainTabsActivity.switchToTabWithTag("camera");
        }
    }

    @Override
    public void onBackPressed() {
        // Example: with a listener set, the first press finds delayAdded false and defers. The
        // re-entry finds it true, resets it and falls through to super. With no listener, the
        // press goes straight to super.
        if (BookmarkClicker.getOnLoadUrlListener() != null) {
            if (!delayAdded) {
                this.delayOnBackPressed();
                return;
            } else {
                delayAdded = false;
            }
        }

        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateContent(final Bundle savedInstanceState) {
        // The menu is locked to portrait orientation.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setContentView(ResourceUtils.getResourceId(this, MOREMENU_ACTIVITY_LAYOUT_ID, ResourceType.LAYOUT));

        // On restore, the fragment manager re-creates the menu fragment, so it is not added again
        // here.
        if (savedInstanceState != null) {
            return;
        }

        moreMenuFragment = new MoreMenuFragment();
        FragmentManager fManager = this.getSupportFragmentManager();
        FragmentTransaction ft = fManager.beginTransaction();
        ft.add(ResourceUtils.getResourceId(this, MOREMENU_CONTAINER_LAYOUT, ResourceType.VIEW),
                moreMenuFragment);
        ft.commit();
    }

    @Override
    public void onDestroy() {
        // Clears the progress dialog so it does not remain on screen after this activity is
        // destroyed.
        ProgressDialogManager.clearProgressDialogOnly();
        super.onDestroy();
    }

    /**
     * Opens fragmentClass on top of the menu. "howto" and "home" get their arguments from those
     * activities' builders, while other tags start from an empty bundle. The class must have an
     * accessible no-argument constructor. If instantiation fails, nothing is pushed.
     */
    public void openFragment(final String tag, final Class<?> fragmentClass) {
        Bundle args = new Bundle();

        if ("howto".equals(tag)) { //$NON-NLS-1$
            args = HowToActivity.createFragmentData(this);
        } else if ("home".equals(tag)) { //$NON-NLS-1$
            args = HomeActivity.createFragmentData(this);
        }

        args.putBoolean(FROM_MOREMENU_INTENT_KEY, true);

        try {
            Fragment fragment = (Fragment) fragmentClass.newInstance();
            if (args != null) {
                fragment.setArguments(args);
            }
            this.pushFragment(fragment);
        } catch (InstantiationException e) {
            final String msg = String.format(Locale.getDefault(), "Failed to instantiate fragment. Error: %s", //$NON-NLS-1$
                    e.getLocalizedMessage());
        } catch (IllegalAccessException e) {
            final String msg = String.format(Locale.getDefault(), "Failed to instantiate fragment. Error: %s", //$NON-NLS-1$
                    e.getLocalizedMessage());
        }
    }

    @Override
    public void performTransitionToScanTab() {
        MainTabsActivity mainTabsActivity = (MainTabsActivity) this.getParent();
        mainTabsActivity.switchToTabWithTag("camera");
    }

    @Override
    public void pushFragment(final Fragment fragmentToPush) {
        FragmentManager fManager = this.getSupportFragmentManager();
        FragmentTransaction ft = fManager.beginTransaction();
        ft.replace(ResourceUtils.getResourceId(this, MOREMENU_CONTAINER_LAYOUT, ResourceType.VIEW), fragmentToPush);
        ft.addToBackStack(null);
        // commit throws IllegalStateException once the activity's state has been saved; in that
        // case the push is dropped instead of crashing.
        try {
            ft.commit();
        } catch (IllegalStateException e) {
            // Do nothing
        }
    }

    @Override
    public void setLoadedUrl(final Url loadedUrl) {
        BookmarksFragment bookmarksFragment = this.getBookmarksFragmentFromManager();
        if (bookmarksFragment != null) {
            bookmarksFragment.setLoadedUrl(loadedUrl);
        } else {
            final SettingsFragment settingsFragment = this.getSettingsFragmentFromManager();

            if (settingsFragment != null) {
                settingsFragment.setLoadedUrl(loadedUrl);
            }
        }
    }

    @Override
    public void setUrl(final UrlType urlType, final String url) {
        // External links go to bookmarks and settings URLs go to settings; any other type is
        // ignored.
        if (urlType == UrlType.EXTERNAL_LINK) {
            final BookmarksFragment bookmarksFragment = this.getBookmarksFragmentFromManager();
            if (bookmarksFragment != null) {
                bookmarksFragment.setUrl(url);
            }
        } else if (urlType == UrlType.SETTINGS_URL) {
            final SettingsFragment settingsFragment = this.getSettingsFragmentFromManager();
            if (settingsFragment != null) {
                settingsFragment.setUrl(url);
            }
        }
    }

    public void startBookmarkDownloadTask() {
        final BookmarksFragment bookmarksFragment = this.getBookmarksFragmentFromManager();
        if (bookmarksFragment != null) {
            bookmarksFragment.startDownloadTask();
        }
    }

    @Override
    public void tabButtonClicked() {
        Intent intent = this.getIntent();

        // Pops the top pushed fragment synchronously, so any requested entry transition starts
        // from the menu underneath.
        getSupportFragmentManager().popBackStackImmediate();

        if (intent != null && intent.getExtras() != null &&
                intent.getExtras().containsKey(MoreMenuActivity.MOREMENU_TABTAG_INTENT_KEY) && moreMenuFragment != null) {
            moreMenuFragment.transitionToMoreMenuEntry(intent.getExtras().getString(MoreMenuActivity.MOREMENU_TABTAG_INTENT_KEY));
            // Removing the extra means the entry is opened once, not on every later tab tap.
            intent.removeExtra(MoreMenuActivity.MOREMENU_TABTAG_INTENT_KEY);
        }
    }

    @Override
    public void tabDidResume() {
        // Shows again the fragments that tabWillPause hid.
        this.toggleFragmentVisibility(true);
    }

    @Override
    public void tabWillPause() {
        // Hides every fragment while the tab is in the background.
        this.toggleFragmentVisibility(false);
    }
}
