package jp.co.velralio.tamago.clicker.view.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.location.FusedLocationRetriever;
import jp.co.velralio.tamago.clicker.controller.receiver.ApiBroadcastManager;
import jp.co.velralio.tamago.clicker.controller.rvs.servercheck.RVSCheckManager;
import jp.co.velralio.tamago.clicker.controller.urlscheme.UrlSchemeManager;
import jp.co.velralio.tamago.clicker.controller.util.StringUtils;
import jp.co.velralio.tamago.clicker.controller.util.appirater.Appirater;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.ui.AlertUtils;
import jp.co.velralio.tamago.clicker.controller.util.ui.DimensionUtils;
import jp.co.velralio.tamago.clicker.model.Url;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import jp.co.velralio.tamago.clicker.sdk.ClickerWebView;
import jp.co.velralio.tamago.clicker.sdk.HostApplicationDialogManager;
import jp.co.velralio.tamago.clicker.sdk.ProgressDialogManager;
import jp.co.velralio.tamago.clicker.sdk.UrlType;
import jp.co.velralio.tamago.clicker.view.fragment.WebTabFragment;

/**
 * The Class BaseActivity.
 */
public abstract class BaseActivity extends FragmentActivity implements DialogInterface.OnCancelListener,
        DialogInterface.OnClickListener, View.OnClickListener, ApiBroadcastManager.ApiBroadcastListener {

    /** The Constant EXTRA_KEY_CUSTOM_TITLE. */
    public static final String EXTRA_KEY_CUSTOM_TITLE = "KEY_CUSTOM_TITLE";

    public static final String EXTRA_KEY_ENABLE_WEBVIEW_FULLSCREEN = "KEY_ENABLE_WEBVIEW_FULLSCREEN";

    /** The Constant TAG. */
    static final String TAG = "BaseActivity";

    /** The is a flag to indicate that the activity is launched by host application or not. */
    public static boolean isFromHostApp;

    /** The is bgtriggered. */
    public static boolean isBGTriggered;

    /** The last known location. */
    public static Location lastLocation;

    /**
     * Whether onCreate has already been called with a saved instance state.
     */
    private static boolean isSavedInstanceCalled;

    /**
     * This is static, so all activities share it. The URL-scheme error dialog is shown once per
     * error across activity switches, until onCancel or onClick clears it.
     */
    protected static boolean isUrlSchemeErrorDialogDisplayed;

    /** Custom title support flag. */
    protected boolean customTitleSupported = false;

    /** Relevant screen dimensions. */
    protected int screenWidth = 0;

    /** The screen height. */
    protected int screenHeight = 0;

    /** The ImageView to be used to display plugin results. */
    ImageView result;

    /** The api broadcast manager. */
    private ApiBroadcastManager apiBroadcastManager;

    /** The next fragment. */
    private Fragment nextFragment = null;

    /**
     * While true, onKeyDown consumes every key. Every onResume resets it to false.
     */
    boolean isSwitchScreenDisabled = false;

    /**
     * Cancel load url.
     */
    private void cancelLoadUrl() {
        // The base getLoadedUrl returns null, so nothing happens unless a subclass supplies the
        // loaded url. The url string is cleared before the object is stored back, so the cancelled
        // string is not kept. The listener's return value is recorded per url type.
        Url urlObject = getLoadedUrl();
        ClickerSDK.OnLoadUrlListener onLoadUrlListener = BookmarkClicker.getOnLoadUrlListener();
        if (onLoadUrlListener != null && urlObject != null) {
            boolean isLoadedUrlCancelled = onLoadUrlListener.onLoadUrlCancelled(urlObject.getUrlType(), urlObject.getUrlString());
            urlObject.setUrlString(null);
            setIsLoadedUrlCancelled(urlObject.getUrlType(), isLoadedUrlCancelled);
            setLoadedUrl(urlObject);
        }
    }

    /**
     * Convert the last known Location's accuracy to a formatted String with 4 decimal places
     * 
     * @return the Location's accuracy.
     */
    public static String getAccuracyString() {
        // lastLocation stays null until setLastLocation is called. These formatters then throw
        // NullPointerException, so callers must set a location first.
        return StringUtils.formatDouble(lastLocation.getAccuracy(), 4);
    }

    /**
     * Convert the last known Location's latitude to a formatted String with 6 decimal places
     * 
     * @return the Location's latitude.
     */
    public static String getLatitudeString() {
        return StringUtils.formatDouble(lastLocation.getLatitude(), 6);
    }

    /**
     * Getter method to get the last known Location
     * 
     * @return the Location object for this Activity
     */
    public static Location getLocation() {
        return lastLocation;
    }

    /**
     * Convert the last known Location's longitude to a formatted String with 6 decimal places
     * 
     * @return the Location's longitude.
     */
    public static String getLongitudeString() {
        return StringUtils.formatDouble(lastLocation.getLongitude(), 6);
    }

    /**
     * Called when the Clicker App is entering the BackGround. Change the state of Clicker App to be running in BackGround.
     */
    private void onEnterBackground() {
        // Only a stop that follows onPause counts as entering the background. A flagged back press
        // or the return button (shouldNotCheckValidity) is not counted. The isFromBG guard makes
        // onClickerPaused and the tab reload flags fire once per transition, even when several
        // activities stop in turn.
        if (BookmarkClicker.isFromOnPause()) {
            if (!BookmarkClicker.isBackPressed() && !BookmarkClicker.shouldNotCheckValidity()) {
                if (!BookmarkClicker.isFromBG()) {
                    if (BookmarkClicker.getOnClickerResumeListener() != null) {
                        BookmarkClicker.getOnClickerResumeListener().onClickerPaused();
                    }
                    isBGTriggered = true;
                    WebTabFragment.homeTabReloadPair.setAppEnteredBackground(true);
                    WebTabFragment.howToTabReloadPair.setAppEnteredBackground(true);
                }
                BookmarkClicker.setIsFromBG(true);
            }
            // shouldNotCheckValidity is a one-shot flag and is consumed by the first stop after a
            // pause.
            BookmarkClicker.setShouldNotCheckValidity(false);
        }
        // This is cleared on every stop, so a later stop without a preceding pause is not treated
        // as going to the background.
        BookmarkClicker.setIsFromOnPause(false);
    }

    /**
     * Called when the Clicker App is entering from BackGround to Running State.
     */
    private void onEnterForeground() {
        BookmarkClicker.setIsFromOnPause(false);
        // This mirrors onEnterBackground: it acts only if a background transition was recorded and
        // the return button did not set shouldNotCheckValidity.
        if (BookmarkClicker.isFromBG() && !BookmarkClicker.shouldNotCheckValidity()) {
            BookmarkClicker.setIsFromBG(false);

            if (BookmarkClicker.getOnClickerResumeListener() != null) {
                BookmarkClicker.getOnClickerResumeListener().onClickerResume();
            }

            // isBGTriggered is set only in onEnterBackground, so the location is refreshed only
            // after a real background period, not after a state restore.
            if (isBGTriggered) {
                FusedLocationRetriever.sharedInstance(getApplicationContext()).retrieveLocation(getApplicationContext());
                isBGTriggered = false;
            }
        }
    }

    /**
     * Register APIBroadcast receiver.
     */
    private void registerReceiver() {
        // This returns early when called before onCreate has created the manager. onStart calls it
        // again after every stop, matching the unregister in onStop.
        if (null == apiBroadcastManager) {
            return;
        }

        IntentFilter intentFilter = new IntentFilter();
        // Only actions added here reach onApiBroadcastReceive. Each name must match one of its
        // branches exactly.
        intentFilter.addAction("ACTION_SET_URL");
        intentFilter.addAction("ACTION_SHOW_PROGRESS_DIALOG");
        intentFilter.addAction("ACTION_SHOW_ALERT_DIALOG_BROADCAST_ID");
        intentFilter.addAction("ACTION_SET_PROGRESS_INDICATOR_VISIBILITY");
        intentFilter.addAction("ACTION_SHOW_ERROR_MESSAGE_IN_WEBVIEW");
        intentFilter.addAction("ACTION_ON_LOAD_URL_CANCELLED");

        apiBroadcastManager.registerReceiver(this, intentFilter);
    }

    /**
     * Setter method to set the last known Location.
     * 
     * @param lastLocation
     *            the last known Location to set.
     */
    public static void setLastLocation(Location lastLocation) {
        BaseActivity.lastLocation = lastLocation;
    }

    /**
     * Clears the url string of the loaded url and stores it again.
     */
    private void setUrlToNull() {
        Url urlObject = getLoadedUrl();
        if (null != urlObject) {
            urlObject.setUrlString(null);
        }
        // setLoadedUrl is called even when no url object exists. The base implementation ignores
        // it.
        setLoadedUrl(urlObject);
    }

    /**
     * Enables/Disables the page buttons. (Return and Show/Hide)
     * 
     * @param enable
     *            if true, the button will be enabled otherwise it will be disabled.
     */
    public void enablePageButton(boolean enable) {
        // These buttons exist only in the custom title layout. The null checks cover activities
        // without it.
        final Button returnButton = (Button) findViewById(ResourceUtils.getResourceId(this, "zclicker_returnButton", ResourceType.VIEW));

        if (returnButton != null) {
            returnButton.setEnabled(enable);
        }

        final ImageButton showHideButton = (ImageButton) findViewById(ResourceUtils.getResourceId(this, "zclicker_showHideButton",
                ResourceType.VIEW));

        if (showHideButton != null) {
            showHideButton.setEnabled(enable);
        }
    }

    /**
     * This method finishes the current Activity. The Derived classes shall override this method.
     */
    public void endActivity() {
        finish();
    }

    @Override
    public void finish() {
        // The host application's dialog is hidden before finishing so it does not stay attached to
        // a finishing activity.
        HostApplicationDialogManager.hideAlertDialog();
        super.finish();
    }

    /**
     * This method is used in the derived classes.
     * 
     * @return the current fragment class
     */
    public Class<?> getCurrentFragmentClass() {
        // By default this returns the activity class, not a fragment class.
        return this.getClass();
    }

    /**
     * This Method shall be overridden in derived classes. The derived classes shall pass the url object.
     * 
     * @return null
     */
    public Url getLoadedUrl() {
        return null;
    }

    /**
     * This is the getter method for retrieving the next fragment if present.
     * 
     * @return the Fragment object which is the next fragment.
     */
    public Fragment getNextFragment() {
        return this.nextFragment;
    }

    /**
     * Getter method for the ImageView.
     * 
     * @return the ImageView to display plugin results.
     */
    public ImageView getResult() {
        return result;
    }

    /**
     * This method returns the ShowHide button from the custom title bar.
     * 
     * @return the ShowHideButton object from the custom title bar.
     */
    public ImageButton getShowHideButton() {
        return ((ImageButton) findViewById(ResourceUtils.getResourceId(this, "zclicker_showHideButton", ResourceType.VIEW)));
    }

    /**
     * onCreate hides this button, so calling this is what makes it visible. A disabled button is
     * tinted with a color filter and an enabled one has the filter removed. The listener is set in
     * both cases.
     */
    public void initializeShowHideButton(boolean isEnabled, final View.OnClickListener listener) {
        final ImageButton showHideButton = (ImageButton) findViewById(ResourceUtils.getResourceId(this, "zclicker_showHideButton",
                ResourceType.VIEW));

        if (showHideButton != null) {

            showHideButton.setVisibility(View.VISIBLE);

            if (isEnabled) {
                showHideButton.setEnabled(true);
                showHideButton.setColorFilter(null);
            } else {
                showHideButton.setEnabled(false);
                showHideButton.setColorFilter(getResources()
                        .getColor(ResourceUtils.getResourceId(this, "zclicker_highlight_transparent_show_hide", ResourceType.COLOR)));
            }

            showHideButton.setOnClickListener(listener);
        }
    }

    public boolean isSwitchScreenDisabled() {
        return isSwitchScreenDisabled;
    }

    @Override
    public void onApiBroadcastReceive(Intent intent) {

        // A null intent is ignored.
        if (null == intent)
            return;

        String action = intent.getAction();

        new StringBuilder("[onApiBroadcastReceive] Intent Action: ").append(intent.getAction()).append(" on ")
                .append(getLocalClassName());

        // action is compared without a null check, so an intent without an action throws here.
        if (action.equals("ACTION_SET_URL")) {
            // UrlType.valueOf throws IllegalArgumentException for an unknown name and
            // NullPointerException when the extra is missing.
            setUrl(UrlType.valueOf(intent.getStringExtra("key_set_url_type")),
                    intent.getStringExtra("key_set_url_string"));
            // The url is handed to setUrl first and only then cleared from the stored loaded url.
            // Reversing the order would not change setUrl's input, but the stored string must not
            // survive.
            setUrlToNull();
        } else if (action.equals("ACTION_SET_PROGRESS_INDICATOR_VISIBILITY")) {
            setProgressIndicatorVisibility(
                    ClickerWebView.valueOf(intent.getStringExtra("key_set_progress_indicator_webview")),
                    intent.getBooleanExtra("key_set_progress_indicator_visibility", false));
        } else if (action.equals("ACTION_SHOW_ERROR_MESSAGE_IN_WEBVIEW")) {
            showErrorMessageInWebView(intent.getStringExtra("key_error_message"),
                    ClickerWebView.valueOf(intent.getStringExtra("key_show_error_message_webview")));
            setUrlToNull();
        } else if (action.equals("ACTION_ON_LOAD_URL_CANCELLED")) {
            cancelLoadUrl();
        } else if (intent.getAction().equals("ACTION_SHOW_PROGRESS_DIALOG")) {
            // No dialog is shown on an activity that is already finishing.
            if (!isFinishing()) {
                ProgressDialogManager.showProgressDialog(this,
                        intent.getStringExtra("extra_progress_dialog_title"),
                        intent.getStringExtra("extra_progress_dialog_msg"),
                        intent.getStringExtra("extra_progress_dialog_btn"));
            }
        } else if (intent.getAction().equals("ACTION_SHOW_ALERT_DIALOG_BROADCAST_ID")) {
            // No dismiss listener is passed here, unlike in BaseInitialActivity.
            HostApplicationDialogManager.showAlertDialog(this, null);
            setUrlToNull();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // The flag is set only when getBackStackEntryCount() on the fragment manager returns a positive value. The next
        // stop then skips the background transition, and onWindowFocusChanged clears the flag on
        // focus loss.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            BookmarkClicker.setIsBackPressed(true);
        }
        super.onBackPressed();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Both dialog callbacks reset the same two flags, so onResume shows the error again only
        // if UrlSchemeManager flags a new one.
        dialog.dismiss();
        UrlSchemeManager.getInstance().setShouldShowError(false);
        isUrlSchemeErrorDialogDisplayed = false;

    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        UrlSchemeManager.getInstance().setShouldShowError(false);
        isUrlSchemeErrorDialogDisplayed = false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Only the title-bar return button reaches here. Marking shouldNotCheckValidity keeps the
        // following stop from being treated as entering the background.
        if ((v instanceof Button) && (v.getId() == ResourceUtils.getResourceId(this, "zclicker_returnButton", ResourceType.VIEW))) {
            BaseActivity.isFromHostApp = false;
            BookmarkClicker.setShouldNotCheckValidity(true);
            endActivity();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.fragment.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A fresh start clears the background flag. A restored state marks the Clicker as
        // returning from background only on the first restore in this process, because
        // isSavedInstanceCalled is static and stays true for every later activity.
        // onEnterForeground can then fire onClickerResume without isBGTriggered, so no location
        // refresh follows a restore.
        if (savedInstanceState == null) {
            BookmarkClicker.setIsFromBG(false);
        } else {
            if (!isSavedInstanceCalled) {
                BookmarkClicker.setIsFromBG(true);
                BookmarkClicker.setShouldNotCheckValidity(false);
            }
            isSavedInstanceCalled = true;
        }

        if (!BaseActivity.isFromHostApp) {
            BookmarkClicker.setIsClickerStarted(true);
        }

        // Show the custom title bar on top if there is no parent activity
        if (getParent() == null) {
            // requestWindowFeature must run before any content view is set, so it precedes
            // onCreateContent. The custom title layout is applied with setFeatureInt only after
            // the content exists.
            customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        }

        // Obtain the screen's dimensions
        setScreenSizes();

        // Set the Theme
        setTheme(ResourceUtils.getResourceId(this, "zclicker_DefaultTheme", ResourceType.STYLE));

        // Proceed with rest of creation
        onCreateContent(savedInstanceState);

        // Override the custom title bar with required layout and updates.
        if (customTitleSupported) {

            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                    ResourceUtils.getResourceId(this, "zclicker_titlebar_activities", ResourceType.LAYOUT));

            // Set the title for the Activity.
            ((TextView) findViewById(ResourceUtils.getResourceId(this, "zclicker_titleText", ResourceType.VIEW))).setText(getTitle().toString());

            // Set the return button action
            (((Button) findViewById(ResourceUtils.getResourceId(this, "zclicker_returnButton", ResourceType.VIEW)))).setOnClickListener(this);
        }

        // Hide the Show/Hide button by default
        final ImageButton showHideButton = (ImageButton) findViewById(ResourceUtils.getResourceId(this,
                "zclicker_showHideButton", ResourceType.VIEW));
        if (showHideButton != null) {
            showHideButton.setVisibility(View.GONE);
        }

        // The manager is created last. registerReceiver returns early while it is still null.
        apiBroadcastManager = new ApiBroadcastManager();
        apiBroadcastManager.setApiBroadcastListener(BaseActivity.this);
        registerReceiver();
    }

    /**
     * This method proceeds with the onCreate steps for an Activity
     * 
     * @param savedInstanceState
     *            the saved Instance state.
     */
    protected abstract void onCreateContent(Bundle savedInstanceState);

    /*
     * (non-Javadoc)
     * 
     * @see androidx.fragment.app.FragmentActivity#onDestroy()
     */
    @Override
    public void onDestroy() {
        HostApplicationDialogManager.hideAlertDialog();
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isSwitchScreenDisabled) {
            return true;
        }

        // For an activity hosted in a parent, Back returns false when getBackStackEntryCount() is not positive. The key
        // is then left unhandled here.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (getParent() != null)) {
            if (getSupportFragmentManager()
                    .getBackStackEntryCount() > 0) {
                return super.onKeyDown(keyCode, event);
            } else {
                return false;
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        // This flag is consumed by onEnterBackground in onStop, or cleared by onEnterForeground if
        // the activity resumes without stopping.
        BookmarkClicker.setIsFromOnPause(true);

        Appirater.sharedInstance()
                .dismissAppRaterDialog();
        if (BookmarkClicker.getOnLoadUrlListener() != null) {
            // cancelLoadUrl also checks for the listener. This check only avoids the call when
            // none is registered.
            cancelLoadUrl();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        isSwitchScreenDisabled = false;

        // Update the custom title bar with the activity title
        if (!customTitleSupported) {
            // When there is no custom title, setTitle re-applies the title. This goes through
            // onTitleChanged, which updates the title text if that view exists.
            setTitle(getTitle().toString());
        }

        // If there are any pending fragment transaction due to restricted transactions during saving self state.
        if (null != nextFragment) {
            FragmentManager fm = getSupportFragmentManager();
            fm.popBackStackImmediate();
            pushFragment(nextFragment);
            nextFragment = null;
        }

        if (UrlSchemeManager.getInstance()
                .shouldShowError()) {
            // Setting the flag right after showing keeps repeated resumes from stacking error
            // dialogs.
            if (!isUrlSchemeErrorDialogDisplayed) {
                AlertUtils.showErrorDialog(BaseActivity.this, BaseActivity.this, BaseActivity.this, getString(
                        ResourceUtils.getResourceId(BaseActivity.this, "zclicker_ids_err_msg_invalid_custom_url_values", ResourceType.STRING)));
                isUrlSchemeErrorDialogDisplayed = true;
            }
        }

        // Check if the App is launched for the first time, to be used, for Appirater Feature.
        if (BookmarkClicker.isAppiraterEnabled() && BookmarkClicker.isAppiraterFirstLaunch()) {
            // If Appirater Feature is set to be displayed and RVS Check Status is OK then only display the App Rater Dialog.
            if (shouldDisplayAppirater() && RVSCheckManager.RVSCheckStatus.RVS_OK == RVSCheckManager.sharedInstance().getRVSCheckStatus(this)) {
                Appirater.sharedInstance()
                        .showAppRaterDialog(BaseActivity.this, true);
            }

            // The first-launch flag is cleared even when no dialog was shown, so the rater is
            // considered only on the first resume.
            BookmarkClicker.setIsAppiraterFirstLaunch(false);
        }

        // The RVS status is reset only after the rater check above has read it.
        RVSCheckManager.sharedInstance()
                .resetRVSCheckStatus(BaseActivity.this);
        onEnterForeground();

        // A host dialog hidden by finish or onDestroy is shown again on the next resume if
        // HostApplicationDialogManager still flags it.
        if (HostApplicationDialogManager.shouldShowDialog()) {
            HostApplicationDialogManager.showAlertDialog(this, null);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.fragment.app.FragmentActivity#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
        registerReceiver();
    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.fragment.app.FragmentActivity#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();
        // The background transition is recorded before the receiver is removed. Broadcasts stop
        // until the next onStart.
        onEnterBackground();
        apiBroadcastManager.unregisterReceiver(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onTitleChanged(java.lang.CharSequence, int)
     */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);

        // The title view exists only with the custom title layout, so it is null otherwise.
        TextView titleText = (TextView) findViewById(ResourceUtils.getResourceId(this, "zclicker_titleText", ResourceType.VIEW));

        if (titleText != null) {
            titleText.setText(title);
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The back-press flag lives until the window next loses focus.
        if (BookmarkClicker.isBackPressed() && !hasFocus) {
            BookmarkClicker.setIsBackPressed(false);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Push fragment.
     * 
     * @param currentFragment
     *            the current fragment
     */
    public void pushFragment(Fragment currentFragment) {
    }

    /**
     * This method sets is loaded url cancelled flag. This method shall be overridden in derived classes.
     * 
     * @param urlType
     *            the url type.
     * @param loadedUrlCancelled
     *            the loaded url cancelled.
     */
    public void setIsLoadedUrlCancelled(UrlType urlType, boolean loadedUrlCancelled) {

        new StringBuilder("[setIsLoadedUrlCancelled] urlType: ").append(urlType.name()).append(" | isLoadedUrlCancelled: ")
                .append(loadedUrlCancelled);
    }

    /**
     * This method stores url. This method shall be overridden in derived classes.
     * 
     * @param urlObj
     *            the url object.
     */
    public void setLoadedUrl(Url urlObj) {

    }

    /**
     * Setter method for the nextFragment.
     * 
     * @param nextFragment
     *            the next Fragment to set.
     */
    public void setNextFragment(Fragment nextFragment) {
        // The fragment is pushed on the next onResume.
        this.nextFragment = nextFragment;
    }

    /**
     * This method shall be overridden in derived classes.
     * <P>
     * Default implementation does nothing.
     * </P>
     * 
     * @param webView
     *            the web view
     * @param visibility
     *            the visibility
     */
    public void setProgressIndicatorVisibility(ClickerWebView webView, boolean visibility) {

        new StringBuilder("[setProgressIndicatorVisibility] webView: ").append(webView.name()).append(" | isVisible: ")
                .append(visibility);
    }

    /**
     * Setter method for the ImageView.
     * 
     * @param result
     *            the ImageView to set
     */
    public void setResult(ImageView result) {
        this.result = result;
    }

    /**
     * Updates the return button text with the specified title
     * 
     * @param title
     *            the new title for the <i>return button</i>.
     */
    public void setReturnButtonTitle(String title) {
        final Button returnButton = (Button) findViewById(ResourceUtils.getResourceId(this, "zclicker_returnButton", ResourceType.VIEW));
        if (returnButton != null) {
            returnButton.setText(title);
        }
    }

    /**
     * This method sets screen width and screen height.
     */
    protected void setScreenSizes() {
        Point screenDimensions = DimensionUtils.getScreenDimensions(this);
        screenWidth = screenDimensions.x;
        screenHeight = screenDimensions.y;
    }

    /**
     * Setter method for `isSwitchScreenDisabled`
     * Default value is false
     * While `isSwitchScreenDisabled` is true, key presses are consumed without effect.
     * 
     * @param isSwitchScreenDisabled :: boolean value to be set. Default is false.
     */
    public void setSwitchScreenDisabled(boolean isSwitchScreenDisabled) {
        // onResume resets this to false, so it must be set again after each resume if needed.
        this.isSwitchScreenDisabled = isSwitchScreenDisabled;
    }

    /**
     * Sets the url.
     * 
     * @param urlType
     *            the url type.
     * @param url
     *            the url string.
     */
    public void setUrl(UrlType urlType, String url) {

        new StringBuilder("[setUrl] urlType: ").append(urlType.name()).append(" | url: ").append(url);
    }

    /**
     * This method shall be overridden in derived classes.
     * <P>
     * Default implementation returns false.
     * </P>
     * 
     * @return true, if successful
     */
    public boolean shouldDisplayAppirater() {
        // With this default, the rater dialog is never shown unless a subclass returns true.
        return false;
    }

    /**
     * This method shall be overridden in derived classes.
     * <P>
     * Default implementation does nothing.
     * </P>
     * 
     * @param errorMessage
     *            the error message.
     * @param webView
     *            the web view.
     */
    public void showErrorMessageInWebView(String errorMessage, ClickerWebView webView) {

        new StringBuilder("[showErrorMessageInWebView] message: ").append(errorMessage).append(" | webView: ")
                .append(webView.name());
    }

    /**
     * This method shall be overridden in derived classes.
     * <P>
     * Default implementation does nothing.
     * </P>
     */
    public void tabButtonClicked() {

    }

    /**
     * This method shall be overridden in derived classes.
     * <P>
     * Default implementation does nothing.
     * </P>
     */
    public void tabDidResume() {
    }

    /**
     * This method shall be overridden in derived classes.
     * <P>
     * Default implementation does nothing.
     * </P>
     */
    public void tabWillPause() {
    }
}
