package jp.co.velralio.tamago.clicker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.collection.LruCache;
import androidx.core.util.Pair;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import jp.co.velralio.tamago.clicker.controller.audio.SoundManager;
import jp.co.velralio.tamago.clicker.controller.db.DatabaseHelper;
import jp.co.velralio.tamago.clicker.controller.push.NotificationsConstants;
import jp.co.velralio.tamago.clicker.controller.receiver.ApiBroadcastManager;
import jp.co.velralio.tamago.clicker.controller.util.app.AppLog;
import jp.co.velralio.tamago.clicker.controller.util.appirater.Appirater;
import jp.co.velralio.tamago.clicker.controller.util.image.ImageUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ExternalDataUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.CustomizableSettingsUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.SharedPreferencesUtils;
import jp.co.velralio.tamago.clicker.sdk.AlertDismissListener;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import jp.co.velralio.tamago.clicker.sdk.ClickerWebView;
import jp.co.velralio.tamago.clicker.sdk.HostApplicationDialogManager;
import jp.co.velralio.tamago.clicker.sdk.ProgressDialogManager;
import jp.co.velralio.tamago.clicker.sdk.UrlType;
import jp.co.velralio.tamago.clicker.sdk.ini.INIParser;

/**
 * Holds the process-wide state of the Clicker: the contexts, the host app listeners, the screen
 * lifecycle flags and the bitmap caches. It also initializes the Clicker and relays the host app
 * API calls to the Clicker screens as local broadcasts.
 */
public final class BookmarkClicker {

    /** The application context, set once per process by initializeApp. */
    private static Context appContext;

    /** The host app context, set by initializeSDK and cleared by uninitializeSDK. */
    private static Context hostAppContext;

    private static ClickerSDK.OnLoadUrlListener onLoadUrlListener;
    private static ClickerSDK.OnClickerResumeListener onClickerResumeListener;

    /** Read and written from several threads. */
    private static volatile boolean isClickerStarted = false;
    private static boolean isClosing = false;
    private static boolean isUpgrading = false;
    private static boolean isAppiraterFirstLaunch = false;
    private static boolean isAppiraterEnabled = false;
    private static boolean isFromBG = false;
    private static boolean isFromOnPause = false;
    private static boolean isBackPressed = false;
    private static boolean shouldNotCheckValidity = false;

    /** The web cookie setting taken when the splash screen starts. */
    private static boolean isWebCookieEnabled = false;

    private static UUID deviceUUID;

    private static LruCache<String, Bitmap> viewCache;
    private static LruCache<String, Bitmap> bmpCache;

    private BookmarkClicker() {
    }

    /**
     * Initializes the Clicker once per process: reads the INI file, opens the database helper when
     * the database is current, and initializes the app log and the customizable settings that
     * are needed before any Clicker screen starts.
     *
     * @param appContext the application context
     */
    public static void initializeApp(Context appContext) {
        BookmarkClicker.appContext = appContext;

        INIParser.getInstance().readINIFile(appContext);

        // SplashActivity creates the helper only when the database still has to be built, so a
        // current database needs its helper here.
        if (DatabaseHelper.isDbOk(appContext)) {
            DatabaseHelper.initializeInstance(appContext, null);
        }

        AppLog.getInstance().initializeAppLog(appContext);
        SoundManager.initialize(appContext);

        String settings = (String) ResourceUtils.readRawResource(appContext, AppConstants.CONST_SETTINGS_JSON);
        isAppiraterEnabled = CustomizableSettingsUtils.getCustomizableBoolean(settings,
                AppConstants.KEY_SETTINGS_APPIRATER_ENABLED, AppConstants.DEFAULT_APPIRATER_ENABLED);

        // The settings value is only the initial one. A stored value is kept.
        SharedPreferences prefs = SharedPreferencesUtils.getSharedPref(appContext);
        if (!prefs.contains(AppConstants.PREF_GPS_ENABLED)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(AppConstants.PREF_GPS_ENABLED, CustomizableSettingsUtils.getCustomizableBoolean(settings,
                    AppConstants.KEY_SETTINGS_GPS_ENABLED, AppConstants.DEFAULT_GPS_ENABLED));
            editor.apply();
        }
    }

