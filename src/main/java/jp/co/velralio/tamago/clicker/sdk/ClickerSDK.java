package jp.co.velralio.tamago.clicker.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.growthpush.GrowthPush;

import java.util.UUID;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.push.AppLifeCycleCallback;
import jp.co.velralio.tamago.clicker.controller.push.NotificationsReceiveHandler;
import jp.co.velralio.tamago.clicker.controller.receiver.ApiBroadcastManager;
import jp.co.velralio.tamago.clicker.controller.urlscheme.UrlSchemeManager;
import jp.co.velralio.tamago.clicker.controller.util.StringUtils;
import jp.co.velralio.tamago.clicker.controller.util.link.LinkUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.SharedPreferencesUtils;
import jp.co.velralio.tamago.clicker.controller.util.url.URLUtils;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.SplashActivity;
import jp.co.velralio.tamago.clicker.view.WebDisplayActivity;

/**
 * Class that declares public APIs for Clicker.
 */
public final class ClickerSDK {

    /** Intent extra key passed to MainTabsActivity when Clicker should be closed */
    public static final String FLAG_SHOULD_CLOSE_CLICKER = "shouldCloseClicker";

    /** Clicker SDK version */
    public static final String CLICKER_SDK_VERSION = "3.7.0";

    private static final String TAG = ClickerSDK.class.getSimpleName();

    /**
     * Used to check if Clicker is initialized.
     */
    private static volatile boolean isInitialized = false;


    /**
     * Callback that should be defined be the host app for handling Clicker URL loading and progress indicators
     */
    public interface OnLoadUrlListener {
        /**
         * Method inside the interface to handle onLoadUrl callback
         *
         * @param urlType The type of the URL
         * @param urlString The URL loaded in Clicker
         */
        void onLoadUrl(UrlType urlType, String urlString);

        /**
         * Method inside the interface to handle when a user cancels loading a URL in clicker.
         *
         * @param urlType The type of the URL
         * @param urlString This is the URL loaded in Clicker
         */
        boolean onLoadUrlCancelled(UrlType urlType, String urlString);
    }

    /**
     * Callback that can be defined to handle clicker open/close events
     */
    public interface OnClickerResumeListener {
        /**
         * Called when clicker is paused
         */
        void onClickerPaused();

        /**
         * Called when clicker is resumed
         */
        void onClickerResume();
    }

    /**
     * Callback that can be defined to handle clicker web view opening
     */
    public interface ClickerWebViewOpenListener {
        /**
         * Called when the clicker webview could not be opened
         */
        void onOpenFailed();
        /**
         * Called when the clicker webview opens
         */
        void onOpenSuccessful();
    }

    /**
     * Add a custom button to clicker's settings screen
     *
     * @param label         Button's text
     * @param section       The section where the button will be added, -1 is ignored
     * @param clickListener Callback to be invoked when the button is clicked,
     *                      can be null but then nothing will happen
     */
    public static void addButtonToSettingsScreen(String label, int section,
                                                 View.OnClickListener clickListener) {
        CustomSettingsButtonsManager.addCustomSettingsButton(section, label, clickListener);
    }

    /**
     * Shared by both public URL scheme methods, which differ only in isPreStart. A null activity
     * or a null or empty scheme returns false before the manager is reached.
     */
    private static boolean applyClickerURLScheme(Activity context, String urlScheme, boolean isPreStart) {

        String errorMsg = "";

        if (context == null) {
            errorMsg = "presentingContext cannot be null";
        } else if (urlScheme == null || urlScheme.isEmpty()) {
            errorMsg = "url is invalid";
        } else {
            UrlSchemeManager urlSchemeManager = UrlSchemeManager.getInstance();
            // The application context is passed, so the manager is given no reference to the
            // presenting activity.
            boolean urlSchemeApplied = urlSchemeManager.applyUrlScheme(context.getApplicationContext(), urlScheme, isPreStart);
            //Mark Clicker as not started once the URL scheme was applied
            if (urlSchemeApplied) {
                // Clearing the started flag lets a later startClicker pass its "already started"
                // check instead of returning early.
                BookmarkClicker.setIsClickerStarted(false);
            }
            return urlSchemeApplied;
        }
        logError("processClickerURLSchemePreStart", errorMsg);
        return false;
    }

