/*
 * An activity that hosts a single WebTabFragment in its main container, created with arguments
 * that flag it as the home web tab. Most listener and tab methods look up that fragment by id, do
 * nothing if it is absent, and filter by UrlType or ClickerWebView so that only home-related URLs,
 * errors and progress reach it. pushFragment replaces the web tab with other content on the back
 * stack. tabButtonClicked cancels a pending load through BookmarkClicker and then asks the
 * fragment to reload.
 */
package jp.co.velralio.tamago.clicker.view;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.urlscheme.UrlSchemeManager;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.model.Url;
import jp.co.velralio.tamago.clicker.sdk.ClickerWebView;
import jp.co.velralio.tamago.clicker.sdk.UrlType;
import jp.co.velralio.tamago.clicker.view.base.BaseActivity;
import jp.co.velralio.tamago.clicker.view.fragment.WebTabFragment;

public final class HomeActivity extends BaseActivity implements WebTabFragment.WebTabFragmentListener {
    private static final String HOME_TAB_TITLE_ID = "zclicker_ids_lbl_title_home";
    private static final String TAG = "HomeActivity";

    /**
     * Builds the fragment arguments. The webtabIsHome flag set to true is what tells the
     * WebTabFragment it is the home tab.
     */
    public static Bundle createFragmentData(Context context) {
        Bundle bundle = new Bundle();
        ResourceUtils.readRawResource(context, "zclicker_settings");
        bundle.putBoolean("webtabIsHome", true);
        return bundle;
    }

    /**
     * Gives the class of the fragment currently in the main container. After pushFragment, this is
     * the pushed fragment rather than the web tab.
     */
    public final Class<?> getCurrentFragmentClass() {
        return getSupportFragmentManager().findFragmentById(ResourceUtils.getResourceId(this, "zclicker_mainLayout", ResourceType.VIEW)).getClass();
    }

    /**
     * Returns null when no fragment is attached to the main container.
     */
    public final Url getLoadedUrl() {
        WebTabFragment webtabfragment = (WebTabFragment) getSupportFragmentManager().findFragmentById(ResourceUtils.getResourceId(this, "zclicker_mainLayout", ResourceType.VIEW));
        if (webtabfragment != null) {
            return webtabfragment.getLoadedUrl();
        }
        return null;
    }