    /**
     * Prepares a start of the Clicker.
     *
     * @param appContext the application context of the host app
     * @param isMainLaunch true if the launch is triggered by the launcher icon or another action of the app itself
     * @return true if the INI file is valid and the Clicker can be started
     */
    public static boolean initializeSDK(Context appContext, boolean isMainLaunch) {
        hostAppContext = appContext;
        isClosing = false;

        SharedPreferences.Editor editor = SharedPreferencesUtils.getSharedPref(appContext).edit();
        editor.putBoolean(AppConstants.PREF_IS_STANDALONE, isMainLaunch);
        editor.apply();

        if (isAppiraterEnabled()) {
            String settings = (String) ResourceUtils.readRawResource(appContext, AppConstants.CONST_SETTINGS_JSON);
            Appirater appirater = Appirater.sharedInstance();
            appirater.setDaysBeforeReminding(appContext, CustomizableSettingsUtils.getCustomizableFloat(settings,
                    AppConstants.KEY_SETTINGS_APPIRATER_DAYS_BEFORE_REMINDING,
                    AppConstants.DEFAULT_APPIRATER_DAYS_BEFORE_REMINDING,
                    AppConstants.MIN_APPIRATER_DAYS_BEFORE_REMINDING,
                    AppConstants.MAX_APPIRATER_DAYS_BEFORE_REMINDING));
            appirater.setSignificantEventsUntilPrompt(appContext, CustomizableSettingsUtils.getCustomizableIntegerInRange(settings,
                    AppConstants.KEY_SETTINGS_APPIRATER_CAPTURE_COUNT,
                    AppConstants.DEFAULT_APPIRATER_CAPTURE_COUNT,
                    AppConstants.MIN_APPIRATER_CAPTURE_COUNT,
                    AppConstants.MAX_APPIRATER_CAPTURE_COUNT));
            appirater.setDaysUntilPrompt(appContext, CustomizableSettingsUtils.getCustomizableFloat(settings,
                    AppConstants.KEY_SETTINGS_APPIRATER_INITIAL_PROMPT_DAYS,
                    AppConstants.DEFAULT_APPIRATER_INITIAL_PROMPT_DAYS,
                    AppConstants.MIN_APPIRATER_INITIAL_PROMPT_DAYS,
                    AppConstants.MAX_APPIRATER_INITIAL_PROMPT_DAYS));
            // The launch is only counted here; the dialog is shown by the Clicker screens.
            appirater.appLaunched(appContext, false);
        }

        return INIParser.getInstance().hasValidINIFile(appContext);
    }

    /**
     * Disables the Clicker by clearing the static reference objects.
     */
    public static void uninitializeSDK() {
        hostAppContext = null;

        if (viewCache != null) {
            viewCache.evictAll();
        }
        if (bmpCache != null) {
            bmpCache.evictAll();
        }
    }

    /**
     * Shows the INI file error stored by the INI parser in a dialog.
     *
     * @param presentingContext the activity on which the dialog is shown
     * @param isMainLaunch true if the activity should be finished when the dialog is dismissed
     */
    public static void showINIFileError(Activity presentingContext, boolean isMainLaunch) {
        Pair<String, String> error = INIParser.getInstance().getError(presentingContext);
        if (error == null) {
            return;
        }

        // The parser stores the names of the string resources.
        HostApplicationDialogManager.setTitle(presentingContext.getString(
                ResourceUtils.getResourceId(presentingContext, error.first, ResourceType.STRING)));
        HostApplicationDialogManager.setMessage(presentingContext.getString(
                ResourceUtils.getResourceId(presentingContext, error.second, ResourceType.STRING)));
        HostApplicationDialogManager.setNegativeButtonText(null);
        HostApplicationDialogManager.setPositiveButtonText(null);
        HostApplicationDialogManager.setNegativeButtonListener(null);
        HostApplicationDialogManager.setPositiveButtonListener(null);
        HostApplicationDialogManager.setShouldShowDialog(true);
        HostApplicationDialogManager.showAlertDialog(presentingContext,
                isMainLaunch ? new AlertDismissListener(presentingContext) : null);
    }