    /**
     * Closes clicker
     */
    public static void closeClicker() {
        //Make sure Host app context is not null before trying to access it
        Context hostAppContext = BookmarkClicker.getHostAppContext();
        // Nothing is closed, and no broadcast is sent, while no host app context is available.
        if (hostAppContext == null) {
            logError("closeClicker", "ignoring closeClicker, host app context is null or clicker is not started");
            return;
        }

        //If MainTabsActivity is started it is told to close, otherwise a broadcast is sent
        if (MainTabsActivity.isMainTabsActivityStarted) {
            // The SDK is uninitialized before the close request is delivered, so it is already
            // torn down when the activity receives the flag.
            BookmarkClicker.uninitializeSDK();
            Intent mainTabsIntent = new Intent(hostAppContext, MainTabsActivity.class);
            // NEW_TASK is required because the host app context need not be an activity. CLEAR_TOP
            // brings the existing MainTabsActivity to the front, so that instance receives the
            // close extra.
            mainTabsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainTabsIntent.putExtra(FLAG_SHOULD_CLOSE_CLICKER, true);
            hostAppContext.startActivity(mainTabsIntent);
        } else {
            // The action string must match the one the close receiver registers for, or the
            // broadcast reaches no one.
            ApiBroadcastManager.sendLocalBroadcast(hostAppContext, new Intent("close_clicker"));
        }
    }

    /**
     * Get the device's UUID
     * @return a UUID instance
     */
    public static UUID getUUID() {
        return BookmarkClicker.getDeviceUUID();
    }

    /**
     * Hide an AlertDialog if it is displayed
     */
    public static void hideAlertDialog() {
        HostApplicationDialogManager.hideAlertDialog();
    }

    /**
     * Hide the progress dialog if showing
     */
    public static void hideProgressDialog() {
        BookmarkClicker.hideProgressDialog();
    }

    /**
     * This method is required by apps using Notifications feature in order to work properly
     *
     * @param applicationContext The host app's Application
     */
    public static void initializeClicker(Application applicationContext) {
        // A null argument returns before the flag is set, so a later call with a valid Application
        // still initializes.
        if (applicationContext == null) {
            logError("initializeClicker", "presentingContext cannot be null");
            return;
        }

        //Make sure that clicker can be initialized only once per session
        synchronized (ClickerSDK.class) {
            if (isInitialized) {
                return;
            } else {
                isInitialized = true;
            }
        }

        Context appContext = applicationContext.getApplicationContext();
        BookmarkClicker.initializeApp(appContext);
    }

    /**
     * This method is required by apps using Notifications feature in order to work properly
     *
     * @param applicationContext The host app's Application
     * @param notificationsAppID The AppId used for Notifications
     * @param notificationsSecretKey The SecretKey used for Notifications
     * @param senderId The SenderId used for Notifications
     * @param isDevelopment the debug flag stored for Notifications
     */
    public static void initializeNotifications(Application applicationContext,
                                               String notificationsAppID,
                                               String notificationsSecretKey,
                                               String senderId,
                                               boolean isDevelopment) {

        if (applicationContext == null) {
            logError("initializeNotifications", "applicationContext cannot be null");
            return;
        }
        //Make sure that this method is called after clicker is initialized
        initializeClicker(applicationContext);

        //Put notification info shared preferences
        if (BookmarkClicker.isPushEnabled(applicationContext)){
            SharedPreferences sharedPreferences = SharedPreferencesUtils.getSharedPref(applicationContext);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // put secret key in shared preferences
            editor.putString("pref_notifications_secret_key", notificationsSecretKey);
            //Flush app ID in shared preferences
            editor.putString("pref_notifications_app_id", notificationsAppID);
            //Flush sender ID in shared preferences
            editor.putString("pref_google_cloud_sender_id", senderId);
            //Flush the isDevelopment (isDebug) boolean
            editor.putBoolean("pref_is_notif_debug", isDevelopment);
            // commit() writes synchronously, so the values are stored before
            // NotificationsManager.init runs. Renaming a key would leave values saved under the
            // old name unread.
            editor.commit();

            //Init Notifications manager before using this service
            NotificationsManager.init(applicationContext.getApplicationContext());

            //Initialize Notifications auto track
            applicationContext.registerActivityLifecycleCallbacks(AppLifeCycleCallback.sharedInstance());

            //Handle received notifications
            GrowthPush.getInstance().setReceiveHandler(new NotificationsReceiveHandler(applicationContext));
        }
    }


