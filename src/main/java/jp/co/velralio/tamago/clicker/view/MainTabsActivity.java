/*
 * Runs the app's main screen as a TabHost container whose tabs each host their own activity.
 * onCreateContent reads the tab flags from saved state or from the raw settings resource. initTabs
 * turns them into the ordered MainTab list, addTabs creates the tab specs from it (on phones,
 * anything past four tabs goes into a More tab), and setupTabsUI sizes the bar, before one
 * starting tab is picked. A touch on a tab button goes through onTouch and onClick to
 * switchToTabWithFragment, which pauses the old tab activity and resumes the new one. The
 * lifecycle methods also keep the notification badge current through local broadcasts, save and
 * resend unsent push tags, pass permission results to the visible tab activity, and clean up files
 * and the database when the activity finishes.
 */
package jp.co.velralio.tamago.clicker.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.db.DatabaseHelper;
import jp.co.velralio.tamago.clicker.controller.db.PageHelper;
import jp.co.velralio.tamago.clicker.controller.push.PushTagManager;
import jp.co.velralio.tamago.clicker.controller.rvs.RVSErrorReporter;
import jp.co.velralio.tamago.clicker.controller.rvs.RVSLogCaptureManager;
import jp.co.velralio.tamago.clicker.controller.rvs.servercheck.RVSCheckManager;
import jp.co.velralio.tamago.clicker.controller.tabs.MainTab;
import jp.co.velralio.tamago.clicker.controller.urlscheme.UrlSchemeManager;
import jp.co.velralio.tamago.clicker.controller.util.NetworkUtil;
import jp.co.velralio.tamago.clicker.controller.util.StringUtils;
import jp.co.velralio.tamago.clicker.controller.util.app.AppLog;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ExternalDataUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.InternalDataUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.CustomizableSettingsUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.SharedPreferencesUtils;
import jp.co.velralio.tamago.clicker.controller.util.ui.AlertUtils;
import jp.co.velralio.tamago.clicker.controller.util.ui.DimensionUtils;
import jp.co.velralio.tamago.clicker.controller.util.url.URLUtils;
import jp.co.velralio.tamago.clicker.debug.DebugKey;
import jp.co.velralio.tamago.clicker.debug.DebugTrace;
import jp.co.velralio.tamago.clicker.model.PushTag;
import jp.co.velralio.tamago.clicker.sdk.NotificationsManager;
import jp.co.velralio.tamago.clicker.view.base.BaseActivity;
import jp.co.velralio.tamago.clicker.view.base.BaseTabActivity;
import jp.co.velralio.tamago.clicker.view.fragment.CameraCaptureFragment;
import jp.co.velralio.tamago.clicker.view.fragment.CollectionsContainerFragment;
import jp.co.velralio.tamago.clicker.view.fragment.NotificationListFragment;
import jp.co.velralio.tamago.clicker.view.fragment.SettingsFragment;
import jp.co.velralio.tamago.clicker.view.fragment.WebTabFragment;

/**
 * Container for the tab activities.
 *
 */
public class MainTabsActivity extends BaseTabActivity implements View.OnClickListener, View.OnTouchListener, TabHost.OnTabChangeListener {

    static final String TAG = "MainTabsActivity";

    // tab tag strings for tabs of MainTabsActivity
    public static final String TABTAG_HOME = "home";
    public static final String TABTAG_HOWTO = "howto";
    public static final String TABTAG_CAMERA = "camera";
    public static final String TABTAG_COLLECTION = "collection";
    public static final String TABTAG_PUSH = "notifications";
    public static final String TABTAG_SETTINGS = "settings";
    public static final String TABTAG_MORE = "more";

    // badge tab tag suffix tab view
    public static final String TABTAG_BADGE = "badge";

    /**
     * Bundle key under which onSaveInstanceState stores the visible tab's tag; onCreateContent
     * reads it back into currentTab to reopen the same tab after recreation.
     */
    static final String KEY_CURRENT_TAB = "currentTab";
    /**
     * Bundle key that carries BookmarkClicker.isAppiraterFirstLaunch() across recreation; it is
     * only read back when there is saved state.
     */
    static final String KEY_APPIRATER_DISPLAYED = "appiraterIsAlreadyDisplayed";

    /**
     * Largest number of tab buttons on a phone. With all six tabs enabled (home, howto, camera,
     * notifications, collection, settings), 6 > 5, so the first four go on the bar and collection
     * and settings move into the More tab, giving five buttons.
     */
    private static final int MAX_TABS_COUNT = 5;

    /**
     * Static, so it is shared by every instance and readable from elsewhere. onCreate sets it
     * true, and it is cleared when onCreate closes at once or when onDestroy runs while finishing.
     */
    static public boolean isMainTabsActivityStarted = false;

    /**
     * Kept by addTab so that showMoreMenuSubscreen can change the More tab's content later; it
     * stays null when no overflow tab was added.
     */
    private TabHost.TabSpec moreTab;
    /**
     * Kept by addTab so that showNotificationDetails can swap in a new intent; it stays null when
     * push is disabled and the notifications tab was never added.
     */
    private TabHost.TabSpec pushTab;
    /**
     * The More tab's launch intent, which holds the "moremenu_entries" list; showMoreMenuSubscreen
     * adds a sub-screen extra to this same object.
     */
    private Intent moreTabIntent;

    TabHost tabHost;
    TabWidget tabWidget;
    ImageView tabBackground;
    /**
     * Set to SystemClock.elapsedRealtime() by onClick, and only on Marshmallow and below, where it
     * is used to throttle repeated camera taps.
     */
    long lastClickTime = 0; // mitigate from double-click

    // tabs flag
    boolean displayHome = true;
    /**
     * displayHome, displayHowTo, displaySettings and launchCamera default to true and are replaced
     * by saved state or the settings resource. displayPush is always taken from
     * BookmarkClicker.isPushEnabled.
     */
    boolean displayHowTo = true;
    boolean displayPush = false;
    boolean displaySettings = true;
    boolean launchCamera = true;

    /**
     * Tab definitions filled by initTabs in a fixed order. That order decides the button positions
     * and which entries spill into the More menu.
     */
    private ArrayList<MainTab> tabs = new ArrayList<MainTab>();

    /**
     * Broadcast Receiver to receive broadcast and update the badge count
     */
    private BroadcastReceiver notificationUpdateReceiver;

    /**
     * Current Tab ID
     *
     * Restored from the saved instance state.
     * If this is null, default tab ID will be used.
     *
     */
    String currentTab = null;