    /**
     * Creates or upgrades the database. Exceptions are passed on to the caller.
     *
     * @param context the application context
     * @param listener the listener of the database creation and upgrade
     * @return true if the database could be opened
     */
    public static boolean initializeDatabase(Context context, DatabaseHelper.DbHelperListener listener) {
        return DatabaseHelper.initializeInstance(context, listener);
    }

    public static Context getHostAppContext() {
        return hostAppContext;
    }

    /**
     * Checks whether push notifications are enabled by the INI file.
     *
     * @param context the context
     * @return true if push notifications are enabled
     */
    public static boolean isPushEnabled(Context context) {
        if (context == null) {
            return false;
        }

        Map<String, String> contents = INIParser.getInstance().getContents(context,
                new String[]{INIParser.INI_PUSH_NOTIFICATION});
        return NotificationsConstants.PUSH_ENABLED_GROWTHPUSH.equals(contents.get(INIParser.INI_PUSH_NOTIFICATION));
    }

    /**
     * Gets the UUID of the device. It is made once from the Android ID, or at random on an
     * emulator, and kept in the preferences.
     *
     * @return the device UUID, or null before the Clicker is initialized
     */
    public static synchronized UUID getDeviceUUID() {
        if (deviceUUID == null && appContext != null) {
            SharedPreferences prefs = SharedPreferencesUtils.getSharedPref(appContext);
            String uuidString = prefs.getString(AppConstants.PREFS_UUID, null);

            if (uuidString != null) {
                deviceUUID = UUID.fromString(uuidString);
            } else {
                String androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (androidId != null && !AppConstants.CONST_EMULATOR_DEVICEID.equals(androidId)) {
                    deviceUUID = UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8));
                } else {
                    deviceUUID = UUID.randomUUID();
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(AppConstants.PREFS_UUID, deviceUUID.toString());
                editor.apply();
            }
        }
        return deviceUUID;
    }

    public static boolean getIsClickerStarted() {
        return isClickerStarted;
    }

    public static void setIsClickerStarted(boolean isClickerStarted) {
        BookmarkClicker.isClickerStarted = isClickerStarted;
    }

    public static boolean isClosing() {
        return isClosing;
    }

    public static void setIsClosing(boolean isClosing) {
        BookmarkClicker.isClosing = isClosing;
    }

    public static boolean isUpgrading() {
        return isUpgrading;
    }

    public static void setIsUpgrading(boolean isUpgrading) {
        BookmarkClicker.isUpgrading = isUpgrading;
    }

    public static boolean isAppiraterFirstLaunch() {
        return isAppiraterFirstLaunch;
    }

    public static void setIsAppiraterFirstLaunch(boolean isAppiraterFirstLaunch) {
        BookmarkClicker.isAppiraterFirstLaunch = isAppiraterFirstLaunch;
    }

    /**
     * Checks whether the rating prompt is enabled by the customizable settings.
     *
     * @return true if the rating prompt is enabled
     */
    public static boolean isAppiraterEnabled() {
        return isAppiraterEnabled;
    }

    public static boolean isFromBG() {
        return isFromBG;
    }

    public static void setIsFromBG(boolean isFromBG) {
        BookmarkClicker.isFromBG = isFromBG;
    }

    public static boolean isFromOnPause() {
        return isFromOnPause;
    }

    public static void setIsFromOnPause(boolean isFromOnPause) {
        BookmarkClicker.isFromOnPause = isFromOnPause;
    }

    public static boolean isBackPressed() {
        return isBackPressed;
    }

    public static void setIsBackPressed(boolean isBackPressed) {
        BookmarkClicker.isBackPressed = isBackPressed;
    }

    public static boolean shouldNotCheckValidity() {
        return shouldNotCheckValidity;
    }

    public static void setShouldNotCheckValidity(boolean shouldNotCheckValidity) {
        BookmarkClicker.shouldNotCheckValidity = shouldNotCheckValidity;
    }

    public static ClickerSDK.OnClickerResumeListener getOnClickerResumeListener() {
        return onClickerResumeListener;
    }

    public static void setOnClickerResumeListener(ClickerSDK.OnClickerResumeListener onClickerResumeListener) {
        BookmarkClicker.onClickerResumeListener = onClickerResumeListener;
    }

    public static ClickerSDK.OnLoadUrlListener getOnLoadUrlListener() {
        return onLoadUrlListener;
    }

    public static void setOnLoadUrlListener(ClickerSDK.OnLoadUrlListener onLoadUrlListener) {
        BookmarkClicker.onLoadUrlListener = onLoadUrlListener;
    }

    /**
     * Tells the shown Clicker screen that the user cancelled loading the URL.
     */
    public static void onLoadUrlCancelled() {
        ApiBroadcastManager.sendLocalBroadcast(appContext, new Intent(ApiBroadcastManager.ACTION_ON_LOAD_URL_CANCELLED));
    }

    /**
     * Sends a URL of the host app to the shown Clicker screen.
     *
     * @param urlType the URL type
     * @param urlString the URL
     */
    public static void setUrl(UrlType urlType, String urlString) {
        Intent intent = new Intent(ApiBroadcastManager.ACTION_SET_URL);
        intent.putExtra(ApiBroadcastManager.EXTRA_SET_URL_TYPE, urlType.name());
        intent.putExtra(ApiBroadcastManager.EXTRA_SET_URL_STRING, urlString);
        ApiBroadcastManager.sendLocalBroadcast(hostAppContext, intent);
    }

    /**
     * Shows or hides the progress indicator of a Clicker web view.
     *
     * @param webView the web view
     * @param isAnimating true to show the progress indicator
     */
    public static void setProgressIndicatorVisibility(ClickerWebView webView, boolean isAnimating) {
        Intent intent = new Intent(ApiBroadcastManager.ACTION_SET_PROGRESS_INDICATOR_VISIBILITY);
        intent.putExtra(ApiBroadcastManager.EXTRA_SET_PROGRESS_INDICATOR_WEBVIEW, webView.name());
        intent.putExtra(ApiBroadcastManager.KEY_SET_PROGRESS_INDICATOR_VISIBILITY, isAnimating);
        ApiBroadcastManager.sendLocalBroadcast(hostAppContext, intent);
    }

    /**
     * Shows an error message in a Clicker web view.
     *
     * @param errorMessage the error message, can be HTML contents
     * @param webView the web view
     */
    public static void showErrorMessageInWebView(String errorMessage, ClickerWebView webView) {
        Intent intent = new Intent(ApiBroadcastManager.ACTION_SHOW_ERROR_MESSAGE_IN_WEBVIEW);
        intent.putExtra(ApiBroadcastManager.KEY_ERROR_MESSAGE, errorMessage);
        intent.putExtra(ApiBroadcastManager.KEY_SHOW_ERROR_MESSAGE_WEBVIEW, webView.name());
        ApiBroadcastManager.sendLocalBroadcast(hostAppContext, intent);
    }

    /**
     * Asks the shown Clicker screen to show the progress dialog.
     *
     * @param title the title of the dialog
     * @param message the message of the dialog
     * @param buttonTitle the title of the button
     * @param onClickListener called when the dialog is cancelled or its button is pressed
     */
    public static void sendBroadcastShowProgressDialog(String title, String message, String buttonTitle,
                                                       DialogInterface.OnClickListener onClickListener) {
        ProgressDialogManager.setProgressDialogOnCancelListener(onClickListener);

        Intent intent = new Intent(ApiBroadcastManager.ACTION_SHOW_PROGRESS_DIALOG);
        intent.putExtra(ApiBroadcastManager.EXTRA_PROGRESS_DIALOG_TITLE, title);
        intent.putExtra(ApiBroadcastManager.EXTRA_PROGRESS_DIALOG_MSG, message);
        intent.putExtra(ApiBroadcastManager.EXTRA_PROGRESS_DIALOG_BTN, buttonTitle);
        ApiBroadcastManager.sendLocalBroadcast(hostAppContext, intent);
    }

    /**
     * Hides the progress dialog. Runs on the main thread after the broadcasts already sent, so a
     * dialog asked for just before is hidden too.
     */
    public static void hideProgressDialog() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ProgressDialogManager.hideProgressDialog();
            }
        });
    }

    /**
     * Sets whether the location permission dialogs may be shown. Location is used only when the
     * customizable settings enable it and the dialogs may be shown.
     *
     * @param context the application context
     * @param shouldDisplayDialog true to display the dialogs
     */
    public static void configureGPSPermissionDialog(Context context, boolean shouldDisplayDialog) {
        String settings = (String) ResourceUtils.readRawResource(context, AppConstants.CONST_SETTINGS_JSON);
        boolean isGpsEnabled = CustomizableSettingsUtils.getCustomizableBoolean(settings,
                AppConstants.KEY_SETTINGS_GPS_ENABLED, AppConstants.DEFAULT_GPS_ENABLED);

        SharedPreferences.Editor editor = SharedPreferencesUtils.getSharedPref(context).edit();
        editor.putBoolean(AppConstants.PREF_DISPLAY_GPS_PERM_DIALOG, shouldDisplayDialog);
        editor.putBoolean(AppConstants.PREF_GPS_ENABLED, isGpsEnabled && shouldDisplayDialog);
        editor.apply();
    }

    /**
     * Sets whether the Clicker data is cleared on the next start.
     *
     * @param value true to clear the Clicker data
     */
    public static void setCleanupFlag(boolean value) {
        if (appContext == null) {
            return;
        }

        SharedPreferences.Editor editor = SharedPreferencesUtils.getSharedPref(appContext).edit();
        editor.putBoolean(AppConstants.PREF_SHOULD_CLEANUP_FLAG, value);
        editor.apply();
    }

    /**
     * Clears the saved pages, collections and history, the downloaded files and the bitmap caches
     * when the cleanup flag is set, then clears the flag. Runs on a worker thread.
     */
    public static void performCleanup() {
        if (appContext == null) {
            return;
        }

        if (!SharedPreferencesUtils.getSharedPref(appContext).getBoolean(AppConstants.PREF_SHOULD_CLEANUP_FLAG, false)) {
            return;
        }

        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        if (databaseHelper != null) {
            DatabaseHelper.clearDatabase(databaseHelper.getWritableDatabase());
        }

        ExternalDataUtils.cleanDownloadedFiles(appContext);
        ImageUtils.cleanBitmap(appContext);

        setCleanupFlag(false);
    }

    /**
     * Takes the web cookie setting for this start: the user's choice, or the customizable setting
     * until the user has chosen.
     *
     * @param context the application context
     */
    public static void initializeWebCookieEnabled(Context context) {
        SharedPreferences prefs = SharedPreferencesUtils.getSharedPref(context);

        if (!prefs.contains(AppConstants.PREF_WEB_COOKIE_ENABLED)) {
            String settings = (String) ResourceUtils.readRawResource(context, AppConstants.CONST_SETTINGS_JSON);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(AppConstants.PREF_WEB_COOKIE_ENABLED, CustomizableSettingsUtils.getCustomizableBoolean(settings,
                    AppConstants.KEY_SETTINGS_WEB_COOKIE_ENABLED, AppConstants.DEFAULT_WEB_COOKIE_ENABLED));
            editor.apply();
        }

        isWebCookieEnabled = prefs.getBoolean(AppConstants.PREF_WEB_COOKIE_ENABLED, AppConstants.DEFAULT_WEB_COOKIE_ENABLED);
    }

    public static boolean isWebCookieEnabled() {
        return isWebCookieEnabled;
    }

    /**
     * Gets the cache of the bitmaps made for views. Never null.
     *
     * @return the view bitmap cache
     */
    public static synchronized LruCache<String, Bitmap> getViewCache() {
        if (viewCache == null) {
            viewCache = createBitmapCache(AppConstants.CONST_DEVICE_VIEW_CACHE_PART);
        }
        return viewCache;
    }

    /**
     * Gets the cache of the raw bitmaps. Never null.
     *
     * @return the bitmap cache
     */
    public static synchronized LruCache<String, Bitmap> getBmpCache() {
        if (bmpCache == null) {
            bmpCache = createBitmapCache(AppConstants.CONST_DEVICE_BMP_CACHE_PART);
        }
        return bmpCache;
    }

    /**
     * Creates a bitmap cache sized in kilobytes to the given part of the maximum memory.
     */
    private static LruCache<String, Bitmap> createBitmapCache(int cacheParts) {
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / cacheParts);

        return new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }
}