    public final void onCreateContent(Bundle bundle) {
        setContentView(ResourceUtils.getResourceId(this, "zclicker_activity_home", ResourceType.LAYOUT));
        // The fragment is only added on a fresh start. After recreation the fragment manager
        // restores it, and adding it again would create a second copy.
        if (bundle == null) {
            Fragment fragment = new WebTabFragment();
            fragment.setArguments(createFragmentData(this));
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(ResourceUtils.getResourceId(this, "zclicker_mainLayout", ResourceType.VIEW), fragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * The cast assumes this activity is a child of MainTabsActivity, whose tab tagged "camera" is
     * then selected.
     */
    public final void performTransitionToScanTab() {
        MainTabsActivity maintabsactivity = (MainTabsActivity) getParent();
        maintabsactivity.switchToTabWithTag("camera");
    }

    /**
     * The web tab is replaced but kept on the back stack, so popping the entry returns to it.
     */
    public final void pushFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(ResourceUtils.getResourceId(this, "zclicker_mainLayout", ResourceType.VIEW), fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public final void resetFileUploadVariables() {
        WebTabFragment webtabfragment = (WebTabFragment) getSupportFragmentManager().findFragmentById(ResourceUtils.getResourceId(this, "zclicker_mainLayout", ResourceType.VIEW));
        if (webtabfragment != null) {
            webtabfragment.resetFileUploadVariables();
        }
    }

    public final void resetHomeDownloadUrl() {
        WebTabFragment webtabfragment = (WebTabFragment) getSupportFragmentManager().findFragmentById(ResourceUtils.getResourceId(this, "zclicker_mainLayout", ResourceType.VIEW));
        if (webtabfragment != null) {
            webtabfragment.resetDownloadUrl();
        }
    }

    /**
     * The fragment is always called with false here.
     */
    public final void setFullScreen() {
        WebTabFragment webtabfragment = (WebTabFragment) getSupportFragmentManager().findFragmentById(ResourceUtils.getResourceId(this, "zclicker_mainLayout", ResourceType.VIEW));
        if (webtabfragment != null) {
            webtabfragment.setFullScreen(false);
        }
    }

    /**
     * Only a cancelled HOME_URL load reaches the fragment. Because isCancelled must be true to get
     * here, setNeedsRetry always receives true, and a false value never clears the flag through
     * this method.
     */
    public final void setIsLoadedUrlCancelled(UrlType urltype, boolean isCancelled) {
        if (urltype.equals(UrlType.HOME_URL) && isCancelled) {
            WebTabFragment webtabfragment = (WebTabFragment) getSupportFragmentManager().findFragmentById(ResourceUtils.getResourceId(this, "zclicker_mainLayout", ResourceType.VIEW));
            if (webtabfragment != null) {
                webtabfragment.setNeedsRetry(isCancelled);
            }
        }
    }

    public final void setLoadedUrl(Url url) {
        WebTabFragment webtabfragment = (WebTabFragment) getSupportFragmentManager().findFragmentById(ResourceUtils.getResourceId(this, "zclicker_mainLayout", ResourceType.VIEW));
        if (webtabfragment != null) {
            webtabfragment.setLoadedUrl(url);
        }
    }

    /**
     * Progress changes for any web view other than HOME_WEBVIEW are ignored here.
     */
    public final void setProgressIndicatorVisibility(ClickerWebView clickerwebview, boolean isVisible) {
        (new StringBuilder("[setProgressIndicatorVisibility] webView: ")).append(clickerwebview.name()).append(" | isVisible: ").append(isVisible);
        if (clickerwebview.equals(ClickerWebView.HOME_WEBVIEW)) {
            WebTabFragment webtabfragment = (WebTabFragment) getSupportFragmentManager().findFragmentById(ResourceUtils.getResourceId(this, "zclicker_mainLayout", ResourceType.VIEW));
            if (webtabfragment != null) {
                webtabfragment.setProgressIndicatorVisibility(isVisible);
            }
        }
    }

    public final void setUrl(UrlType urltype, String url) {
        (new StringBuilder("[setUrl] urlType: ")).append(urltype.name()).append(" | url: ").append(url);
        WebTabFragment webtabfragment = (WebTabFragment) getSupportFragmentManager().findFragmentById(ResourceUtils.getResourceId(this, "zclicker_mainLayout", ResourceType.VIEW));
        if (webtabfragment != null) {
            // HOME_URL goes to the internal web URL and HOME_EXTERNAL_URL to the external one.
            // Other URL types are ignored, as is any call made while no fragment is attached.
            if (urltype == UrlType.HOME_URL) {
                webtabfragment.setInternalWebUrl(url);
            } else if (urltype == UrlType.HOME_EXTERNAL_URL) {
                webtabfragment.setExternalWebUrl(url);
            }
        }
    }

    /**
     * Unlike the other tabs, this does not consult the fragment: the prompt is allowed whenever
     * UrlSchemeManager reports no error.
     */
    public final boolean shouldDisplayAppirater() {
        return !UrlSchemeManager.getInstance().shouldShowError();
    }

    public final void showErrorMessageInWebView(String message, ClickerWebView clickerwebview) {
        (new StringBuilder("[showErrorMessageInWebView] message: ")).append(message).append(" | webView: ").append(clickerwebview.name());
        // Error messages are shown only for HOME_WEBVIEW. Messages for other web views are
        // dropped.
        if (clickerwebview.equals(ClickerWebView.HOME_WEBVIEW)) {
            WebTabFragment webtabfragment = (WebTabFragment) getSupportFragmentManager().findFragmentById(ResourceUtils.getResourceId(this, "zclicker_mainLayout", ResourceType.VIEW));
            if (webtabfragment != null) {
                webtabfragment.showErrorMessage(message);
            }
        }
    }

    public final void startHomeFileStorageTask() {
        WebTabFragment webtabfragment = (WebTabFragment) getSupportFragmentManager().findFragmentById(ResourceUtils.getResourceId(this, "zclicker_mainLayout", ResourceType.VIEW));
        if (webtabfragment != null) {
            webtabfragment.startFileStorageTask();
        }
    }

    public final void tabButtonClicked() {
        // The pending URL load is cancelled before the reload is requested, so the cancel always
        // happens first. It runs even when no fragment is attached.
        BookmarkClicker.onLoadUrlCancelled();
        WebTabFragment webtabfragment = (WebTabFragment) getSupportFragmentManager().findFragmentById(ResourceUtils.getResourceId(this, "zclicker_mainLayout", ResourceType.VIEW));
        if (webtabfragment != null) {
            webtabfragment.reloadUrlWithCheckProfileAndLocationTags();
        }
    }

    /**
     * Whether a reload actually happens on resume is decided inside the fragment's
     * reloadUrlIfNeeded.
     */
    public final void tabDidResume() {
        ((WebTabFragment) getSupportFragmentManager().findFragmentById(ResourceUtils.getResourceId(this, "zclicker_mainLayout", ResourceType.VIEW))).reloadUrlIfNeeded();
    }
}