    /**
     * Fragment handed to the activity of the tab being switched to.
     */
    Fragment nextFragment = null;

    /**
     * Handles a tab button press, whether it comes from a real click, from onTouch on ACTION_DOWN,
     * or from switchToTabWithTag. Pressing the active tab sends that tab back to its root;
     * pressing another tab deselects the old button, switches, and selects the pressed one.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);

        Activity currentActivity = getCurrentActivity();

        // The cast assumes every tab content activity extends BaseActivity; the same assumption is
        // made in onTabChanged and switchToTabWithFragment.
        BaseActivity activity = (BaseActivity) currentActivity;

        // While the visible tab activity blocks screen switching, every press is ignored,
        // including a press on the active tab.
        if (activity.isSwitchScreenDisabled()) {
            return;
        }

        // Tab buttons carry their tab tag, set in addTab. Other views may have no tag, in which
        // case this is null.
        String currentTag = (String) v.getTag();

        // Avoid double-tap quick scan if OS is Marshmallow or below and scan is clicked within a second
        if (AppUtils.isDeviceRunningMarshmallowAndBelow()) {
            if (currentTag != null &&
                    currentTag.equals(TABTAG_CAMERA)) {
                // A camera press that comes sooner than
                // AppConstants.MAIN_TABS_CAMERA_CLICK_THRESHOLD milliseconds after the last
                // recorded press is dropped. The timestamp is refreshed on every press, so
                // pressing another tab and then camera quickly is also dropped.
                if (SystemClock.elapsedRealtime() - lastClickTime < AppConstants.MAIN_TABS_CAMERA_CLICK_THRESHOLD) {
                    return;
                }
            }

            // update for next click
            lastClickTime = SystemClock.elapsedRealtime();
        }

        // On tab click, go back to root.
        if (v instanceof ImageButton && StringUtils.isValidString(currentTag)) {
            if (currentTag != null && currentTag.equals(tabHost.getCurrentTabTag())) {
                // tab is already active, return to root window of the tab
                activity.tabButtonClicked();
            } else {
                // Hides the notification list's delete button before leaving it, so the button is
                // not still showing when the user returns.
                if (currentActivity instanceof NotificationListActivity) {
                    ((NotificationListActivity) currentActivity).hideDeleteButton();
                }

                // Has to run before the switch, because unselectCurrentButton finds the button
                // through tabHost's current tag; after switching it would deselect the button just
                // pressed.
                unselectCurrentButton();

                // display the tab
                switchToTabWithFragment(currentTag, null);

                // set as currently selected
                v.setSelected(true);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        // Tab widths are derived from screenWidth, so the sizes are recomputed before setupTabsUI
        // lays out the bar again.
        setScreenSizes();
        setupTabsUI();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A launch intent with the "shouldCloseClicker" extra set to true closes this screen at
        // once. It returns before the receiver is created and before the temp images are deleted,
        // so notificationUpdateReceiver stays null on that path.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
             if (bundle.getBoolean("shouldCloseClicker")) {
                 isMainTabsActivityStarted = false;
                 finish();
                 return;
             }
        }

        isMainTabsActivityStarted = true;

        // Created here but only registered in onResume and unregistered in onPause, so badge
        // updates arrive only while the activity is in the foreground.
        notificationUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Both actions lead to the same full recount rather than an increment, so
                // duplicate broadcasts do no harm.
                if ("notifications_updated".equals(action) ||
                        "notification_read".equals(action)) {
                    updateNotificationBadgeCount();
                }
            }
        };

        // delete previous temp image files
        InternalDataUtils.deleteTempImageFile(this, "tempARImage.png");
        InternalDataUtils.deleteTempImageFile(this, "tempOutputImage.jpg");
        InternalDataUtils.deleteTempImageFile(this, "tempGalleryImage.png");
    }

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        // The theme is set before setContentView so that it applies to the inflated layout.
        setTheme(ResourceUtils.getResourceId(MainTabsActivity.this, "zclicker_NoTitleBarActivityTheme", ResourceType.STYLE));

        setContentView(ResourceUtils.getResourceId(MainTabsActivity.this, "zclicker_activity_main_tabs", ResourceType.LAYOUT));

        // get the flag from Bookmarkclicker.if push is disable, hide the push tab button.
        displayPush = BookmarkClicker.isPushEnabled(this);

        // screen orientation is changed restoring the state
        if (savedInstanceState != null) {
            // Reads the keys written by onSaveInstanceState. Missing keys fall back to true, the
            // same defaults as the fields.
            displayHome = savedInstanceState.getBoolean("TabBarWithHome", true);
            displayHowTo = savedInstanceState.getBoolean("TabBarWithHowTo", true);
            displaySettings = savedInstanceState.getBoolean("TabBarWithSettings", true);
            launchCamera = savedInstanceState.getBoolean("TabBarLaunchCameraOnFirstLoad", true);
            currentTab = savedInstanceState.getString(KEY_CURRENT_TAB, null);

            // Restores the UrlSchemeManager singleton's pending URL-scheme data from the bundle,
            // so a scheme request that arrived before recreation is still handled in onResume.
            UrlSchemeManager urlSchemeManager = UrlSchemeManager.getInstance();
            urlSchemeManager.setRVSUrl(savedInstanceState.getString("rvsServerUrl"));
            urlSchemeManager.setScreenName(savedInstanceState.getString("screen"));
            urlSchemeManager.setCallerUrl(savedInstanceState.getString("caller"));
            urlSchemeManager.setReturnButtonTitle(savedInstanceState.getString("backButtonTitle"));
            urlSchemeManager.setShouldShowError(savedInstanceState.getBoolean("isInvalidScheme"));
        }
        else {
            // Fresh start, read the tab settings from the customizable settings resource
            String customizableString = (String) ResourceUtils.readRawResource(this, "zclicker_settings");
            if (customizableString.length() > 0) {
                displayHome = CustomizableSettingsUtils.getCustomizableBoolean(
                        customizableString, "TabBarWithHome", true);
                displayHowTo = CustomizableSettingsUtils.getCustomizableBoolean(
                        customizableString, "TabBarWithHowTo", true);
                displaySettings = CustomizableSettingsUtils.getCustomizableBoolean(
                        customizableString, "TabBarWithSettings", true);
                launchCamera = CustomizableSettingsUtils.getCustomizableBoolean(
                        customizableString, "TabBarLaunchCameraOnFirstLoad", true);
            }
        }

        // Initialize tab background
        tabBackground = (ImageView) findViewById(ResourceUtils.getResourceId(MainTabsActivity.this, "zclicker_tabBackground", ResourceType.VIEW));

        // The order matters: initTabs fills tabs, addTabs reads that list to build the specs, and
        // setupTabsUI needs the finished tab views to size them.
        tabHost = getTabHost();

        tabHost.setOnTabChangedListener(this);

        tabWidget = getTabWidget();
        initTabs();
        addTabs();

        setupTabsUI();

        Bundle extras = getIntent().getExtras();

        SharedPreferences settings = SharedPreferencesUtils.getSharedPref(this);
        // One-shot preference that forces the camera tab on the next start; it is cleared below
        // once it has been used.
        boolean shouldForceDisplayScanTab = settings.getBoolean("pref_should_force_display_scan_tab", false);

        // The starting tab is chosen by priority: a restored tab first, then home when the RVS
        // check status is RVS_NG, then the "screen" extra, then camera when launchCamera or the
        // forced flag is set, then home when it is shown, and camera otherwise.
        if (currentTab != null) {
            tabHost.setCurrentTabByTag(currentTab);
        } else if (RVSCheckManager.RVSCheckStatus.RVS_NG == RVSCheckManager.sharedInstance().getRVSCheckStatus(this)) {
            // RVS is NG
            // if screen has been rotated, current tab has already been restored
            tabHost.setCurrentTabByTag(TABTAG_HOME);

            // The status is reset so that only this start is sent to home; the next start goes
            // through the normal choice again.
            RVSCheckManager.sharedInstance().resetRVSCheckStatus(this);
        } else if (extras != null && extras.containsKey("screen") && extras.get("screen") != null) {
            String tabTag = extras.getString("screen");

            // Collection may sit inside the More menu on phones, so it goes through
            // transitionToCollectionsScreen, which handles both placements. Without saving
            // history, that call starts a fresh tab history.
            if (TABTAG_COLLECTION.equals(tabTag)) {
                transitionToCollectionsScreen(false);
            } else {
                tabHost.setCurrentTabByTag(tabTag);
            }
        } else if (launchCamera || shouldForceDisplayScanTab) {
            tabHost.setCurrentTabByTag(TABTAG_CAMERA);

            // save value to shared preferences
            if (shouldForceDisplayScanTab) {
                // Only the forced case writes to the preferences; a plain launchCamera start
                // leaves them as they are.
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("pref_should_force_display_scan_tab", false);
                editor.apply();
            }
        } else if (displayHome) {
            tabHost.setCurrentTabByTag(TABTAG_HOME);
        } else {
            tabHost.setCurrentTabByTag(TABTAG_CAMERA);
        }

        // clean unused page resources
        if (!PageHelper.cleanPagesUnused(this)) {
            String.format("(%s) Error cleaning unused pages",
                    MainTabsActivity.class.getSimpleName());
        }

        // Zero animation resources turn off the transition animation for this screen.
        overridePendingTransition(0, 0);

        if (savedInstanceState != null) {
            // The first-launch flag is only restored from a saved bundle; on a fresh start
            // BookmarkClicker keeps its current value.
            BookmarkClicker.setIsAppiraterFirstLaunch(savedInstanceState.getBoolean(KEY_APPIRATER_DISPLAYED, false));
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cleanup only runs when the activity is really finishing, not when it is destroyed for
        // recreation. Otherwise downloads, logs and the shared database would be lost on a
        // rotation.
        if (isFinishing()) {
            // delete downloaded files
            ExternalDataUtils.cleanDownloadedFiles(this);

            RVSErrorReporter.getInstance(this).cleanupReports();

            // remove log files
            AppLog.clearLogFiles(this);

            DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
            // DatabaseHelper.getInstance() may return null when no helper was created, hence the
            // check before closing.
            if (null != databaseHelper) {
                databaseHelper.close();
            }

            isMainTabsActivityStarted = false;
            BookmarkClicker.setIsClickerStarted(false);

            // Turns log capture off on exit; the storage-permission handler below is where it is
            // turned on.
            RVSLogCaptureManager.sharedInstance().setLogCapturemode(false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the tab bar is hidden (full screen), Back first tells the home or how-to activity
        // to handle its full-screen state. The key is still passed to super afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK && tabWidget.getVisibility() == View.GONE) {

            if (TABTAG_HOME.equals(tabHost.getCurrentTabTag())) {
                ((HomeActivity) getCurrentActivity()).setFullScreen();
            } else if (TABTAG_HOWTO.equals(tabHost.getCurrentTabTag())) {
                ((HowToActivity) getCurrentActivity()).setFullScreen();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the registration in onResume; the receiver is registered with the application
        // context, so it is unregistered through the same one.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(notificationUpdateReceiver);

        if (BookmarkClicker.isPushEnabled(this)) {
            // check for unsent push tags after collecting push tags on pause
            if (PushTagManager.sharedInstance().isThereOngoingPushTagTasks() &&
                    !(tabHost.getCurrentTabTag().equals(MainTabsActivity.TABTAG_SETTINGS))) {

                // When the background callback exists, the saved list is first brought up to date
                // with tags already sent, and then the callback's unsent tags are stored as the
                // unsent list.
                PushTagManager.DefaultPushTagCallback callback = PushTagManager.sharedInstance().getBgPushTagCallback();
                if (callback != null) {
                    //update save push tag list with the ones that were already just sent
                    PushTagManager.updateSavedPushTagList(this, PushTagManager.sharedInstance().getPushTagList(),
                            null);

                    //get updated unsent list from bgCallback
                    PushTagManager.setUnsentList(this, callback.getUnsentList());
                }

                HashMap<String, String> cancelledPushTags = new HashMap<>();
                List<PushTag> pushTagsCollected = PushTagManager.sharedInstance().getPushTagList();

                //cancel any ongoing push tag tasks
                PushTagManager.sharedInstance().cancelOngoingPushTagTasks(cancelledPushTags);

                PushTagManager.addCancelledPushTagsToUnsentList(this, pushTagsCollected, cancelledPushTags, false);

                //update push tag list here so we don't add pushTagsCollected again to unsent list
                PushTagManager.updateSavedPushTagList(this, pushTagsCollected, null);
            }

            //reset isUnsentPushTagsSynced flag to false; will be set to true on onResume while activity is in foreground
            PushTagManager.sharedInstance().setIsUnsentPushTagsSynced(false);
        }

    }


    /**
     * Saves the permission outcome to preferences and passes it to the tab activity that asked for
     * it. Only the first result counts, so an empty grantResults array (for example, a cancelled
     * request) counts as denied.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean granted = false;

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            granted = true;
        }

        SharedPreferences settings = SharedPreferencesUtils.getSharedPref(this);
        SharedPreferences.Editor editor = settings.edit();

        switch (requestCode) {
            case AppConstants.CAMERA_PERMISSION_REQUEST_CODE: // camera permission
                // Recorded whether or not camera permission was granted; a denial also shows an
                // error dialog that includes the short app name.
                editor.putBoolean("pref_succeeding_run", true);
                editor.apply();

                if (!granted) {
                    String appName = ResourceUtils.getShortAppName(this);

                    AlertUtils.createErrorDialog(this, null,
                            null, String.format(
                                    getString(ResourceUtils.getResourceId(this, "zclicker_ids_err_msg_camera_permission_not_granted_android", ResourceType.STRING)),
                                    appName)).show();
                }
                break;
            case AppConstants.LOCATION_RETRIEVAL_PERMISSION_REQUEST_CODE: // GPS permission
                // The GPS preference follows the result directly: true when granted, false when
                // denied.
                editor.putBoolean("pref_key_gps", granted);
                editor.apply();
                break;
            case AppConstants.WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE: // file storage permission
                // Every storage-permission branch sets this rationale flag, whatever the outcome.
                editor.putBoolean("pref_should_show_storage_rationale", true);
                editor.apply();

                // The visible tab activity decides which pending task to start. A grant resumes
                // its download or file-storage task; a denial resets the home or how-to download
                // URL. Other activity types are ignored, but the denial dialog below is still
                // shown.
                Activity currentActivity = getCurrentActivity();
                if (currentActivity instanceof CategoriesActivity) {
                    if (granted) {
                        ((CategoriesActivity) currentActivity).startBookmarkDownloadTask();
                    }
                } else if (currentActivity instanceof MoreMenuActivity) {
                    if (granted) {
                        ((MoreMenuActivity) currentActivity).startBookmarkDownloadTask();
                    }
                } else if (currentActivity instanceof HomeActivity) {
                    if (granted) {
                        ((HomeActivity) currentActivity).startHomeFileStorageTask();
                    } else {
                        ((HomeActivity) currentActivity).resetHomeDownloadUrl();

                    }
                } else if (currentActivity instanceof HowToActivity) {
                    if (granted) {
                        ((HowToActivity) currentActivity).startHowToFileStorageTask();
                    } else {
                        ((HowToActivity) currentActivity).resetHowToDownloadUrl();
                    }
                } else if (currentActivity instanceof NotificationListActivity) {
                    if (granted) {
                        ((NotificationListActivity) currentActivity).startNotificationFileStorageTask();
                    }
                } else if (currentActivity instanceof CameraCaptureActivity) {
                    if (granted) {
                        ((CameraCaptureActivity) currentActivity).startCameraDownloadTask();
                    }
                }

                if (!granted) {
                    AlertUtils.showErrorDialog(this, null, null, getString(ResourceUtils.getResourceId(MainTabsActivity.this, "zclicker_ids_msg_storage_permission", ResourceType.STRING)));
                }
                break;
            case AppConstants.WRITE_EXTERNAL_STORAGE_PERMISSION_LOG_CAPTURE_REQUEST_CODE: // storage permission for log capture
                editor.putBoolean("pref_should_show_storage_rationale", true);
                editor.apply();

                if (granted) {
                    // Log capture is turned on only after storage access is granted; onDestroy
                    // turns it off again when finishing.
                    RVSLogCaptureManager.sharedInstance().setLogCapturemode(true);
                    AlertUtils.showErrorDialog(this, null, null, getString(ResourceUtils.getResourceId(MainTabsActivity.this, "zclicker_ids_msg_log_capture_enabled", ResourceType.STRING)));
                }
                else {
                    AlertUtils.showErrorDialog(this, null, null, getString(ResourceUtils.getResourceId(MainTabsActivity.this, "zclicker_ids_msg_storage_permission_log_capture", ResourceType.STRING)));
                }
                break;
            case AppConstants.WRITE_EXTERNAL_STORAGE_PERMISSION_FILE_REQUEST_CODE: // storage permission for file upload
                editor.putBoolean("pref_should_show_storage_rationale", true);
                editor.apply();

                // The variable declared in the earlier case is still in scope here under Java's
                // switch scoping, but it is unassigned on this path, so it is fetched again.
                currentActivity = getCurrentActivity();
                // For file uploads, a denial resets the upload state in the home, how-to or
                // notification list activity, instead of the download URL reset done in the case
                // above.
                if (currentActivity instanceof HomeActivity) {
                    if (granted) {
                        ((HomeActivity) currentActivity).startHomeFileStorageTask();
                    } else {
                        ((HomeActivity) currentActivity).resetFileUploadVariables();
                    }
                } else if (currentActivity instanceof HowToActivity) {
                    if (granted) {
                        ((HowToActivity) currentActivity).startHowToFileStorageTask();
                    } else {
                        ((HowToActivity) currentActivity).resetFileUploadVariables();
                    }
                } else if (currentActivity instanceof NotificationListActivity) {
                    if (granted) {
                        ((NotificationListActivity) currentActivity).startNotificationFileStorageTask();
                    } else {
                        ((NotificationListActivity) currentActivity).resetFileUploadVariables();
                    }
                }

                if (!granted) {
                    AlertUtils.showErrorDialog(this, null, null, getString(ResourceUtils.getResourceId(MainTabsActivity.this, "zclicker_ids_msg_storage_permission_file_upload", ResourceType.STRING)));
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter notificationsReceiverIntentFilter = new IntentFilter();
        notificationsReceiverIntentFilter.addAction("notifications_updated");
        notificationsReceiverIntentFilter.addAction("notification_read");

        // Registered on every resume and removed in onPause, so the receiver is never registered
        // twice.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(notificationUpdateReceiver, notificationsReceiverIntentFilter);

        if (BookmarkClicker.isPushEnabled(getApplicationContext())) {
            // Refreshes the badge right away, because broadcasts sent while paused were missed.
            updateNotificationBadgeCount();
        }

        hasDisplayedFirstTab = true; //for cases when app is killed and resumed

        DebugTrace.logEvent(this, DebugKey.APP_LAUNCH);
        DebugTrace.logEvent(this, DebugKey.URL_SCHEME_HANDLER);

        UrlSchemeManager urlSchemeManager = UrlSchemeManager.getInstance();

        //check for notification click
        if ("notification_action".equals(getIntent().getAction())) {
            showNotificationDetails(getIntent().getExtras());
        } else if (urlSchemeManager.shouldApplyUrlScheme()) {

            // For an invalid scheme, the app switches to the camera tab, but only when the caller
            // URL can be opened.
            if (urlSchemeManager.shouldShowError()) {
                // this is a scheme error, switch to Camera tab
                if (URLUtils.canOpenUrl(this, urlSchemeManager.getCallerUrl())) {
                    switchToTabWithTag(TABTAG_CAMERA);
                }

            } else {
                // this URL scheme version and format is valid
                hasDisplayedFirstTab = true; //for cases when app is mainTabsActivity is set to a new instance

                BaseActivity baseActivity = (BaseActivity) getCurrentActivity();
                // Pops the top fragment of the current tab's back stack at once, before the target
                // screen is applied.
                baseActivity.getSupportFragmentManager().popBackStackImmediate();

                String targetScreenTag = urlSchemeManager.getScreenName();
                String currentTabTag = tabHost.getCurrentTabTag();
                // tab history is initialized only when switching from a different tab

                if (TABTAG_COLLECTION.equals(targetScreenTag)) {
                    transitionToCollectionsScreen(false);
                } else if (TABTAG_CAMERA.equals(targetScreenTag)) {
                    if (!TABTAG_CAMERA.equals(currentTabTag)) {
                        switchToTabWithTag(TABTAG_CAMERA);
                        initializeTabHistory();
                    }
                }
            }

            // reset Url Scheme manager data
            UrlSchemeManager.getInstance().setShouldApplyUrlScheme(false);
        }

        // check for unsent pushTags
        if (BookmarkClicker.isPushEnabled(this)) {

            Activity activity = getCurrentActivity();
            // True when the More tab is showing the settings fragment, which handles unsent tags
            // the same way a standalone SettingsActivity does.
            boolean appOnSettingsFragment = activity instanceof MoreMenuActivity && ((MoreMenuActivity) activity).getCurrentFragmentClass().equals(SettingsFragment.class);

            if (activity instanceof SettingsActivity) {
                // isUnsentPushTagsSynced allows one send per foreground period; onPause sets it
                // back to false.
                if (!PushTagManager.sharedInstance().isUnsentPushTagsSynced()) {
                    PushTagManager.sharedInstance().setIsUnsentPushTagsSynced(true);
                    ((SettingsActivity) activity).sendUnsentPushTags();
                }
            } else if (appOnSettingsFragment) {
                if (!PushTagManager.sharedInstance().isUnsentPushTagsSynced()) {
                    PushTagManager.sharedInstance().setIsUnsentPushTagsSynced(true);
                    ((MoreMenuActivity) activity).getSettingsFragmentFromManager().sendUnsentPushTags();
                }
            } else {
                // Elsewhere, the tag list is reloaded from settings. Tags that should be resent
                // are marked in the saved list and gathered into cancelledPushTagsOnFailure, which
                // is then appended to the stored unsent list.
                PushTagManager.sharedInstance().getPushTagListFromSettings(this);
                HashMap<String, String> cancelledPushTagsOnFailure = new HashMap<>();
                List<PushTag> pushTagsWithOldIsSentValue = PushTagManager.sharedInstance().getPushTagList();
                //update saved push tag list with updated push tags that are supposed to be unsent
                PushTagManager.updateSavedPushTagList(this, pushTagsWithOldIsSentValue, cancelledPushTagsOnFailure);
                //save the list of unsent push tags into shared preferences
                PushTagManager.addToUnsentList(this, cancelledPushTagsOnFailure);

                // The send only happens when unsent tags exist, the network is available, and no
                // sync has run since the last pause. It also marks the push-tag UI as needing a
                // refresh.
                if (PushTagManager.unsentPushTagsExists(this, false)) {
                    if (NetworkUtil.isNetworkAvailable(this)) {
                        if (!PushTagManager.sharedInstance().isUnsentPushTagsSynced()) {
                            PushTagManager.sharedInstance().setIsUnsentPushTagsSynced(true);
                            PushTagManager.sharedInstance().setIsPushTagsUIUpdateNeeded(true);

                            //send unsent push tags to RVS
                            PushTagManager.sharedInstance().sendUnsentPushTags(this, null);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Each key written here is read back in onCreateContent; changing a key name in one place
        // means changing it in the other.
        outState.putBoolean("TabBarWithHome", displayHome);
        outState.putBoolean("TabBarWithHowTo", displayHowTo);
        outState.putBoolean("TabBarWithSettings", displaySettings);
        outState.putBoolean("TabBarLaunchCameraOnFirstLoad", launchCamera);
        outState.putString(KEY_CURRENT_TAB, tabHost.getCurrentTabTag());

        UrlSchemeManager urlSchemeManager = UrlSchemeManager.getInstance();
        // The UrlSchemeManager singleton's pending scheme data is saved too, so it survives the
        // process being recreated.
        outState.putString("rvsServerUrl", urlSchemeManager.getRVSUrl());
        outState.putString("screen", urlSchemeManager.getScreenName());
        outState.putString("caller", urlSchemeManager.getCallerUrl());
        outState.putString("backButtonTitle", urlSchemeManager.getReturnButtonTitle());
        outState.putBoolean("isInvalidScheme", urlSchemeManager.shouldShowError());

        outState.putBoolean(KEY_APPIRATER_DISPLAYED, BookmarkClicker.isAppiraterFirstLaunch());
    }

    @Override
    public void onStop() {
        super.onStop();

        // Remove visible local push notification on Notification Bar
        if (AppUtils.isDeviceRunningLollipop() && BookmarkClicker.isPushEnabled(getApplicationContext())) {
            String groPushTag =  "GrowthPush" + getPackageName();
            int groPushId = 999;

            ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(groPushTag, groPushId);
        }
    }

    @Override
    public void onTabChanged(String tabId) {
        // TabHost starts each intent tab under its tab tag, so the tag finds the tab's activity.
        // switchToTabWithFragment also calls tabDidResume itself, so a switch made by a press
        // reaches it from both places.
        BaseActivity activity = (BaseActivity) getLocalActivityManager().getActivity(tabId);
        if (null != activity) {
            activity.tabDidResume();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Acts on ACTION_DOWN and consumes it, so tabs switch as soon as the finger goes down.
        // setupTabsUI removes the tab views' click listeners, so the same press is not handled a
        // second time through onClick.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            onClick(v);
            return true;
        }

        return false;
    }

    /**
     * Set the Activity to full screen.
     */
    public void setToFullscreen(boolean isFullScreen) {
        // TabWidget
        FrameLayout titleBarLayout = (FrameLayout) findViewById(
                ResourceUtils.getResourceId(MainTabsActivity.this, "zclicker_tabTitleBarLayout", ResourceType.VIEW));

        // On Pie and above, the window is allowed to draw into short-edge display cutouts.
        if (AppUtils.isDeviceRunningPieAndAbove()) {
            // support API 28 / Android Pie display cutouts
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        if (isFullScreen) {
            // Some layouts have no title bar, so it is only shown or hidden when it is found.
            if (titleBarLayout != null) {
                titleBarLayout.setVisibility(View.GONE);
            }

            // Full screen hides the title bar, tab bar and tab background and allows any user
            // orientation. Leaving it restores them and locks the screen to portrait.
            tabWidget.setVisibility(View.GONE);
            tabBackground.setVisibility(View.GONE);

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        } else {
            if (titleBarLayout != null) {
                titleBarLayout.setVisibility(View.VISIBLE);
            }

            tabWidget.setVisibility(View.VISIBLE);
            tabBackground.setVisibility(View.VISIBLE);

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Fits the tab buttons into the screen width. For example, with screenWidth 1080 and five
     * tabs, each slot is 216 px; with a target width of 200 and a target size of 180, each tab is
     * 200 by 180, and the widget margins are (1080 - 1000) / 2 = 40 px on each side.
     */
    private void setupTabsUI() {
        int numTabs = tabHost.getTabWidget().getChildCount();

        // With no tabs the layout is left alone, which also avoids dividing by zero.
        if (numTabs > 0) {
            int currentWidth = screenWidth / numTabs;
            int targetSize = getResources().getDimensionPixelSize(ResourceUtils.getResourceId(MainTabsActivity.this, "zclicker_tabwidget_target_size", ResourceType.DIMENSION));
            int targetWidth = getResources().getDimensionPixelSize(ResourceUtils.getResourceId(MainTabsActivity.this, "zclicker_tabwidget_target_width", ResourceType.DIMENSION));

            // For background-image resize
            int tabBGSize = getResources().getDimensionPixelSize(ResourceUtils.getResourceId(MainTabsActivity.this, "zclicker_tabwidget_bg_size", ResourceType.DIMENSION));
            // The background keeps its designed proportion to the tab height. For example, with a
            // background size of 240 and a target size of 180, the ratio is 1.333, so a tab 180 px
            // tall gets a background 240 px tall.
            float ratio = (float) tabBGSize / (float) targetSize;

            // For tab resizing
            int x = Math.min(currentWidth, targetWidth),
                    y = Math.min(currentWidth, targetSize);


            // tab widget resizing
            int marginHorizontal = ((screenWidth - (x * numTabs)) / 2);

            FrameLayout.LayoutParams tabWidgetLayoutParams = (FrameLayout.LayoutParams) tabWidget.getLayoutParams();
            tabWidgetLayoutParams.setMargins(marginHorizontal, 0, marginHorizontal, 0);

            for (int i = 0; i < numTabs; i++) {
                View tabView = tabHost.getTabWidget().getChildTabViewAt(i);

                // Remove onClick since we're already handling this in onTouch
                tabView.setOnClickListener(null);

                tabView.getLayoutParams().width = x;
                tabView.getLayoutParams().height = y;
            }

            // Get background resizing
            ViewGroup.LayoutParams tabBackgroundLayoutParams = tabBackground.getLayoutParams();
            tabBackgroundLayoutParams.height = (int) (ratio * y);
            tabBackground.setLayoutParams(tabBackgroundLayoutParams);
        }

    }

    /**
     * This will unselect the tab which is currently highlighted
     */
    private void unselectCurrentButton() {
        // Only the button whose tag matches the current tab is deselected. The others are assumed
        // to be deselected already.
        String currentTag = tabHost.getCurrentTabTag();

        for (int j = 0; j < tabHost.getTabWidget().getChildCount(); j++) {

            ImageButton imageButton = (ImageButton) tabHost.getTabWidget().getChildTabViewAt(j).findViewById(
                    ResourceUtils.getResourceId(MainTabsActivity.this, "zclicker_imageButton", ResourceType.VIEW));

            // Tab views without the button are skipped. Each button's tag was set from a tab tag
            // in addTab, so it is not null.
            if (imageButton != null) {
                String tag = (String) imageButton.getTag();

                if (tag.equals(currentTag)) {
                    imageButton.setSelected(false);
                }

            }
        }

    }

    /**
     * Builds one tab indicator from the shared tab layout and adds it with the given intent as its
     * content.
     */
    private void addTab(MainTab tab, Intent intent) {
        TabHost.TabSpec spec = tabHost.newTabSpec(tab.getTag());

        View tabview = LayoutInflater.from(this).inflate(
                ResourceUtils.getResourceId(MainTabsActivity.this, "zclicker_tabwidget_main", ResourceType.LAYOUT), tabWidget, false);
        tabview.setBackgroundResource(android.R.color.transparent);

        ImageButton imageButton = tabview.findViewById(
                ResourceUtils.getResourceId(MainTabsActivity.this, "zclicker_imageButton", ResourceType.VIEW));
        // This tag is how onClick identifies the tab and how switchToTabWithTag and
        // transitionToCollectionsScreen find the button.
        imageButton.setTag(tab.getTag());
        imageButton.setOnTouchListener(this);

        imageButton.setBackgroundResource(tab.getDrawableId());
        imageButton.setContentDescription(tab.getText());

        TextView imageButtonBadge = tabview.findViewById(
                ResourceUtils.getResourceId(MainTabsActivity.this, "zclicker_imageButtonBadge", ResourceType.VIEW));
        // Badge views are tagged "<tab tag>_badge", for example "notifications_badge", which
        // updateBadgeForTab looks up. Tabs without a badge get a null tag, so no lookup finds
        // them.
        imageButtonBadge.setTag(tab.hasBadge() ? String.format("%s_%s", tab.getTag(), TABTAG_BADGE) : null);

        // Text labels are shown on tablets for every tab, but on phones only for the More tab.
        if (DimensionUtils.isTablet(this) || TABTAG_MORE.equals(tab.getTag())) {
            TextView imageButtonText = tabview.findViewById(
                    ResourceUtils.getResourceId(MainTabsActivity.this, "zclicker_imageButtonText", ResourceType.VIEW));
            imageButtonText.setVisibility(View.VISIBLE);
            imageButtonText.setText(tab.getText());
        }

        spec.setIndicator(tabview);
        spec.setContent(intent);

        // The notifications and More specs are remembered so their content intents can be replaced
        // later.
        if (TABTAG_PUSH.equals(tab.getTag())) {
            pushTab = spec;
        } else if (TABTAG_MORE.equals(tab.getTag())) {
            moreTab = spec;
            moreTabIntent = intent;
        }

        tabHost.addTab(spec);
    }

    /**
     * On phones with more than MAX_TABS_COUNT tabs, the first four become buttons and the rest go
     * into the More menu. Tablets always show every tab.
     */
    private void addTabs() {
        boolean displayOverflowTab = !DimensionUtils.isTablet(this) && tabs.size() > MAX_TABS_COUNT;

        int maxNumTabs = displayOverflowTab ? MAX_TABS_COUNT - 1 : tabs.size();

        // A view onto tabs. If an activity class fails to resolve, that tab is skipped, and the
        // bar then has fewer buttons than maxNumTabs.
        List<MainTab> mainTabs = tabs.subList(0, maxNumTabs);
        for (MainTab tab : mainTabs) {
            try {
                Intent intent = new Intent(this, Class.forName(tab.getActivityCanonicalClassPath()));
                addTab(tab, intent);
            } catch (ClassNotFoundException e) {
                String.format("Unable to resolve tag classname: %s. Skipping...",
                        tab.getActivityCanonicalClassPath());
            }
        }

        if (displayOverflowTab) {
            // The More tab has no fragment class and no badge. Its entries are the overflow tabs,
            // passed to MoreMenuActivity as the "moremenu_entries" parcelable list.
            MainTab tab = new MainTab(
                    TABTAG_MORE,
                    getResources().getString(ResourceUtils.getResourceId(MainTabsActivity.this, "zclicker_ids_lbl_tab_more", ResourceType.STRING)),
                    ResourceUtils.getResourceId(MainTabsActivity.this, "zclicker_selector_tab_btn_more_states", ResourceType.DRAWABLE),
                    MoreMenuActivity.class.getCanonicalName(),
                    null,
                    false);

            List<MainTab> overflowTabs = tabs.subList(maxNumTabs, tabs.size());
            ArrayList<MainTab> menuEntries = new ArrayList<>(overflowTabs);

            try {
                Intent intent = new Intent(this, Class.forName(tab.getActivityCanonicalClassPath()));
                intent.putParcelableArrayListExtra("moremenu_entries", menuEntries);

                addTab(tab, intent);
            } catch (ClassNotFoundException e) {
                String.format("Unable to resolve tag classname: %s. Skipping...",
                        tab.getActivityCanonicalClassPath());
            }
        }
    }

    /**
     * Adds tabs in bar order: home, how-to, camera, notifications, collection, settings. Camera
     * and collection are always added; only the notifications tab has a badge.
     */
    private void initTabs() {
        if (displayHome) {
            tabs.add(new MainTab(
                    TABTAG_HOME,
                    getResources().getString(ResourceUtils.getResourceId(MainTabsActivity.this, "zclicker_ids_lbl_tab_home", ResourceType.STRING)),
                    ResourceUtils.getResourceId(MainTabsActivity.this, "zclicker_selector_tab_btn_home_states", ResourceType.DRAWABLE),
                    HomeActivity.class.getCanonicalName(),
                    WebTabFragment.class.getCanonicalName(),
                    false));
        }

        if (displayHowTo) {
            tabs.add(new MainTab(
                    TABTAG_HOWTO,
                    getResources().getString(ResourceUtils.getResourceId(MainTabsActivity.this, "zclicker_ids_lbl_tab_how_to", ResourceType.STRING)),
                    ResourceUtils.getResourceId(MainTabsActivity.this, "zclicker_selector_tab_btn_howto_states", ResourceType.DRAWABLE),
                    HowToActivity.class.getCanonicalName(),
                    WebTabFragment.class.getCanonicalName(),
                    false));
        }

        tabs.add(new MainTab(
                TABTAG_CAMERA,
                getResources().getString(ResourceUtils.getResourceId(MainTabsActivity.this, "zclicker_ids_lbl_tab_camera", ResourceType.STRING)),
                ResourceUtils.getResourceId(MainTabsActivity.this, "zclicker_selector_tab_btn_camera_states", ResourceType.DRAWABLE),
                CameraCaptureActivity.class.getCanonicalName(),
                CameraCaptureFragment.class.getCanonicalName(),
                false));

        if (displayPush) {
            tabs.add(new MainTab(
                    TABTAG_PUSH,
                    getResources().getString(ResourceUtils.getResourceId(MainTabsActivity.this, "zclicker_ids_lbl_tab_notifications", ResourceType.STRING)),
                    ResourceUtils.getResourceId(MainTabsActivity.this, "zclicker_selector_tab_btn_push_states", ResourceType.DRAWABLE),
                    NotificationListActivity.class.getCanonicalName(),
                    NotificationListFragment.class.getCanonicalName(),
                    true));
        }

        tabs.add(new MainTab(
                TABTAG_COLLECTION,
                getResources().getString(ResourceUtils.getResourceId(MainTabsActivity.this, "zclicker_ids_lbl_tab_collection", ResourceType.STRING)),
                ResourceUtils.getResourceId(MainTabsActivity.this, "zclicker_selector_tab_btn_categories_states", ResourceType.DRAWABLE),
                CategoriesActivity.class.getCanonicalName(),
                CollectionsContainerFragment.class.getCanonicalName(),
                false));

        if (displaySettings) {
            tabs.add(new MainTab(
                    TABTAG_SETTINGS,
                    getResources().getString(ResourceUtils.getResourceId(MainTabsActivity.this, "zclicker_ids_lbl_tab_settings", ResourceType.STRING)),
                    ResourceUtils.getResourceId(MainTabsActivity.this, "zclicker_selector_tab_btn_settings_states", ResourceType.DRAWABLE),
                    SettingsActivity.class.getCanonicalName(),
                    SettingsFragment.class.getCanonicalName(),
                    false));
        }
    }

    /**
     * Uses the same test as addTabs, so it is true exactly when a More tab was built.
     */
    public boolean shouldShowMoreMenu() {
        return !DimensionUtils.isTablet(this) && tabs.size() > MAX_TABS_COUNT;
    }

    /**
     * Opens the More tab on the sub-screen named by subtag. It relies on addTabs having created
     * moreTab, which only happens when shouldShowMoreMenu() is true.
     */
    protected void showMoreMenuSubscreen(String subtag) {
        if (moreTabIntent != null) {
            moreTabIntent.putExtra("moremenu_tabtag", subtag);
        }

        // The content is set again so the changed extra reaches the More activity.
        // tabButtonClicked then brings that activity back to its root, which is where the
        // sub-screen extra is read.
        moreTab.setContent(moreTabIntent);

        tabHost.setCurrentTabByTag(MainTabsActivity.TABTAG_MORE);
        ((BaseActivity) getCurrentActivity()).tabButtonClicked();
    }

    protected void showNotificationDetails(Bundle bundle) {
        // A null or empty bundle is ignored, which keeps this safe to call from every onResume.
        if ( (null != bundle) && (0 < bundle.size()) ) {
            Intent intent = new Intent(this, NotificationListActivity.class);
            // This is important! Without this line the intent that opened this won't be passed
            // to the NotificationListActivity
            intent.putExtras(bundle);

            // Requires the notifications tab, since pushTab is only set when push is enabled.
            pushTab.setContent(intent);
            tabHost.setCurrentTabByTag(MainTabsActivity.TABTAG_PUSH);

            // Clear the intent response since we've processed it
            getIntent().replaceExtras(new Bundle());
        }
    }

    /**
     * Logs the switch, pauses the tab being left, shows tabTag, records it with pushTabIndex, and
     * then resumes the new tab activity. tabTag must not be null, because a switch on a null
     * String throws NullPointerException; unknown tags are logged as INVALID_KEY.
     */
    public void switchToTabWithFragment(String tabTag, Fragment fragment) {
    	DebugKey debugKey = DebugKey.INVALID_KEY;
    	switch (tabTag) {
			case TABTAG_HOME:
				debugKey = DebugKey.TAB_SWITCH_HOME;
				break;
			case TABTAG_HOWTO:
				debugKey = DebugKey.TAB_SWITCH_HOWTO;
				break;
			case TABTAG_CAMERA:
				debugKey = DebugKey.TAB_SWITCH_SCAN;
				break;
			case TABTAG_COLLECTION:
				debugKey = DebugKey.TAB_SWITCH_COLLECTION;
				break;
			case TABTAG_SETTINGS:
				debugKey = DebugKey.TAB_SWITCH_SETTINGS;
				break;
			case TABTAG_PUSH:
				debugKey = DebugKey.TAB_SWITCH_PUSH;
				break;
			case TABTAG_MORE:
				debugKey = DebugKey.TAB_SWITCH_MORE;
				break;
		}
    	DebugTrace.logEventWithLabel(this, debugKey, "Switch Tab: " + tabTag.toUpperCase());
    	
        ((BaseActivity) getLocalActivityManager().getCurrentActivity()).tabWillPause();
        tabHost.setCurrentTabByTag(tabTag);
        pushTabIndex(tabTag);
        nextFragment = fragment;

        // Fetched after setCurrentTabByTag, so the tab's activity has been started. A fragment is
        // passed on only when one was given.
        BaseActivity activity = (BaseActivity) getLocalActivityManager().getActivity(tabTag);
        activity.tabDidResume();
        if (null != nextFragment) {
            activity.setNextFragment(nextFragment);
        }
        DebugTrace.logEvent(this, debugKey);
    }

    public void switchToTabWithTag(String tag) {
        // Finds the tab button by its tag and runs it through onClick, so the double-tap throttle,
        // the disabled-switching check and button selection all apply. Badge views carry a
        // different tag, so they never match.
        ImageButton imageButton = (ImageButton) getTabHost().getTabWidget().findViewWithTag(tag);
        if (imageButton != null) {
            onClick(imageButton);
        } else {
            String.format("switching to tab \"%s\" failed, tab not found", tag);
        }
    }

    /**
     * Shows collections either in its own tab or as a More-menu sub-screen. With
     * shouldSaveTabHistory, the tab being left and the tab that hosts collections are pushed onto
     * the tab history; otherwise the history is reset.
     */
    public void transitionToCollectionsScreen(boolean shouldSaveTabHistory) {
        boolean collectionTabExists = tabHost.getTabWidget().findViewWithTag(TABTAG_COLLECTION) != null;

        // evaluate which tab is opened given that Collections tab is opened
        String currentTabTag = shouldSaveTabHistory ? tabHost.getCurrentTabTag() : null;
        // The tab that actually hosts collections: its own tab if the bar has one, otherwise More.
        String parentTabTag = collectionTabExists ? TABTAG_COLLECTION : TABTAG_MORE;

        if (collectionTabExists) {
            switchToTabWithTag(TABTAG_COLLECTION);
        } else {
            showMoreMenuSubscreen(TABTAG_COLLECTION);
        }

        // For example, going from home on a phone whose collections entry is in More pushes "home"
        // and then "more".
        if (StringUtils.isValidString(currentTabTag)) {
            // a tab identified by currentTabTag exists in the tab history stack,
            // push parentTabTag so that tab history logic will know what to process
            pushTabIndex(currentTabTag);
            pushTabIndex(parentTabTag);
        } else {
            // tab history stack can be empty at this time
            initializeTabHistory();
        }
    }

    /**
     * Sets the badge of the tab tagged tabTag. With showActualCount, badgeCount replaces the shown
     * number; otherwise it is added to the number shown (for example, "3" plus 2 gives 5). Text
     * that does not parse as a number, such as an empty badge, gives 0.
     */
    public void updateBadgeForTab(String tabTag, int badgeCount, boolean showActualCount) {

        TextView imageButtonBadge = getTabHost().getTabWidget().findViewWithTag(String.format("%s_%s", tabTag, TABTAG_BADGE));
        if (imageButtonBadge != null) {
            int count;

            if (showActualCount) {
                count = badgeCount;
            } else {
                try {
                    count = Integer.parseInt(imageButtonBadge.getText().toString()) + badgeCount;
                } catch (NumberFormatException e) {
                    count = 0;
                }
            }

            // A count of zero or less hides the badge but leaves its old text in place. A later
            // relative update then adds to that hidden number.
            if (count > 0) {
                imageButtonBadge.setText(String.valueOf(count));
                imageButtonBadge.setVisibility(View.VISIBLE);
            } else {
                imageButtonBadge.setVisibility(View.GONE);
            }
        } else {
            String.format("updating badge for tab \"%s\" failed, badge not found", tabTag);
        }
    }

    /**
     * Updates the notification tab badge with the number of unread notifications
     */
    protected void updateNotificationBadgeCount() {
        // Uses the unread count as an absolute value, so repeated calls do not add up.
        updateBadgeForTab(TABTAG_PUSH, NotificationsManager.sharedInstance().getUnreadNotificationCount(), true);
    }
}
