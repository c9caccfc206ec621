/*
 * Hosts a page-display fragment supplied by the layout and passes URL reads and writes through to
 * it, looking the fragment up by resource id on each call instead of keeping a reference. It works
 * with BookmarkClicker's validity-check flag: the back key sets it, and destruction clears it. A
 * storage permission result either resumes the fragment's download or shows an error dialog that
 * closes the fragment's screen. On resume, pending URL-scheme state can end the activity, and on
 * stop a push notification may be cancelled.
 */
package jp.co.velralio.tamago.clicker.view;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentManager;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.urlscheme.UrlSchemeManager;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.SharedPreferencesUtils;
import jp.co.velralio.tamago.clicker.controller.util.ui.AlertUtils;
import jp.co.velralio.tamago.clicker.controller.util.url.URLUtils;
import jp.co.velralio.tamago.clicker.model.Url;
import jp.co.velralio.tamago.clicker.sdk.ProgressDialogManager;
import jp.co.velralio.tamago.clicker.sdk.UrlType;
import jp.co.velralio.tamago.clicker.view.base.BaseActivity;
import jp.co.velralio.tamago.clicker.view.fragment.PageDisplayFragment;

/**
 * This activity is used for displaying a specified URL.
 * This activity is just a container, and the actual processing is delegated to {@link PageDisplayFragment}.
 */
public final class PageDisplayActivity extends BaseActivity {
    static final String TAG = PageDisplayActivity.class.getSimpleName();

    @Override
    public Url getLoadedUrl() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The view id is resolved by name at runtime through ResourceUtils, so this lookup depends
        // on the layout defining "zclicker_fragment_pagedisplay".
        PageDisplayFragment fragment = (PageDisplayFragment) fragmentManager.findFragmentById(ResourceUtils.getResourceId(
                this, "zclicker_fragment_pagedisplay", ResourceType.VIEW));
        if (fragment != null) {
            // if the fragment is not launched yet, the fragment should be null, and null is returned here.
            return fragment.getLoadedUrl();
        }
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A child screen that returns RESULT_SWITCH_TO_SCAN_TAB has the same code passed on to
        // whichever activity started this one, and then this activity ends. Any other result code
        // is ignored here.
        if (resultCode == AppConstants.RESULT_SWITCH_TO_SCAN_TAB) {
            // Go to "Camera"
            setResult(resultCode);
            endActivity();
        }
    }

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // No fragment transaction runs here, so every findFragmentById call in this class relies
        // on this layout to supply the fragment.
        setContentView(ResourceUtils.getResourceId(this, "zclicker_activity_pagedisplay", ResourceType.LAYOUT));
    }

    @Override
    public void onDestroy() {
        // Clears the flag that onKeyDown sets on back, so checking resumes once this screen is
        // gone. The progress dialog is cleared before super.onDestroy().
        BookmarkClicker.setShouldNotCheckValidity(false);
        ProgressDialogManager.clearProgressDialogOnly();

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The flag is set before default handling, which may finish the activity. onDestroy later
        // resets it, so it stays true only while this screen is being torn down.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            BookmarkClicker.setShouldNotCheckValidity(true);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean isPermissionGranted;
        // an interrupted request delivers no results and counts as denied
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            isPermissionGranted = true;
        } else {
            isPermissionGranted = false;
        }

        SharedPreferences sharedPref = SharedPreferencesUtils.getSharedPref(this);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Only the storage request code is acted on. Results for any other request code are read
        // and then dropped.
        if (requestCode == AppConstants.WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE) {
            // The preference is written as true whether the permission was granted or denied.
            editor.putBoolean("pref_should_show_storage_rationale", true);
            editor.apply();

            int pageDisplayFragmentId = ResourceUtils.getResourceId(this, "zclicker_fragment_pagedisplay", ResourceType.VIEW);
            FragmentManager fragmentManager = getSupportFragmentManager();
            PageDisplayFragment pageDisplayFragment = (PageDisplayFragment) fragmentManager.findFragmentById(pageDisplayFragmentId);
            if (isPermissionGranted) {
                pageDisplayFragment.startDownloadTask();
            } else {
                // The listener looks the fragment up again when it is clicked instead of reusing
                // the earlier reference, so it acts on whatever instance exists when the user
                // dismisses the dialog.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int pageDisplayFragmentId = ResourceUtils.getResourceId(PageDisplayActivity.this,
                                "zclicker_fragment_pagedisplay", ResourceType.VIEW);
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        PageDisplayFragment pageDisplayFragment = (PageDisplayFragment) fragmentManager.findFragmentById(pageDisplayFragmentId);
                        pageDisplayFragment.closeScreen(null);
                    }
                };

                String message = getString(ResourceUtils
                        .getResourceId(PageDisplayActivity.this, "zclicker_ids_msg_storage_permission", ResourceType.STRING));
                AlertUtils.showErrorDialog(PageDisplayActivity.this, listener, null, message);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        UrlSchemeManager manager = UrlSchemeManager.getInstance();
        if (manager.shouldApplyUrlScheme()) {
            if (manager.shouldShowError()) {
                // In the error case the activity ends only when the caller URL can be opened.
                // Otherwise it stays open.
                if (URLUtils.canOpenUrl(this, manager.getCallerUrl())) {
                    // reset the flag to ensure a subsequent error is shown
                    isUrlSchemeErrorDialogDisplayed = false;

                    endActivity();
                }
            } else {
                String screenName = manager.getScreenName();
                // In the non-error case a non-empty screen name ends this activity, and an empty
                // name leaves it running.
                if (!screenName.isEmpty()) {
                    // reset the flag to ensure a subsequent error is shown
                    isUrlSchemeErrorDialogDisplayed = false;

                    endActivity();
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // On Lollipop devices with push enabled, this cancels the notification whose tag is a
        // fixed prefix plus the package name and whose id is 999.
        if (AppUtils.isDeviceRunningLollipop() && BookmarkClicker.isPushEnabled(getApplicationContext())) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel("GrowthPush" + getPackageName(), 999);
        }
    }

    @Override
    public void setLoadedUrl(Url url) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        PageDisplayFragment fragment = (PageDisplayFragment) fragmentManager.findFragmentById(
                ResourceUtils.getResourceId(this, "zclicker_fragment_pagedisplay", ResourceType.VIEW));
        if (fragment != null) {
            fragment.setLoadedUrl(url);
        }
    }

    @Override
    public void setUrl(UrlType urlType, String url) {
        // Only EXTERNAL_LINK URLs reach the fragment. Other types, or a missing fragment, are
        // silently ignored.
        if (urlType == UrlType.EXTERNAL_LINK) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            PageDisplayFragment fragment = (PageDisplayFragment) fragmentManager.findFragmentById(
                    ResourceUtils.getResourceId(this, "zclicker_fragment_pagedisplay", ResourceType.VIEW));
            if (fragment != null) {
                fragment.setUrl(url);
            }
        }
    }
}
