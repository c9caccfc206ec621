/*
 * Shows a single WebTabFragment in the view with id "zclicker_mainLayout" and acts as that
 * fragment's WebTabFragmentListener. onCreateContent inflates the layout and adds the fragment
 * only on a fresh start; after recreation, the fragment manager restores it. Most of the other
 * methods look up the fragment in that container on each call and forward to it, doing nothing
 * when none is found. pushFragment replaces the container's content and records a back stack
 * entry, so later lookups return whatever fragment is on top. The casts to WebTabFragment require
 * that this top fragment is a WebTabFragment.
 */
package jp.co.velralio.tamago.clicker.view;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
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

public final class HowToActivity extends BaseActivity implements
        WebTabFragment.WebTabFragmentListener {

    private static final String TAG = "HowToActivity";

    private static final String HOWTO_TAB_TITLE_ID = "zclicker_ids_lbl_title_how_to";

    /**
     * Builds the arguments for a WebTabFragment that is not the home tab.
     * MoreMenuActivity.openFragment also uses it for the "howto" tag before adding its own flag to
     * the same bundle.
     */
    public static Bundle createFragmentData(final Context context) {
        final Bundle data = new Bundle();
        ResourceUtils.readRawResource(context, "zclicker_settings");
        data.putBoolean("webtabIsHome", false);
        return data;
    }

    @Override
    public Class<?> getCurrentFragmentClass() {
        FragmentManager fManager = getSupportFragmentManager();
        Fragment wtf = fManager.findFragmentById(ResourceUtils
                .getResourceId(this,
                        "zclicker_mainLayout",
                        ResourceType.VIEW));
        return wtf.getClass();
    }

    @Override
    public Url getLoadedUrl() {
        // Returns null when the container holds no fragment, so callers must handle a null URL.
        WebTabFragment wtf = (WebTabFragment) getSupportFragmentManager()
                .findFragmentById(ResourceUtils.getResourceId(this,
                        "zclicker_mainLayout",
                        ResourceType.VIEW));
        if (wtf != null) {
            return wtf.getLoadedUrl();
        } else {
            return null;
        }
    }

    @Override
    public void onCreateContent(final Bundle savedInstanceState) {
        setContentView(ResourceUtils.getResourceId(this,
                "zclicker_activity_howto",
                ResourceType.LAYOUT));

        // When state is being restored, the fragment manager re-creates the fragment it already
        // held. Adding another one here would put a second fragment in the container.
        if (savedInstanceState != null) {
            return;
        }

        WebTabFragment wtf = new WebTabFragment();
        wtf.setArguments(HowToActivity.createFragmentData(this));
        FragmentManager fManager = getSupportFragmentManager();
        FragmentTransaction ft = fManager.beginTransaction();
        // Uses add without a back stack entry, so the base fragment is not popped by the back key;
        // only fragments pushed later are.
        ft.add(ResourceUtils.getResourceId(this,
                "zclicker_mainLayout",
                ResourceType.VIEW), wtf);
        ft.commit();
    }

    @Override
    public void performTransitionToScanTab() {
        // Requires this activity to be embedded in a MainTabsActivity, because getParent returns
        // the embedding activity and the cast would fail otherwise.
        MainTabsActivity mainTabsActivity = (MainTabsActivity) this.getParent();
        mainTabsActivity.switchToTabWithTag("camera");
    }

    @Override
    public void pushFragment(final Fragment fragmentToPush) {
        FragmentManager fManager = getSupportFragmentManager();
        FragmentTransaction ft = fManager.beginTransaction();
        ft.replace(ResourceUtils.getResourceId(this,
                "zclicker_mainLayout",
                ResourceType.VIEW), fragmentToPush);
        // The back stack entry lets the back key return to the fragment that was replaced.
        ft.addToBackStack(null);
        ft.commit();
    }

    public void resetFileUploadVariables() {
        WebTabFragment wtf = (WebTabFragment) getSupportFragmentManager()
                .findFragmentById(
                        ResourceUtils.getResourceId(this,
                                "zclicker_mainLayout",
                                ResourceType.VIEW));
        if (wtf != null) {
            wtf.resetFileUploadVariables();
        }
    }

    public void resetHowToDownloadUrl() {
        WebTabFragment wtf = (WebTabFragment) getSupportFragmentManager()
                .findFragmentById(
                        ResourceUtils.getResourceId(this,
                                "zclicker_mainLayout",
                                ResourceType.VIEW));
        if (wtf != null) {
            wtf.resetDownloadUrl();
        }
    }

    public void setFullScreen() {
        WebTabFragment wtf = (WebTabFragment) getSupportFragmentManager()
                .findFragmentById(
                        ResourceUtils.getResourceId(this,
                                "zclicker_mainLayout",
                                ResourceType.VIEW));
        if (wtf != null) {
            // Always passes false, because this method has no parameter to choose the mode.
            wtf.setFullScreen(false);
        }
    }

    @Override
    public void setIsLoadedUrlCancelled(final UrlType urlType, final boolean isLoadedUrlCancelled) {
        // Reacts only to cancellations of the how-to URL; a false flag or any other URL type is
        // ignored. As a result, setNeedsRetry only ever receives true.
        if (urlType.equals(UrlType.HOWTO_URL) && isLoadedUrlCancelled) {
            WebTabFragment wtf = (WebTabFragment) getSupportFragmentManager()
                    .findFragmentById(
                            ResourceUtils
                                    .getResourceId(
                                            this,
                                            "zclicker_mainLayout",
                                            ResourceType.VIEW));
            if (wtf != null) {
                wtf.setNeedsRetry(isLoadedUrlCancelled);
            }
        }
    }

    @Override
    public void setLoadedUrl(final Url loadedUrl) {
        WebTabFragment wtf = (WebTabFragment) getSupportFragmentManager()
                .findFragmentById(ResourceUtils.getResourceId(this,
                        "zclicker_mainLayout",
                        ResourceType.VIEW));
        if (wtf != null) {
            wtf.setLoadedUrl(loadedUrl);
        }
    }

    @Override
    public void setProgressIndicatorVisibility(final ClickerWebView webView,
            final boolean visible) {
        // Progress events for other web views belong to other tabs and are dropped here.
        if (webView.equals(ClickerWebView.HOWTO_WEBVIEW)) {
            WebTabFragment wtf = (WebTabFragment) getSupportFragmentManager()
                    .findFragmentById(
                            ResourceUtils
                                    .getResourceId(
                                            this,
                                            "zclicker_mainLayout",
                                            ResourceType.VIEW));
            if (wtf != null) {
                wtf.setProgressIndicatorVisibility(visible);
            }
        }
    }

    @Override
    public void setUrl(final UrlType urlType, final String url) {
        WebTabFragment wtf = (WebTabFragment) getSupportFragmentManager()
                .findFragmentById(ResourceUtils.getResourceId(this,
                        "zclicker_mainLayout",
                        ResourceType.VIEW));
        if (wtf != null) {
            // Internal and external how-to URLs go to separate setters on the fragment; any other
            // URL type is ignored.
            if (urlType == UrlType.HOWTO_URL) {
                wtf.setInternalWebUrl(url);
            } else if (urlType == UrlType.HOWTO_EXTERNAL_URL) {
                wtf.setExternalWebUrl(url);
            }
        }
    }

    @Override
    public boolean shouldDisplayAppirater() {
        UrlSchemeManager usManager = UrlSchemeManager.getInstance();
        // The rating prompt is suppressed only while UrlSchemeManager reports an error to show.
        if (usManager.shouldShowError()) {
            return false;
        }
        return true;
    }

    @Override
    public void showErrorMessageInWebView(final String message,
            final ClickerWebView webView) {
        if (webView.equals(ClickerWebView.HOWTO_WEBVIEW)) {
            WebTabFragment wtf = (WebTabFragment) getSupportFragmentManager()
                    .findFragmentById(
                            ResourceUtils
                                    .getResourceId(
                                            this,
                                            "zclicker_mainLayout",
                                            ResourceType.VIEW));
            if (wtf != null) {
                wtf.showErrorMessage(message);
            }
        }
    }

    public void startHowToFileStorageTask() {
        WebTabFragment wtf = (WebTabFragment) getSupportFragmentManager()
                .findFragmentById(
                        ResourceUtils.getResourceId(this,
                                "zclicker_mainLayout",
                                ResourceType.VIEW));
        if (wtf != null) {
            wtf.startFileStorageTask();
        }
    }

    @Override
    public void tabButtonClicked() {
        // Cancels any URL load in progress before asking the fragment to reload, so the two loads
        // do not overlap.
        BookmarkClicker.onLoadUrlCancelled();
        WebTabFragment wtf = (WebTabFragment) getSupportFragmentManager()
                .findFragmentById(
                        ResourceUtils.getResourceId(this,
                                "zclicker_mainLayout",
                                ResourceType.VIEW));
        if (wtf != null) {
            wtf.reloadUrlWithCheckProfileAndLocationTags();
        }
    }

    @Override
    public void tabDidResume() {
        WebTabFragment wtf = (WebTabFragment) getSupportFragmentManager()
                .findFragmentById(
                        ResourceUtils.getResourceId(this,
                                "zclicker_mainLayout",
                                ResourceType.VIEW));
        // Runs each time the tab returns to the front; the fragment decides whether a reload is
        // needed.
        wtf.reloadUrlIfNeeded();
    }
}