    /**
     * Launches the host app's launch activity and finishes the given activity
     */
    protected static void launchHostApp(Activity presentingContext) {

        // getLaunchIntentForPackage returns null when the package has no launcher activity. In
        // that case nothing happens and the activity is not finished.
        Intent launchIntent = presentingContext.getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(presentingContext.getBaseContext().getPackageName());
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // finish() only schedules the activity to close, so startActivity on it still works on
            // the next line.
            presentingContext.finish();
            presentingContext.startActivity(launchIntent);
        }
    }

    /**
     * Will launch Clicker
     * @param shouldAutoTrackOnly Indicates whether the launch comes from a notification
     * @param shouldStartOnForegroundOnly Indicates whether this is a main launch; the caller is finished afterwards
     */
    protected static void launchSplashActivity(Activity caller, Bundle extras, boolean shouldAutoTrackOnly, boolean shouldStartOnForegroundOnly) {
        // Flag combinations: notification only gives "notification_action" with NEW_TASK. Main
        // launch only gives MAIN with LAUNCHER and CLEAR_TOP. With both set, the action stays
        // "notification_action" while the category and CLEAR_TOP come from the main launch. With
        // neither, the intent carries no action and no flags.
        Intent intent = new Intent(caller, SplashActivity.class);

        if (extras != null) {
            intent.putExtras(extras);
        }

        if (shouldAutoTrackOnly) {
            intent.setAction("notification_action");
        } else if (shouldStartOnForegroundOnly) {
            intent.setAction(Intent.ACTION_MAIN);
        }

        if (shouldStartOnForegroundOnly) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // setFlags replaces any flags already on the intent rather than adding to them.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else if (shouldAutoTrackOnly) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // A missing activity is caught and logged, so the caller's own flow continues.
        try {
            caller.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            String err = exception.getLocalizedMessage();
            logError("launchSplashActivity", err);
        }
        // The caller is finished on a main launch even when startActivity failed.
        if (shouldStartOnForegroundOnly) {
            caller.finish();
        }
    }

    private static void logError(String methodName, String errorMsg) {
        String temp = String.format("(%s) %s", methodName, errorMsg);
    }

    /**
     * Opens a WebView containing the defined URL.
     * @param presentingContext The activity displaying the WebView
     * @param urlString Url string that will be loaded in  the WebView
     * @param titleTxtFormat If this is not null, it will be displayed in the title bar
     * @param isFull Passed to the WebView screen as the "isFull" extra
     * @param listener Notified whether the WebView was opened, can be null
     */
    public static void openClickerWebView(Activity presentingContext, String urlString, String titleTxtFormat,
                                          boolean isFull, ClickerWebViewOpenListener listener) {

        //Ensure input is always a valid string and has a valid protocol scheme
        if (presentingContext == null || !StringUtils.isValidString(urlString) || !URLUtils.isValidUrlAndProtocol(urlString)) {
            // A null activity, an invalid string or a URL without a valid protocol all report
            // failure and open nothing.
            if (listener != null){
                listener.onOpenFailed();
            }
            return;
        }

        // replaceUrl runs first, then push tag values are substituted into its result.
        String content = LinkUtils.replacePushTagValueInUrl(presentingContext, LinkUtils.replaceUrl(urlString));

        Intent intent = new Intent(presentingContext, WebDisplayActivity.class);
        Uri data = Uri.parse(content);
        intent.setData(data);
        // These extras are looked up by these exact string keys on the receiving side.
        intent.putExtra("EXTRA_KEY_ISFROMHOSTAPP", true);
        intent.putExtra("KEY_CUSTOM_TITLE", StringUtils.formatCaretWithNewLine(titleTxtFormat));
        intent.putExtra("isFull", isFull);
        presentingContext.startActivity(intent);

        // Success only means startActivity did not throw. An exception from it propagates, so
        // neither callback runs.
        if (listener != null){
            listener.onOpenSuccessful();
        }
    }

    /**
     * Method used by the app to process the URL scheme and handle different URL scheme types
     *
     * @param presentingContext The current activity which will be the parent of any new screens
     * @param urlScheme The URL Scheme used for Deep linking
     * @return true if the URL scheme was applied, else false
     */
    public static boolean processClickerURLScheme(Activity presentingContext, String urlScheme) {
        return applyClickerURLScheme(presentingContext, urlScheme, false);
    }

    /**
     * Method used by the app to process the URL scheme when Clicker is in pre-start state and handle different URL scheme types
     *
     * @param presentingContext The current activity which will be the parent of any new screens
     * @param urlScheme The URL Scheme used for Deep linking
     * @return true if the URL scheme was applied, else false
     */
    public static boolean processClickerURLSchemePreStart(Activity presentingContext, String urlScheme) {
        return applyClickerURLScheme(presentingContext, urlScheme, true);
    }

    /**
     * Set if Clicker should display location permission dialog.
     *
     * @param presentingContext The current activity which will be the parent of any new screens
     *
     * @param shouldDisplayDialog true to display dialog, else no dialog will be displayed
     */
    public static void setDisplaysLocationPermissionDialog(Activity presentingContext, boolean shouldDisplayDialog) {
        if (presentingContext == null) {
            logError("setDisplaysLocationPermissionDialog", "presentingContext cannot be null");
            return;
        }

        // Only the application context is passed on.
        BookmarkClicker.configureGPSPermissionDialog(presentingContext.getApplicationContext(), shouldDisplayDialog);
    }

    /**
     * Set a global onClickerResumeListener
     *
     * @param onClickerResumeListener Listener that will receive Clicker pause/resume callbacks
     */
    public static void setOnClickerResumeListener(OnClickerResumeListener onClickerResumeListener) {
        BookmarkClicker.setOnClickerResumeListener(onClickerResumeListener);
    }

    /**
     * Set a global onLoadUrlListener
     *
     * @param onLoadUrlListener Listener that will receive callbacks for URL loading
     */
    public static void setOnLoadUrlListener(OnLoadUrlListener onLoadUrlListener) {
        // Null is still stored after logging. Afterwards setProgressIndicatorVisibility, setUrl
        // and showErrorMessageInWebView all refuse to act.
        if (onLoadUrlListener == null) {
            logError("setOnLoadUrlListener", "OnLoadUrlListener is set to null");
        }
        BookmarkClicker.setOnLoadUrlListener(onLoadUrlListener);
    }

    /**
     * Set the progress bar visibility for a specific web view
     *
     * @param webView The web view
     * @param isAnimating True if the progress bar should be visible, false otherwise
     */
    public static void setProgressIndicatorVisibility(ClickerWebView webView, boolean isAnimating) {
        String errorMssg = "";
        // The listener is checked first, so when it is missing a null webView is not reported
        // separately.
        if (BookmarkClicker.getOnLoadUrlListener() == null) {
            errorMssg = "onLoadUrlListener cannot be null";
        } else if (webView == null) {
            errorMssg = "webView cannot be null";
        } else {
            BookmarkClicker.setProgressIndicatorVisibility(webView, isAnimating);
            return;
        }
        logError("setProgressIndicatorVisibility", errorMssg);
    }

    /**
     * Sets the Clicker cleanup flag
     * @param value Value of the flag for apps forcing Clicker cleanup
     */
    public static void setShouldCleanup(boolean value) {
        BookmarkClicker.setCleanupFlag(value);
    }

    /**
     * Set a url
     * @param urlType The urlType
     * @param urlString The urlstring
     */
    public static void setUrl(UrlType urlType, String urlString) {
        String errorMssg = "";
        // Checks run in order: listener, then type, then URL. Only the first failure is logged.
        if (BookmarkClicker.getOnLoadUrlListener() == null) {
            errorMssg = "onLoadUrlListener cannot be null";
        } else if (urlType == null) {
            errorMssg = "urlType cannot be null";
        } else if (StringUtils.isValidString(urlString)){
             BookmarkClicker.setUrl(urlType, urlString);
             return;
        } else {
            errorMssg = "url cannot be null/empty";
        }
        logError("setUrl", errorMssg);
    }

    /**
     * show an AlertDialog
     *
     * @param title                The dialog's title
     * @param message              The dialog's message
     * @param positiveButtonTitle  The title of the button that defines a positive action
     * @param negativeButtonTitle  The title of the button that defines a negative action
     * @param positiveButtonAction The positive button's onClickListener (can be null)
     * @param negativeButtonAction The negative button's onClickListener (can be null)
     */
    public static void showAlertDialog(String title, String message,
                                       String positiveButtonTitle, String negativeButtonTitle,
                                       DialogInterface.OnClickListener positiveButtonAction,
                                       DialogInterface.OnClickListener negativeButtonAction) {

        //All the method params are saved so they can be used when showAlertDialog will be called
        HostApplicationDialogManager.setTitle(title);
        // These values are held statically until a dialog is built from them. A second call before
        // display overwrites the first.
        HostApplicationDialogManager.setMessage(message);
        HostApplicationDialogManager.setNegativeButtonText(negativeButtonTitle);
        HostApplicationDialogManager.setPositiveButtonText(positiveButtonTitle);
        HostApplicationDialogManager.setNegativeButtonListener(negativeButtonAction);
        HostApplicationDialogManager.setPositiveButtonListener(positiveButtonAction);
        // The pending flag lets HostApplicationDialogManager.showAlertDialog display the dialog
        // later, even if no receiver handles the broadcast now.
        HostApplicationDialogManager.setShouldShowDialog(true);

        Intent showAlertDialogIntent = new Intent("ACTION_SHOW_ALERT_DIALOG_BROADCAST_ID");
        ApiBroadcastManager.sendLocalBroadcast(BookmarkClicker.getHostAppContext(), showAlertDialogIntent);
    }

    /**
     * Show error message in web view
     * @param errorMessage Error message that can be HTML contents
     * @param webView the Web view where the error message should be displayed
     */
    public static void showErrorMessageInWebView (String errorMessage, ClickerWebView webView) {
        String errorMssg = "";
        if (BookmarkClicker.getOnLoadUrlListener() == null) {
            errorMssg = "onLoadUrlListener cannot be null";
        } else if (webView == null) {
            errorMssg = "webView cannot be null";
        } else {
            // A null message is replaced with an empty string, so an empty error is still shown
            // rather than the call being dropped.
            if (errorMessage == null) {
                errorMessage = "";
                logError("showErrorMessageInWebView", "message is null");
            }
            BookmarkClicker.showErrorMessageInWebView(errorMessage, webView);
            return;
        }
        logError("showErrorMessageInWebView", errorMssg);
    }

    /**
     * show the progress dialog on the screen
     *
     * @param title          the title of the alert dialog
     * @param message        the message for the dialog
     * @param buttonTitle    the title of the button
     * @param onClickListener the onClickListener of the button
     */
    public static void showProgressDialog(String title, String message,
                                          String buttonTitle,DialogInterface.OnClickListener
                                                  onClickListener) {

        //We should make sure that at least a title or message is not empty
        //If both are null or empty don't show this dialog
        if ((title == null || title.isEmpty()) && (message == null || message.isEmpty())) {
            // At least one of title or message must be non-empty. The button title and listener
            // are not checked.
            logError("showProgressDialog", "title and message are invalid");
            return;
        }
        BookmarkClicker.sendBroadcastShowProgressDialog(title, message,
                buttonTitle, onClickListener);
    }

    /**
     * Method used by the app to start Bookmark Clicker activity if it is in pre-start state or has no context initialized
     *
     * @param presentingContext The hosting application activity which will be the parent
     * @param isMainLaunch A boolean specifying if clicker launch is triggered by launcher icon or another action
     */
    public static void startClicker(Activity presentingContext, boolean isMainLaunch) {
        if (presentingContext == null) {
            logError("startClicker", "presentingContext cannot be null");
            return;
        } else if (BookmarkClicker.getIsClickerStarted()) {
            logError("startClicker", "Clicker is already started");
            return;
        }

        // This has no effect if initialization already happened.
        initializeClicker(presentingContext.getApplication());

        boolean initSuccessful = BookmarkClicker.initializeSDK(presentingContext.getApplicationContext(), isMainLaunch);

        if (initSuccessful) {
            //Mark that the application was started
            BookmarkClicker.setIsClickerStarted(true);
            launchSplashActivity(presentingContext, null, false, isMainLaunch);
        } else {
            // On failure the started flag stays false, so startClicker can be called again.
            BookmarkClicker.showINIFileError(presentingContext, isMainLaunch);
            logError("startClicker", "initialization failed");
        }
    }
}
