package jp.co.velralio.tamago.clicker.view.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.download.DownloadARImage;
import jp.co.velralio.tamago.clicker.controller.download.DownloadCalendarTask;
import jp.co.velralio.tamago.clicker.controller.download.DownloadContactTask;
import jp.co.velralio.tamago.clicker.controller.push.PushTagManager;
import jp.co.velralio.tamago.clicker.controller.util.StringUtils;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.file.FileUploadUtils;
import jp.co.velralio.tamago.clicker.controller.util.link.LinkIntentFactory;
import jp.co.velralio.tamago.clicker.controller.util.link.LinkUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ExternalDataUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.InternalDataUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.CustomizableSettingsUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.SharedPreferencesUtils;
import jp.co.velralio.tamago.clicker.controller.util.ui.AlertUtils;
import jp.co.velralio.tamago.clicker.controller.util.url.URLUtils;
import jp.co.velralio.tamago.clicker.model.Url;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import jp.co.velralio.tamago.clicker.sdk.UrlType;
import jp.co.velralio.tamago.clicker.view.ARViewerActivity;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.base.BaseTabActivity;
import jp.co.velralio.tamago.clicker.view.custom.CustomWebView;
import jp.co.velralio.tamago.clicker.view.custom.PauseableHandler;
import jp.co.velralio.tamago.clicker.view.custom.PauseableHandlerCallback;
import jp.co.velralio.tamago.clicker.view.custom.WebTabReloadPair;

/**
 * Fragment containing the Home and HowTo Tab.
 */
public final class WebTabFragment extends Fragment implements DialogInterface.OnClickListener, View.OnClickListener,
        View.OnTouchListener, DownloadARImage.DownloadARImageListener,
        DownloadCalendarTask.DownloadCalendarTaskCompletedListener,
        DownloadContactTask.DownloadContactTaskCompletedListener,
        PauseableHandlerCallback {

    /**
     * The tag used to identify this class in the logs.
     */
    private static final String TAG = WebTabFragment.class.getSimpleName();

    /**
     * The API Version of the device.
     */
    private static final int API_VERSION = Build.VERSION.SDK_INT;

    /**
     * Identifier for Layout Margin 1 of the Open In External Button.
     */
    private static final String LAYER_MARGIN_1 = "zclicker_imageButtonOpenInIconWebTabMargin1";

    /**
     * Identifier for Layout Margin 2 of the Open In External Button.
     */
    private static final String LAYER_MARGIN_2 = "zclicker_imageButtonOpenInIconWebTabMargin2";

    /**
     * Identifier for Back Button, Forward Button, Refresh Button, and Stop Button of the layout.
     */
    private static final String WEBTAB_LINK_BACK_ICON = "zclicker_webTabLinkBackIcon";
    /**
     * Like the back icon name, this and the next two names are resolved at runtime by
     * ResourceUtils.getResourceId in prepareToolbar, so a renamed layout id has to be renamed here
     * as well.
     */
    private static final String WEBTAB_LINK_FORWARD_ICON = "zclicker_webTabLinkForwardIcon";
    private static final String WEBTAB_LINK_REFRESH_ICON = "zclicker_webTabLinkRefreshIcon";
    private static final String WEBTAB_LINK_STOP_ICON = "zclicker_webTabLinkStopIcon";

    /**
     * Resource names of the tab titles.
     */
    private static final String HOME_TAB_TITLE_ID = "zclicker_ids_lbl_title_home";
    /**
     * Chosen in onCreate when KEY_TAB_IS_HOME is false; onResume resolves titleId as a string
     * resource and sets it as the activity title.
     */
    private static final String HOWTO_TAB_TITLE_ID = "zclicker_ids_lbl_title_how_to";

    /**
     * Delay in milliseconds before the touch flags are reset after ACTION_UP.
     */
    private static final int ACTION_UP_DELAY = 200;

    /**
     * Constant for alert visibility.
     */
    private static final String KEY_ALERT_DISPLAYED = "alertDisplayed";

    /**
     * Constant for alert message.
     */
    private static final String KEY_ALERT_MESSAGE_ID = "alertMessageId";

    /**
     * Constant for download filePath.
     */
    private static final String KEY_DOWNLOAD_FILE_PATH = "filePath";

    /**
     * Constant for web state data.
     */
    private static final String KEY_WEB_STATE_SAVED = "webStateSaved";

    /**
     * Constant for swipe minimum distance.
     */
    private static final int SWIPE_MINIMUM_DISTANCE = 1;

    /**
     * The key used to identify a WebTabFragment Identifier in Bundle args.
     */
    public static final String KEY_WEBTAB_TAG = "webtabId";

    /**
     * The default value for WebTabFragment Identifier when not contained in the Bundle args.
     */
    private static final String DEFAULT_WEBTAB_TAG = "";

    /**
     * The key used to identify if the fragment is in a Full Screen state in Bundle args.
     */
    public static final String KEY_TAB_FULL_MODE = "webtabFullMode";

    /**
     * The key used to identify if a WebTabFragment corresponds to the HOME Tab in Bundle args.
     */
    public static final String KEY_TAB_IS_HOME = "webtabIsHome";

    /**
     * The default value for allowing or disallowing navigation.
     */
    private static final boolean DEFAULT_ALLOW_NAVIGATION = true;

    /**
     * The default value for showing the Open In External Button.
     */
    private static final boolean DEFAULT_SHOW_OPEN_IN_EXT = false;

    /**
     * Status value for END DOWNLOAD AR.
     */
    private static final int MSG_END_AR_DOWNLOAD = 1;
    /**
     * Status value for END DOWNLOAD CALENDAR.
     */
    private static final int MSG_END_CALENDAR_DOWNLOAD = 2;
    /**
     * Status value for END DOWNLOAD CONTACT.
     */
    private static final int MSG_END_CONTACT_DOWNLOAD = 3;
    /**
     * Request value for START UPLOAD FILE.
     */
    private static final int REQUEST_CODE_FILE_UPLOAD = 4;

    /**
     * Home Tab WebTabReloadPair.
     */
    public static WebTabReloadPair homeTabReloadPair = new WebTabReloadPair();

    /**
     * How-To Tab WebTabReloadPair.
     */
    public static WebTabReloadPair howToTabReloadPair = new WebTabReloadPair();

    /**
     * The Identifier of this WebTabFragment.
     */
    private String webTabTag = null;

    /**
     * The WebView for this WebTabFragment.
     */
    CustomWebView webView;

    /**
     * The Context containing the WebTabFragment.
     */
    Context context;

    /**
     * The Home or HowTo URL for this WebTabFragment.
     */
    private String defaultURL;

    /**
     * The URL set for this WebTabFragment.
     */
    private String processedURL;

    /**
     * Open In Alert dialog for WebTabFragment.
     */
    private AlertDialog openinPromptDialog = null;

    /**
     * Is Alert is displayed?
     */
    boolean alertDisplayed = false;

    /**
     * AlertMessageID
     */
    int alertMessageId = 0;

    /**
     * Error page display in the Web Tab.
     */
    LinearLayout failedToLoadDisplay;

    /**
     * The Retry Button of the Error page displayed in Web Tab.
     */
    Button retryButton;

    /**
     * The Progress display in the Web Tab.
     */
    LinearLayout progressDisplay;

    /**
     * The Back Button of the Web Tab.
     */
    ImageButton backButton;

    /**
     * The Forward Button of the Web Tab.
     */
    ImageButton forwardButton;

    /**
     * The Refresh Button of the Web Tab.
     */
    ImageButton refreshButton;

    /**
     * The Stop Button of the Web Tab.
     */
    ImageButton stopButton;

    /**
     * The Open In External Button of the Web Tab.
     */
    ImageButton openInExternalButton;

    /**
     * The Bottom Toolbar containing the buttons of the Web Tab.
     */
    LinearLayout webTabToolbar;

    /**
     * Is HOME Page?
     */
    boolean isLoadingHomePage = false;

    /**
     * Is WEB VIEW touch?
     */
    private boolean isWebViewTouched = false;

    /**
     * Is the WebView being scaled?
     */
    private boolean isScaling = false;

    /**
     * Is PAGE LOADING started?
     */
    private boolean isPageLoadingStarted = true;

    /**
     * The current scale of the WebView.
     */
    private float currentScale = 1.0f;

    /**
     * Flag used to know if the URL in this WebTabFragment needs to perform a retry action upon reconnection.
     */
    boolean needsRetry;

    /**
     * The Highlight Color of the disabled Web Tab Buttons.
     */
    int highlightColor;

    /**
     * Did the content fail to load?
     */
    boolean errorLoadingPage;

    /**
     * The parent Activity containing this WebTabFragment.
     */
    private WebTabFragmentListener mParentActivity = null;

    /**
     * Is the Full Screen feature enabled?
     */
    boolean isFullEnabled = false;

    /**
     * Is Full Screen enabled?
     */
    boolean isFullScreen = false;

    /**
     * The Full Screen Button of the Web Tab.
     */
    ImageButton fullscreenButton;

    /**
     * The Un-Full Screen Button of the Web Tab.
     */
    ImageButton unfullscreenButton;

    /**
     * The URL Loaded In This WebTabFragment.
     */
    private Url loadedUrl = null;

    /**
     * URL is from Back or Forward Button?
     */
    private boolean isFromBackOrForwardButton = false;

    /**
     * Should clear the history of the URL?
     */
    private boolean shouldClearHistory = false;

    /**
     * Re Tap?
     */
    private boolean isRetap = false;

    /**
     * The Original URL.
     */
    private String originalURL;

    /**
     * The Downloading URL.
     */
    private String downloadUrl;

    /**
     * Navigation is allowed?
     */
    private boolean navigationAllowed;

    /**
     * Is the Open In External Button displayed?
     */
    private boolean showOpenInExtBtn;

    /**
     * Is navigated?
     */
    private boolean isNavigated = false;

    /**
     * The title Identifier of the fragment.
     */
    private String titleId = "";

    /**
     * Is the fragment resuming from a file upload?
     */
    private boolean isFromUpload = false;

    /**
     * The downloaded image.
     */
    private DownloadARImage downloadImgTask;

    /**
     * The downloading calendar.
     */
    private DownloadCalendarTask downloadCalendarTask;

    /**
     * The downloading contact.
     */
    private DownloadContactTask downloadContactTask;

    /**
     * The Download handler
     */
    private PauseableHandler downloadHandler;

    /**
     * The Download Error Message Displayed.
     */
    private String downloadErrorMsg;

    /**
     * The Download Error Message's status is displayed?
     */
    private boolean downloadIsErrorDisplayed;

    /**
     * The External URL List.
     */
    private List<String> extURLList = null;

    /**
     * The Replaced URL.
     */
    private String replacedTagURL;

    /**
     * Is paused?
     */
    private boolean isPaused;

    /**
     * The WebChrome upload files callback.
     */
    private ValueCallback<Uri[]> uploadCallback;

    /**
     * The upload chooser Parameters
     */
    private WebChromeClient.FileChooserParams uploadChooserParam;

    /**
     * The upload photo URI.
     */
    private Uri imageCapturedUri;

    /**
     * Clears the download error when its dialog is clicked.
     */
    private DialogInterface.OnClickListener downloadErrorClickListener = new DialogInterface.OnClickListener() {
        // Both fields are cleared because onResume shows downloadErrorMsg again whenever it is
        // non-null and not marked as displayed; resetting only the flag would bring the same error
        // back on the next resume.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            downloadErrorMsg = null;
            downloadIsErrorDisplayed = false;
        }
    };

    /**
     * Clears the download error when its dialog is cancelled.
     */
    private DialogInterface.OnCancelListener downloadErrorCancelListener = new DialogInterface.OnCancelListener() {
        // Same reset as the click listener, for a dialog that is cancelled instead of clicked, so
        // a dismissed download error does not reappear on the next onResume.
        @Override
        public void onCancel(DialogInterface dialog) {
            downloadErrorMsg = null;
            downloadIsErrorDisplayed = false;
        }
    };

    /**
     * Upload Deny Rationale Click Listener
     */
    private DialogInterface.OnClickListener uploadDenyRationaleClickListener = new DialogInterface.OnClickListener() {
        // Click listener of the storage and camera rationale dialog for file uploads;
        // resetFileUploadVariables answers the WebView's pending chooser callback with null, so
        // the page's file input is not left waiting.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            resetFileUploadVariables();
        }
    };

    /**
     * Upload Deny Rationale Cancel Listener
     */
    private DialogInterface.OnCancelListener uploadDenyRationaleCancelListener = new DialogInterface.OnCancelListener() {
        // Same reset when the rationale dialog is cancelled instead of clicked.
        @Override
        public void onCancel(DialogInterface dialog) {
            resetFileUploadVariables();
        }
    };

    /**
     * A custom Web Chrome client handles dialog.
     */
    class DialogWebChromeClient extends android.webkit.WebChromeClient {

        /**
         * From Pie on, the fragment builds its own styled alert whose title embeds the page's base
         * URL from URLUtils.getBaseUrl. Returning true tells the WebView the dialog is handled
         * here, so result.confirm() must be called later; the dialog is not cancelable, which
         * leaves the OK button as its only way out.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                final JsResult result) {
            if (AppUtils.isDeviceRunningPieAndAbove()) {
                final AlertDialog jsAlert = new AlertDialog.Builder(context, ResourceUtils
                        .getResourceId(context, "zclicker_AlertStyle", ResourceType.STYLE))
                        .setMessage(message)
                        .setTitle("The page at \"" + URLUtils.getBaseUrl(url) + "\" says:")
                        .setPositiveButton(android.R.string.ok,
                                new AlertDialog.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        result.confirm();
                                    }
                                }).setCancelable(false).create();
                // The window is set to wrap content after create() and before show(), so the
                // dialog is sized to its content rather than to the width the style would give it.
                jsAlert.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                jsAlert.show();
                return true;
            }
            // Below Pie the WebView's built-in alert is used.
            return super.onJsAlert(view, url, message, result);
        }

        /**
         * The script's confirm() returns true only through OK; the Cancel button and a cancelled
         * dialog (for example by the back key) both call result.cancel(), so each way out answers
         * the pending JsResult once.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message,
                final JsResult result) {
            if (AppUtils.isDeviceRunningPieAndAbove()) {
                final AlertDialog jsConfirm = new AlertDialog.Builder(context, ResourceUtils
                        .getResourceId(context, "zclicker_AlertStyle", ResourceType.STYLE))
                        .setMessage(message)
                        .setTitle("The page at \"" + URLUtils.getBaseUrl(url) + "\" says:")
                        .setPositiveButton(android.R.string.ok,
                                new AlertDialog.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        result.confirm();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new AlertDialog.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        result.cancel();
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        }).create();
                jsConfirm.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                jsConfirm.show();
                return true;
            }
            return super.onJsConfirm(view, url, message, result);
        }

        /**
         * Shows an EditText filled with the page's default value; OK returns the edited text as
         * the prompt's value, while Cancel or a cancelled dialog cancel the result, which makes
         * the script's prompt() return null.
         */
        @Override
        public boolean onJsPrompt(WebView view, String url, String message,
                String defaultValue, JsPromptResult result) {
            if (AppUtils.isDeviceRunningPieAndAbove()) {
                // The parameter is not final, so it is copied into a final local that the
                // anonymous listeners below can capture.
                final JsPromptResult finalResult = result;
                final EditText input = new EditText(view.getContext());
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setText(defaultValue);
                final AlertDialog jsPrompt = new AlertDialog.Builder(context, ResourceUtils
                        .getResourceId(context, "zclicker_AlertStyle", ResourceType.STYLE))
                        .setView(input)
                        .setMessage(message)
                        .setTitle("The page at \"" + URLUtils.getBaseUrl(url) + "\" says:")
                        .setPositiveButton(android.R.string.ok,
                                new AlertDialog.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        finalResult.confirm(input.getText().toString());
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new AlertDialog.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        finalResult.cancel();
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                finalResult.cancel();
                            }
                        }).create();
                jsPrompt.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                jsPrompt.show();
                return true;
            }
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        /**
         * At 100 the overlay is hidden and the matching full-screen toggle shown: the exit button
         * while in full screen, otherwise the enter button only if the feature is enabled and the
         * load did not fail. Any lower value hides both toggles and calls changeProgressVisibility
         * with false, which shows the overlay only for loads not started by a tapped link or
         * back/forward.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress == 100) {
                progressDisplay.setVisibility(View.GONE);
                if (isFullScreen) {
                    unfullscreenButton.setVisibility(View.VISIBLE);
                } else if (!errorLoadingPage) {
                    if (isFullEnabled) {
                        fullscreenButton.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                changeProgressVisibility(false);
                unfullscreenButton.setVisibility(View.GONE);
                fullscreenButton.setVisibility(View.GONE);
            }
        }

        //Handling File upload request
        @Override
        public boolean onShowFileChooser(WebView webView,
                ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {
            // Only one chooser callback is kept: an older one still waiting is answered with null
            // first, so that earlier file input is released before the new one replaces it.
            if (uploadCallback != null) {
                uploadCallback.onReceiveValue(null);
                uploadCallback = null;
            }
            // Both fields are read later by startFileUpload and onActivityResult, and
            // startFileStorageTask uses their presence to tell a pending upload from a pending
            // download.
            uploadCallback = filePathCallback;
            uploadChooserParam = fileChooserParams;

            // retrieve readable permission
            if (AppUtils.isDeviceRunningMarshmallowAndAbove()) {
                return askStoragePermission(getActivity().getParent(), true);
            } else {
                return startFileUpload();
            }
        }
    }

    /**
     * A custom Web Client to handle page load.
     */
    class PageWebViewClient extends WebViewClient {

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A hit-test type above 0 (UNKNOWN_TYPE) means the navigation came from a touched
            // element such as a link, so isNavigated is set. From then on changeProgressVisibility
            // does not show the overlay for non-initial URLs, and handleLoadError keeps the page
            // instead of the retry display; only reloadUrl clears the flag again.
            WebView.HitTestResult hitTestResult = webView.getHitTestResult();
            if (hitTestResult != null && hitTestResult.getType() > 0) {
                isNavigated = true;
            }
            // The checks run in order: scan-tab URLs, AR viewer URLs, PDFs or URLs with the
            // external tag, calendar or contact files, native app schemes, the configured external
            // list, and finally the in-tab or listener handling. Returning true means the fragment
            // took the URL and the WebView does not load it; false lets the WebView load it.
            if (!URLUtils.isURLForTransitionToScanTab(url)) {
                String arURL = URLUtils.checkUrlForArViewer(url);
                // A non-null result is used as the image address and downloaded into the temporary
                // image directory as tempARImage.png; the result arrives in
                // OnDownloadImageCompleted or OnDownloadImageError.
                if (arURL != null) {
                    // downloadImgTask stays set until one of the OnDownloadImage callbacks clears
                    // it through cleanUpImageAsyncTask, which keeps at most one AR download
                    // running.
                    if (downloadImgTask == null) {
                        downloadImgTask = new DownloadARImage(getActivity(), WebTabFragment.this);
                        downloadImgTask.startDownload(
                                arURL, InternalDataUtils.getTemporaryImageDirectory(getActivity()),
                                "tempARImage.png", null);
                        return true;
                    } else {
                        // an AR download is already running, let the WebView handle the URL.
                        return false;
                    }
                } else if (URLUtils.isURLForPDF(url) || URLUtils.isWithExternalTag(url)) {
                    openURLInExternalApp(url);
                    return true;
                } else if (URLUtils.isURLForCalendar(url) || URLUtils.isURLForContact(url)) {
                    // The URL is kept in downloadUrl because the download may have to wait for the
                    // storage permission; startDownloadTask reads it and clears it.
                    downloadUrl = url;
                    if (AppUtils.isDeviceRunningMarshmallowAndAbove()) {
                        return askStoragePermission(getActivity().getParent(), false);
                    } else {
                        return startDownloadTask();
                    }
                } else {
                    // CHECK FOR SCHEMES THAT REQUIRE TO OPEN AN NATIVE APP
                    if (URLUtils.isUrlSchemeCandidate(context, url)) {
                        // Schemes that URLUtils marks as app candidates are handed to whichever
                        // activity handles ACTION_VIEW for them, and the tab itself stays on its
                        // current page.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(intent);
                        return true;
                    } else if (extURLList != null && extURLList.contains(URLUtils.trimTrailingSlash(url))) {
                        // extURLList is filled only from HomeExtURLList in onCreate, so only the
                        // home tab ever matches here; the URL is trimmed by
                        // URLUtils.trimTrailingSlash before the lookup.
                        openURLInExternalApp(url);
                        return true;
                    }

                    // The remaining cases: navigation allowed and online lets the WebView load the
                    // URL, unless a listener and a tab type exist and the load is not from
                    // back/forward, in which case the listener receives it as an internal URL.
                    // Otherwise, while isLoadingHomePage is true the WebView loads it; after that
                    // the listener receives it as an external URL type, or, without a listener, an
                    // external app opens it.
                    ClickerSDK.OnLoadUrlListener onLoadUrlListener = BookmarkClicker.getOnLoadUrlListener();
                    if (navigationAllowed && isOnline()) {
                        UrlType type = mapWebTabTagToUrlType(false);
                        if (onLoadUrlListener != null && type != null && !isFromBackOrForwardButton) {
                            // onLoadUrl posts the URL to the listener after a delay; the method
                            // then returns true, so the WebView itself does not navigate.
                            onLoadUrl(type, url);
                        } else {
                            return false;
                        }
                    } else if (isLoadingHomePage) {
                        // isLoadingHomePage is set by onCreateView and reloadUrl and cleared only
                        // on a touch-down while navigation is disallowed, so redirects during the
                        // start page load stay in the tab and later link taps leave it.
                        return false;
                    } else {
                        UrlType type = mapWebTabTagToUrlType(true);
                        if (onLoadUrlListener != null && type != null) {
                            onLoadUrl(type, url);
                        } else {
                            // openURLInExternalApp shows an error dialog and returns false when no
                            // app handles the URL; returning false here then lets the WebView load
                            // it in the tab.
                            if (!openURLInExternalApp(url)) {
                                return false;
                            }
                        }
                    }
                }
            } else {
                // Scan-tab URLs are never loaded; transitionToScanTab leaves full screen, stops
                // the WebView and asks the parent activity to switch tabs.
                transitionToScanTab();
            }
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPageStarted(WebView webView, String aUrl, Bitmap bitmap) {
            final String url = aUrl;
            final WebView view = webView;
            // changeProgressVisibility shows the overlay whenever the URL is originalURL, and
            // otherwise only for loads not started by a tap or back/forward.
            changeProgressVisibility(url.equals(originalURL));
            // errorLoadingPage is reset at each start so onPageFinished and onProgressChanged only
            // see errors from this load; when offline, handleLoadError below sets it again at once
            // instead of waiting for a WebView error.
            errorLoadingPage = false;
            if (!isOnline()) {
                handleLoadError(view, url.equals(originalURL));
            }
            // While a page loads, stop replaces refresh; onPageFinished, handleLoadError paths and
            // displayRetry swap them back.
            if (stopButton != null && refreshButton != null) {
                stopButton.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);
            }
            if (backButton != null) {
                setButtonEnabled(backButton, WebTabFragment.this.webView.canGoBack());
            }
            if (forwardButton != null) {
                setButtonEnabled(forwardButton, WebTabFragment.this.webView.canGoForward());
            }
            // A new page brings back a toolbar hidden by scrolling or scaling, except in full
            // screen, where it stays hidden.
            if (webTabToolbar != null) {
                if (!isFullScreen) {
                    webTabToolbar.setVisibility(View.VISIBLE);
                }
            }
            // The flag tells onPageFinished that this callback ran; when a page finishes without a
            // start callback before it, onPageFinished shows the toolbar itself.
            isPageLoadingStarted = true;

            // isRetap is set by reloadUrlWithCheckProfileAndLocationTags and cleared only inside
            // this branch. When that reload reaches a calendar or contact URL, the page is
            // finished by hand and the file download starts, after a permission check on Android 6
            // and above.
            if (isRetap) {
                if (URLUtils.isURLForCalendar(url) || URLUtils.isURLForContact(url)) {
                    isRetap = false;
                    downloadUrl = url;

                    // Calling onPageFinished directly hides the progress overlay, swaps stop back
                    // to refresh and resets the loading flags before the download starts.
                    onPageFinished(view, url);
                    if (AppUtils.isDeviceRunningMarshmallowAndAbove()) {
                        askStoragePermission(getActivity().getParent(), false);
                    } else {
                        startDownloadTask();
                    }
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPageFinished(WebView webView, String aUrl) {
            String url = aUrl;
            WebView view = webView;
            // shouldClearHistory is set by reloads caused by changed tags; clearing after the
            // reloaded page has finished leaves back unable to return to pages loaded before the
            // reload.
            if (shouldClearHistory) {
                WebTabFragment.this.webView.clearHistory();
                shouldClearHistory = false;
            }
            CustomWebView.checkForCookieSync(context);
            progressDisplay.setVisibility(View.GONE);
            WebTabFragment.this.webView.setVisibility(View.VISIBLE);

            // A load that ends on about:blank counts as failed. That covers the default when no
            // URL is configured and the fallback in loadUrl for URLs that fail
            // URLUtils.isValidUrlAndProtocol.
            if (errorLoadingPage || "about:blank".equals(url)) {
                handleLoadError(view, url.equals(originalURL));
            }

            if (stopButton != null && refreshButton != null) {
                stopButton.setVisibility(View.GONE);
                refreshButton.setVisibility(View.VISIBLE);
            }
            if (backButton != null) {
                setButtonEnabled(backButton, WebTabFragment.this.webView.canGoBack());
            }
            if (forwardButton != null) {
                setButtonEnabled(forwardButton, WebTabFragment.this.webView.canGoForward());
            }
            // Paired with the isPageLoadingStarted flag set in onPageStarted: a finish without a
            // start shows the toolbar here instead.
            if (!isPageLoadingStarted) {
                if (webTabToolbar != null) {
                    if (!isFullScreen) {
                        webTabToolbar.setVisibility(View.VISIBLE);
                    }
                }
            }
            isPageLoadingStarted = false;
            // The back/forward flag lasts for one load; it is cleared when any page finishes, so
            // the next load is judged as a normal navigation.
            isFromBackOrForwardButton = false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            // Only a failure of originalURL counts as the start URL; for any other URL,
            // handleLoadError replaces the page only if the load was neither a tapped link nor
            // back/forward.
            handleLoadError(webView, failingUrl.equals(originalURL));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
            WebView view = webView;
            // Cancelling the handler means the page is never shown over a certificate error; false
            // is passed, so the retry display appears only for loads not started by a tap or
            // back/forward.
            handler.cancel();
            handleLoadError(view, false);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onScaleChanged(WebView view, final float oldScale, final float newScale) {
            // Below API 17 the scale is stored in currentScale so onTouch can compare against it.
            // A scale change while a finger is down is taken as a pinch: isScaling makes
            // ToolbarScrollListener ignore the gesture, and the toolbar is hidden.
            super.onScaleChanged(view, oldScale, newScale);
            if (API_VERSION < 17) {
                currentScale = webView.getScale();
            }
            if (webTabToolbar != null) {
                if (isWebViewTouched) {
                    isScaling = true;
                    webTabToolbar.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Handles WebViewClient load error.
         */
        private void handleLoadError(WebView webView, boolean isLoadingStartUrl) {
            // The page is replaced by the retry display when the failing URL is the start URL, or
            // when the load was started neither by a tap nor by back/forward. Example: tapping a
            // dead link sets isNavigated, so only errorLoadingPage is set and the navigation
            // buttons are refreshed, and the WebView's content stays.
            final WebView view = webView;
            // errorLoadingPage keeps the enter-full-screen button hidden in onProgressChanged and
            // setFullScreen, stops refreshUrl's delayed task from hiding the error layout, and
            // makes the open-in-external prompt fall back to processedURL.
            errorLoadingPage = true;
            if (isLoadingStartUrl || (!isNavigated && !isFromBackOrForwardButton)) {
                view.stopLoading();
                view.clearView();
                view.invalidate();

                displayRetry(null);
            }
            if (backButton != null) {
                setButtonEnabled(backButton, WebTabFragment.this.webView.canGoBack());
            }
            if (forwardButton != null) {
                setButtonEnabled(forwardButton, WebTabFragment.this.webView.canGoForward());
            }
        }

    }

    /**
     * Performs a transition to Scan Tab.
     */
    private void transitionToScanTab() {
        // Full screen is left first, because setFullScreen also tells the parent activity, so it
        // is not left in full-screen mode when the scan tab is shown.
        setFullScreen(false);
        webView.stopLoading();
        if (mParentActivity != null && mParentActivity instanceof WebTabFragmentListener) {
            mParentActivity.performTransitionToScanTab();
        }
    }

    /**
     * Implemented by the hosting activity; onAttach keeps it only when the activity implements it,
     * and without it scan-tab URLs just stop the WebView.
     */
    public interface WebTabFragmentListener {
        /**
         * this method is used to transit to scan tab.
         */
        void performTransitionToScanTab();
    }

    /**
     * Retrieves the loaded URL.
     */
    public Url getLoadedUrl() {
        return loadedUrl;
    }

    /**
     * Sets the loaded URL.
     */
    public void setLoadedUrl(Url loadedUrl) {
        // onLoadUrl replaces this after each listener callback, and onSaveInstanceState stores it
        // only when a load listener is registered.
        this.loadedUrl = loadedUrl;
    }

    /**
     * Performs a Back Navigation.
     */
    public void goBack() {
        // The flag is set before navigating so shouldOverrideUrlLoading does not hand the URL to
        // the listener, and the overlay and retry display treat the load as user-started;
        // onPageFinished clears it.
        if (webView.canGoBack()) {
            isFromBackOrForwardButton = true;
            webView.goBack();
        }
    }

    /**
     * Performs a Forward Navigation.
     */
    public void goForward() {
        // Same flag handling as goBack.
        if (webView.canGoForward()) {
            isFromBackOrForwardButton = true;
            webView.goForward();
        }
    }

    /**
     * {@inheritDoc}
     * Passes the chosen file, or the captured photo, to the pending upload callback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without a pending callback there is nothing to answer, for example after
        // resetFileUploadVariables has already cancelled the upload.
        if (uploadCallback == null) {
            return;
        }
        if (requestCode == REQUEST_CODE_FILE_UPLOAD) {
            // isFromUpload makes the next onResume skip reloadFromPushTags once, so returning from
            // the file picker does not reload the page that asked for the file.
            isFromUpload = true;
            Uri[] results = null;
            // A returned data URI (a picked file) takes priority; otherwise the camera output URI
            // stored in startFileUpload is used. A cancelled result sends null, which tells the
            // WebView no file was chosen.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getDataString() != null) {
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                } else if (imageCapturedUri != null) {
                    results = new Uri[]{imageCapturedUri};
                }
            }
            uploadCallback.onReceiveValue(results);
            // The callback is single-use, so it is cleared after being answered.
            uploadCallback = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // mParentActivity stays null when the activity does not implement the listener, and
        // transitionToScanTab then skips the tab switch.
        if (activity instanceof WebTabFragmentListener) {
            mParentActivity = (WebTabFragmentListener) activity;
        }
    }

    /**
     * {@inheritDoc}
     * Processes notifications sent by the Activity's Handler.
     */
    @Override
    public void processMessage(Message msg) {
        // Receives the messages built in the download-completed callbacks through
        // PauseableHandler; each carries the file path under KEY_DOWNLOAD_FILE_PATH, and msg.what
        // picks the intent to build. A message arriving after the fragment is detached is dropped.
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity == null) {
            return;
        }
        File file = new File(msg.getData().getString(KEY_DOWNLOAD_FILE_PATH));
        Intent intent;
        try {
            switch (msg.what) {
                case MSG_END_CALENDAR_DOWNLOAD:
                    intent = new LinkIntentFactory(fragmentActivity).createCalendarIntent(file);
                    startActivity(intent);
                    break;
                case MSG_END_AR_DOWNLOAD:
                    intent = new LinkIntentFactory(fragmentActivity, null,
                            null, null, ARViewerActivity.class).createARIntent(file);
                    // The AR viewer also receives the token that OnDownloadImageCompleted stored
                    // under ar_url.
                    intent.putExtra("ar_url", msg.getData().getString("ar_url"));
                    startActivity(intent);
                    break;
                case MSG_END_CONTACT_DOWNLOAD:
                    intent = new LinkIntentFactory(fragmentActivity).createContactIntent(file);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        } catch (ActivityNotFoundException e) {
            // When no activity handles the intent, an error dialog is shown with the download
            // error click listener, which also clears any stored download error.
            AlertUtils.showErrorDialog(fragmentActivity,
                    this.downloadErrorClickListener, null, this.getString(ResourceUtils.getResourceId(
                            fragmentActivity, "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING)));
        }
    }

    /**
     * {@inheritDoc}
     * Always lets the handler store messages.
     */
    @Override
    public boolean storeMessage(Message msg) {
        // Stores message when activity is paused
        return true;
    }

    /**
     * {@inheritDoc}
     * Sets the current scale of the WebView.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The listener always returns false, so the WebView still gets every event; this only
        // tracks touch and scale state for hiding the toolbar.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // While navigation is disallowed, the first touch ends the start page load window:
                // isLoadingHomePage is cleared, so later link taps are no longer loaded in the
                // tab, and BookmarkClicker.onLoadUrlCancelled is called. There is no break, so
                // ACTION_DOWN also runs the ACTION_MOVE steps.
                if (!navigationAllowed) {
                    isLoadingHomePage = false;
                    BookmarkClicker.onLoadUrlCancelled();
                }
            case MotionEvent.ACTION_MOVE:
                isWebViewTouched = true;
                // Below API 17 the scale is also polled during moves and compared with
                // currentScale; any change marks a pinch and hides the toolbar.
                if (API_VERSION < 17) {
                    final float scaled = webView.getScale();
                    if (currentScale != scaled) {
                        currentScale = scaled;
                        isScaling = true;
                        if (webTabToolbar != null) {
                            webTabToolbar.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // The flags are cleared 200 ms after the finger lifts, on the Timer's own thread,
                // so a scale change reported within that time still counts as touch-driven and
                // hides the toolbar. Each ACTION_UP creates a Timer that cancels itself after
                // running.
                final Timer actionUpTimer = new Timer();
                actionUpTimer.schedule(
                        new TimerTask() {
                            public void run() {
                                isScaling = false;
                                isWebViewTouched = false;
                                actionUpTimer.cancel();
                            }
                        },
                        ACTION_UP_DELAY);
                break;
            default: break;
        }
        return false;
    }

    /**
     * Custom WebTabFragment Listener for the Scroll action.
     */
    class ToolbarScrollListener extends GestureDetector.SimpleOnGestureListener {
        private ToolbarScrollListener() {}

        /**
         * Every path returns false, so scrolling itself is left to the WebView; this listener only
         * shows or hides the toolbar.
         */
        public boolean onScroll(MotionEvent pastEvent, MotionEvent currentEvent,
                float distanceX, float distanceY) {

            if (pastEvent == null || currentEvent == null) {
                return false;
            }
            if (webTabToolbar == null) {
                return false;
            }
            // Do not hide or show the toolbar while scaling or in full screen
            if (isScaling || isFullScreen) {
                return false;
            }
            // Moves with more than one pointer are pinches, not scrolls, so they never toggle the
            // toolbar.
            if (pastEvent.getPointerCount() > 1 || currentEvent.getPointerCount() > 1) {
                return false;
            }
            // onScroll's first event is the down event of the gesture, so both values are measured
            // from where the finger started. Example: start y=500, now y=420 gives upwardDistance
            // 80 > 1, and the toolbar hides. Start y=420, now y=500 gives downwardDistance 80 > 1,
            // and it shows. With a threshold of 1 pixel, almost any vertical drag toggles it.
            float upwardDistance = pastEvent.getY() - currentEvent.getY() ;
            float downwardDistance = currentEvent.getY() - pastEvent.getY() ;

            if (upwardDistance > SWIPE_MINIMUM_DISTANCE) {
                webTabToolbar.setVisibility(View.GONE);
            } else if (downwardDistance > SWIPE_MINIMUM_DISTANCE) {
                webTabToolbar.setVisibility(View.VISIBLE);
            }
            return false;
        }
    }

    /**
     * {@inheritDoc}
     * Reads the tab settings and prepares the URL to load.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context is kept for the fragment's whole life; the dialogs, isOnline and the scheme
        // check in shouldOverrideUrlLoading all use it.
        context = getActivity();
        int colorFromId = getActivity().getResources().getColor(
                ResourceUtils.getResourceId(getActivity(), "zclicker_highlight_transparent", ResourceType.COLOR));
        // highlightColor is the tint setButtonEnabled applies to disabled buttons.
        highlightColor = colorFromId;
        Bundle initialConfig = getArguments();
        // Without arguments the tab loads about:blank with default settings and an empty tag that
        // matches neither home nor howto, so mapWebTabTagToUrlType returns null and the load
        // listener is never used; originalURL also stays null in this case.
        if (initialConfig == null) {
            defaultURL = "about:blank";
            this.replacedTagURL = LinkUtils.replaceUrl(defaultURL);
            PushTagManager.updatePushTagListFromPrefs(getActivity());
            this.processedURL =  LinkUtils.replacePushTagValueInUrl(getActivity(), this.replacedTagURL);
            navigationAllowed = DEFAULT_ALLOW_NAVIGATION;
            showOpenInExtBtn = DEFAULT_SHOW_OPEN_IN_EXT;
            webTabTag = DEFAULT_WEBTAB_TAG;
        } else {
            // All settings come from one string read from the raw resource zclicker_settings; each
            // getCustomizable call falls back to the default it is given when the key is absent.
            String jsonSettings = (String) ResourceUtils.readRawResource(context, "zclicker_settings");
            // KEY_TAB_IS_HOME defaults to true, so arguments without it configure the home tab.
            boolean isHomeTab = initialConfig.getBoolean(KEY_TAB_IS_HOME, true);
            if (isHomeTab) {
                titleId = HOME_TAB_TITLE_ID;
                defaultURL = CustomizableSettingsUtils.getCustomizableString(
                        jsonSettings, "HomeURL", "about:blank");
                navigationAllowed = CustomizableSettingsUtils.getCustomizableBoolean(
                        jsonSettings, "HomeNavigationAllowed", DEFAULT_ALLOW_NAVIGATION);
                webTabTag = "home";
                showOpenInExtBtn = CustomizableSettingsUtils.getCustomizableBoolean(
                        jsonSettings, "ShowHomeScreenOpenInExternalButton", DEFAULT_SHOW_OPEN_IN_EXT);
                isFullEnabled = CustomizableSettingsUtils.getCustomizableBoolean(
                        jsonSettings, "EnableFullScreenInHome", false);
                extURLList = CustomizableSettingsUtils.getCustomizableStringArray(
                        jsonSettings, "HomeExtURLList");
            } else {
                titleId = HOWTO_TAB_TITLE_ID;
                defaultURL = CustomizableSettingsUtils.getCustomizableString(
                        jsonSettings, "HowToURL", "about:blank");
                navigationAllowed = CustomizableSettingsUtils.getCustomizableBoolean(
                        jsonSettings, "HowToNavigationAllowed", DEFAULT_ALLOW_NAVIGATION);
                webTabTag = "howto";
                showOpenInExtBtn = CustomizableSettingsUtils.getCustomizableBoolean(
                        jsonSettings, "ShowHowToScreenOpenInExternalButton", DEFAULT_SHOW_OPEN_IN_EXT);
                isFullEnabled = CustomizableSettingsUtils.getCustomizableBoolean(
                        jsonSettings, "EnableFullScreenInHowTo", false);
            }
            // Push tags are refreshed from preferences before substitution so processedURL carries
            // their current values; the result is also kept as originalURL, the URL whose load
            // failures always show the retry display.
            PushTagManager.updatePushTagListFromPrefs(getActivity());
            this.replacedTagURL = LinkUtils.replaceUrl(defaultURL);
            this.processedURL = LinkUtils.replacePushTagValueInUrl(getActivity(), replacedTagURL);
            originalURL = this.processedURL;
        }

        // After recreation the saved tag overrides the one just derived, and loadedUrl is restored
        // only when a load listener exists, which is also the only case in which
        // onSaveInstanceState stores it.
        if (savedInstanceState != null) {
            if (BookmarkClicker.getOnLoadUrlListener() != null) {
                loadedUrl = savedInstanceState.getParcelable("loadedUrl");
            }
            isFullScreen = savedInstanceState.getBoolean(KEY_TAB_FULL_MODE);
            webTabTag = savedInstanceState.getString(KEY_WEBTAB_TAG, DEFAULT_WEBTAB_TAG);
        } else {
            CustomWebView.checkForCookieRetention(context);
            // On a fresh start loadedUrl has no address yet, only the tab's internal URL type,
            // which is null when the tag is neither home nor howto.
            loadedUrl = new Url(null , mapWebTabTagToUrlType(false));
        }

        // The handler is created before onCreateView and the first onResume, because onPause and
        // onResume pause and resume it.
        this.downloadHandler = new PauseableHandler(this);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String resourceString = "zclicker_fragment_webtab";
        int layoutId = ResourceUtils.getResourceId(getActivity(), resourceString, ResourceType.LAYOUT);
        View view = inflater.inflate(layoutId, container, false);

        // The toolbar buttons are looked up before any load starts at the end of this method,
        // since page callbacks and displayRetry update them.
        prepareToolbar(view);

        webView = new CustomWebView(getActivity(), view, false);
        webView.setWebViewClient(new PageWebViewClient());
        webView.setWebChromeClient(new DialogWebChromeClient());
        // Saved WebView state is restored only when onSaveInstanceState stored it, which happens
        // only when no load was in progress.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(KEY_WEB_STATE_SAVED, false)) {
                webView.restoreState(savedInstanceState);
            }
        }
        webView.setOnURLTouchListener(this);
        // The gesture detector feeds ToolbarScrollListener, which hides or shows the toolbar by
        // scroll direction.
        webView.setGestureDetector(new GestureDetector(new ToolbarScrollListener()), false);
        if (savedInstanceState != null) {
            // An open-in-external prompt that was open at save time is shown again with its saved
            // message id.
            if (savedInstanceState.getBoolean(KEY_ALERT_DISPLAYED, false)) {
                int alertMessageId = savedInstanceState.getInt(KEY_ALERT_MESSAGE_ID, 0);
                promptOpenExternalBrowser(alertMessageId);
            }
        }

        resourceString = "zclicker_imageButtonFullscreen";
        fullscreenButton = (ImageButton) view.findViewById(ResourceUtils.getResourceId(getActivity(), resourceString, ResourceType.VIEW));
        fullscreenButton.setOnClickListener(this);

        resourceString = "zclicker_imageButtonUnfullscreen";
        unfullscreenButton = (ImageButton) view.findViewById(ResourceUtils.getResourceId(getActivity(), resourceString, ResourceType.VIEW));
        unfullscreenButton.setOnClickListener(this);
        // The enter-full-screen button starts visible only when full screen is enabled for this
        // tab.
        if (isFullEnabled) {
            fullscreenButton.setVisibility(View.VISIBLE);
        } else {
            fullscreenButton.setVisibility(View.GONE);
        }

        resourceString = "zclicker_layoutLoadingWebTab";
        progressDisplay = (LinearLayout) view.findViewById(ResourceUtils.getResourceId(getActivity(), resourceString, ResourceType.VIEW));
        // With a load listener, the progress layout becomes a clickable, semi-transparent gray
        // overlay filling the fragment, so touches do not reach the page while it is shown; it
        // starts hidden.
        if (BookmarkClicker.getOnLoadUrlListener() != null) {
            progressDisplay.setClickable(true);
            ViewGroup.LayoutParams params = progressDisplay.getLayoutParams();
            params.height =  ViewGroup.LayoutParams.MATCH_PARENT;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            progressDisplay.setLayoutParams(params);
            progressDisplay.setGravity(Gravity.CENTER);
            progressDisplay.setBackgroundColor(getActivity().getResources().getColor(
                    ResourceUtils.getResourceId(getActivity(), "zclicker_gray", ResourceType.COLOR)));
            progressDisplay.setAlpha(0.8f);
            progressDisplay.setVisibility(View.GONE);
        }
        resourceString = "zclicker_layoutFailedToLoad";
        failedToLoadDisplay = (LinearLayout) view.findViewById(ResourceUtils.getResourceId(getActivity(), resourceString, ResourceType.VIEW));
        resourceString = "zclicker_buttonRetryWebTab";
        retryButton = (Button) view.findViewById(ResourceUtils.getResourceId(getActivity(), resourceString, ResourceType.VIEW));
        retryButton.setOnClickListener(this);
        // Raised before the first load so that redirects of the start page stay in the tab even
        // when navigation is disallowed.
        isLoadingHomePage = true;
        // A start URL that is itself a calendar or contact file is not loaded; it is kept in
        // downloadUrl, and the onResume that follows starts the download or asks for the storage
        // permission.
        if (URLUtils.isURLForCalendar(processedURL) || URLUtils.isURLForContact(processedURL)) {
            downloadUrl = this.processedURL;
        } else {
            loadUrl(this.processedURL);
        }
        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
        // Running download tasks are detached while paused and reattached with the current
        // activity in onResume.
        if (downloadImgTask != null) {
            downloadImgTask.detach();
        }
        if (this.downloadCalendarTask != null) {
            this.downloadCalendarTask.detach();
        }
        if (this.downloadContactTask != null) {
            this.downloadContactTask.detach();
        }
        // WebView timers are paused as well, and the handler is paused so download completions are
        // stored (storeMessage returns true) and handled after resume.
        this.webView.onPause();
        this.webView.pauseTimers();
        this.downloadHandler.pause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
        Activity ac = getActivity();
        ac.setTitle(ac.getResources().getString(ResourceUtils.getResourceId(ac, titleId, ResourceType.STRING)));
        // An error reported while paused is only stored by the download callbacks; it is shown
        // here and marked as displayed until its dialog clears it.
        if (downloadErrorMsg != null && !downloadIsErrorDisplayed) {
            // message is displayed upon resuming if it was triggered while another view is displayed.
            AlertUtils.showErrorDialog(getActivity(),
                    downloadErrorClickListener, downloadErrorCancelListener, downloadErrorMsg);
            downloadIsErrorDisplayed = true;
        }
        if (downloadImgTask != null) {
            downloadImgTask.attach(getActivity(),this);
        }
        if (this.downloadCalendarTask != null) {
            this.downloadCalendarTask.attach(getActivity(),this);
        }
        if (this.downloadContactTask != null) {
            this.downloadContactTask.attach(getActivity(),this);
        }
        // setFullScreen is reapplied so the buttons, toolbar and parent activity match the stored
        // isFullScreen value.
        if (isFullEnabled) {
            setFullScreen(isFullScreen);
        }
        this.webView.onResume();
        this.webView.resumeTimers();
        this.downloadHandler.resume();
        // reloadFromPushTags may reload the start URL when this tab's reload pair asks for it.
        reloadFromPushTags();
        // When the arguments contain from_moremenu, the parent activity shows a back button
        // labelled with the more-menu title.
        if (getArguments() != null && getArguments().containsKey("from_moremenu")) {
            BaseTabActivity parent = (BaseTabActivity) getActivity().getParent();
            if (parent != null) {
                parent.displayBackButton(this.getString(ResourceUtils.getResourceId(getActivity(),
                        "zclicker_ids_lbl_title_more_android", ResourceType.STRING)));
            }
        }
        // A calendar or contact URL still pending is handled now: loading stops, the overlay
        // hides, and the download starts directly or, on Android 6 and above, after the storage
        // permission check.
        if (downloadUrl != null) {
            if (webView != null) {
                webView.stopLoading();
            }
            if (progressDisplay != null) {
                progressDisplay.setVisibility(View.GONE);
            }
            if (AppUtils.isDeviceRunningMarshmallowAndAbove()) {
                askStoragePermission(getActivity().getParent(), false);
            } else {
                startDownloadTask();
            }
        }
    }

    /**
     * Re-loads page from push tags.
     */
    private void reloadFromPushTags() {
        // Skipped once after returning from a file upload. Otherwise, if the static reload pair
        // for this tab (shared by every instance of that tab) asks for a reload, history is
        // cleared once the reloaded page finishes and the pair is reset so later resumes do not
        // reload again.
        if (isFromUpload) {
            isFromUpload = false; // RESETTING FLAG
        } else {
            if (this.webTabTag != null && this.webTabTag.equals("home")
                    && homeTabReloadPair.shouldReload()) {
                shouldClearHistory = true;
                reloadUrl();
                homeTabReloadPair.resetValues();
            } else if (this.webTabTag != null && this.webTabTag.equals("howto")
                    && howToTabReloadPair.shouldReload()) {
                shouldClearHistory = true;
                reloadUrl();
                howToTabReloadPair.resetValues();
            }
        }
    }

    /**
     * {@inheritDoc}
     * Clears the WebView, removes all pending callbacks and messages and deletes the downloaded files.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        webView.clearView();
        webView.invalidate();
        // Pending download messages are removed before the downloaded files are cleaned up, so
        // processMessage does not run for a file being deleted.
        this.downloadHandler.removeCallbacksAndMessages(null);
        ExternalDataUtils.cleanDownloadedFiles(getActivity());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // WebView state is saved only when the overlay is gone, that is when no load is in
        // progress; KEY_WEB_STATE_SAVED tells onCreateView whether to restore it.
        if (progressDisplay.getVisibility() == View.GONE && this.webView != null) {
            webView.saveState(outState);
            outState.putBoolean(KEY_WEB_STATE_SAVED, true);
        }
        // The prompt flag and message id let onCreateView reopen the open-in-external prompt after
        // recreation.
        outState.putBoolean(KEY_ALERT_DISPLAYED, alertDisplayed);
        outState.putInt(KEY_ALERT_MESSAGE_ID, alertMessageId);
        if (BookmarkClicker.getOnLoadUrlListener() != null) {
            outState.putParcelable("loadedUrl", loadedUrl);
        }
        //NEED TO SAVE WEBTAB TAG SINCE BOOKMARK CLICKER NEEDS TO DIFFERENTIATE BTWN HOME/HOWTO TOO
        outState.putString(KEY_WEBTAB_TAG, webTabTag);
        outState.putBoolean(KEY_TAB_FULL_MODE, isFullScreen);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the open-in-external prompt is handled here; both of its buttons clear
        // alertDisplayed, so it is not reopened after recreation.
        if (dialog.equals(openinPromptDialog)) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                String openInUrl = webView.getOriginalUrl();
                // FALL BACK TO THE PROCESSED URL WHEN NO PAGE IS LOADED
                if (openInUrl == null || errorLoadingPage) {
                    openInUrl = processedURL;
                }
                openURLInExternalApp(openInUrl);
            }
            alertDisplayed = false;
            dialog.dismiss();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        // isWebViewTouched is cleared so a scale change caused by a toolbar action is not taken as
        // a pinch. Retry and refresh both go through refreshUrl.
        isWebViewTouched = false;
        if (v.equals(retryButton)) {
            refreshUrl();
        } else if (v.equals(backButton)) {
            goBack();
        } else if (v.equals(forwardButton)) {
            goForward();
        } else if (v.equals(refreshButton)) {
            refreshUrl();
        } else if (v.equals(stopButton)) {
            stopUrl();
        } else if (v.equals(openInExternalButton)) {
            promptOpenExternalBrowser(ResourceUtils.getResourceId(
                    getActivity(), "zclicker_ids_conf_open_external", ResourceType.STRING));
        } else if (v.equals(fullscreenButton)) {
            setFullScreen(true);
        } else if (v.equals(unfullscreenButton)) {
            setFullScreen(false);
        }
    }

    /**
     * Prepares the toolbar during initialization, including listeners and states.
     */
    private void prepareToolbar(View fragmentLayout) {
        View fragmentView = fragmentLayout;
        String resourceString = WEBTAB_LINK_BACK_ICON;
        backButton = (ImageButton) fragmentView.findViewById(ResourceUtils.getResourceId(getActivity(), resourceString, ResourceType.VIEW));
        resourceString = WEBTAB_LINK_FORWARD_ICON;
        forwardButton = (ImageButton) fragmentView.findViewById(ResourceUtils.getResourceId(getActivity(), resourceString, ResourceType.VIEW));
        resourceString = WEBTAB_LINK_REFRESH_ICON;
        refreshButton = (ImageButton) fragmentView.findViewById(ResourceUtils.getResourceId(getActivity(), resourceString, ResourceType.VIEW));
        resourceString = WEBTAB_LINK_STOP_ICON;
        stopButton = (ImageButton) fragmentView.findViewById(ResourceUtils.getResourceId(getActivity(), resourceString, ResourceType.VIEW));

        // The open-in-external button and its two margin views are shown only when the setting
        // enables them; otherwise openInExternalButton stays null and onClick never matches it.
        if (showOpenInExtBtn) {
            resourceString = LAYER_MARGIN_1;
            View imageButtonOpenInIconWebTabMargin1 = fragmentView.findViewById(ResourceUtils.getResourceId(getActivity(), resourceString, ResourceType.VIEW));
            resourceString = LAYER_MARGIN_2;
            View imageButtonOpenInIconWebTabMargin2 = fragmentView.findViewById(ResourceUtils.getResourceId(getActivity(), resourceString, ResourceType.VIEW));
            resourceString = "zclicker_imageButtonOpenInIconWebTab";
            openInExternalButton = (ImageButton) fragmentView.findViewById(ResourceUtils.getResourceId(getActivity(), resourceString, ResourceType.VIEW));
            openInExternalButton.setOnClickListener(this);

            imageButtonOpenInIconWebTabMargin1.setVisibility(View.VISIBLE);
            imageButtonOpenInIconWebTabMargin2.setVisibility(View.VISIBLE);
            openInExternalButton.setVisibility(View.VISIBLE);
        }

        // When navigation is disallowed webTabToolbar is null, and every method checks it for null
        // before use, so the code then never changes the toolbar's visibility.
        if (navigationAllowed) {
            resourceString = "zclicker_webTabToolbar";
            webTabToolbar = (LinearLayout) fragmentView.findViewById(ResourceUtils.getResourceId(getActivity(), resourceString, ResourceType.VIEW));
            webTabToolbar.setOnClickListener(this);
            webTabToolbar.setVisibility(View.VISIBLE);
        } else {
            webTabToolbar = null;
        }

        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);

        // Back and forward start disabled until a page callback finds history to move through.
        setButtonEnabled(this.backButton, false);
        setButtonEnabled(this.forwardButton, false);
    }

    /**
     * Sets the FullScreen action.
     */
    public void setFullScreen(boolean isFullScreen) {
        // Entering hides the enter button and the toolbar and shows the exit button. Leaving shows
        // the enter button only when the page did not fail and the overlay is not visible, and
        // always hides the exit button.
        this.isFullScreen = isFullScreen;
        if (this.isFullScreen) {
            fullscreenButton.setVisibility(View.GONE);
            unfullscreenButton.setVisibility(View.VISIBLE);
            if (webTabToolbar != null) {
                webTabToolbar.setVisibility(View.GONE);
            }
        } else {
            if (this.errorLoadingPage || progressDisplay.getVisibility() == View.VISIBLE) {
                fullscreenButton.setVisibility(View.GONE);
            } else {
                fullscreenButton.setVisibility(View.VISIBLE);
            }
            unfullscreenButton.setVisibility(View.GONE);
        }
        // The activity's parent is cast to MainTabsActivity and given the new state; the call is
        // skipped when there is no parent activity.
        MainTabsActivity parent = (MainTabsActivity) getActivity().getParent();
        if (parent != null) {
            parent.setToFullscreen(this.isFullScreen);
        }
    }

    /**
     * Prompts the user if the Open In External URL should be performed.
     */
    private void promptOpenExternalBrowser(int msgId) {
        AlertDialog.Builder aBuilder;
        if(AppUtils.isDeviceRunningPieAndAbove()) {
            aBuilder = new AlertDialog.Builder(context, ResourceUtils
                    .getResourceId(context, "zclicker_AlertStyle", ResourceType.STYLE));
        } else {
            aBuilder = new AlertDialog.Builder(context);
        }
        aBuilder.setMessage(msgId);
        aBuilder.setPositiveButton(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_yes", ResourceType.STRING), this);
        aBuilder.setNegativeButton(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_no", ResourceType.STRING), this);

        // An earlier prompt is dismissed first so only one exists, and onClick's comparison with
        // openinPromptDialog refers to the visible one.
        if (openinPromptDialog != null) {
            openinPromptDialog.dismiss();
        }

        openinPromptDialog = aBuilder.create();
        openinPromptDialog.setCanceledOnTouchOutside(false);
        if (AppUtils.isDeviceRunningPieAndAbove()) {
            openinPromptDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        openinPromptDialog.show();
        // onSaveInstanceState stores these two values so the prompt can be reopened with the same
        // message.
        alertDisplayed = true;
        alertMessageId = msgId;
    }

    /**
     * Changes display of the Progress Indicator.
     */
    private void changeProgressVisibility(boolean isInitialUrl) {
        // The overlay is shown for the initial URL, or for any load started neither by a tapped
        // link nor by back/forward; the error layout is hidden only when the current load has not
        // failed. Example: once a link was tapped, isNavigated is true, so later page starts for
        // other URLs leave the overlay hidden until reloadUrl resets it.
        if (isInitialUrl || (!isNavigated && !isFromBackOrForwardButton)) {
            progressDisplay.setVisibility(View.VISIBLE);
            if (!errorLoadingPage) {
                failedToLoadDisplay.setVisibility(View.GONE);
            }
            TextView textViewProgressMessageLoading = (TextView) progressDisplay
                    .findViewById(ResourceUtils.getResourceId(getActivity(), "zclicker_textViewProgressMessage", ResourceType.VIEW));

            // White text in dark mode while the WebView is hidden, black text otherwise
            if (webView.getVisibility() == View.VISIBLE) {
                textViewProgressMessageLoading.setTextColor(ContextCompat.getColor(context, ResourceUtils
                        .getResourceId(context, "zclicker_black", ResourceType.COLOR)));
            } else {
                if (AppUtils.isDeviceRunningDarkMode(context)) {
                    textViewProgressMessageLoading.setTextColor(ContextCompat.getColor(context, ResourceUtils
                            .getResourceId(context, "zclicker_white", ResourceType.COLOR)));
                } else {
                    textViewProgressMessageLoading.setTextColor(ContextCompat.getColor(context, ResourceUtils
                            .getResourceId(context, "zclicker_black", ResourceType.COLOR)));
                }
            }
        }
    }

    /**
     * Shows or hides the Progress Indicator.
     */
    public void setProgressIndicatorVisibility(boolean isVisible) {
        // Acts only on a change of state: showing hides the error layout, swaps stop in for
        // refresh and shows the toolbar outside full screen; hiding swaps the buttons back. A
        // request matching the current visibility does nothing.
        if (progressDisplay != null) {
            if (isVisible && progressDisplay.getVisibility() != View.VISIBLE) {
                if (failedToLoadDisplay != null && failedToLoadDisplay.getVisibility() == View.VISIBLE) {
                    failedToLoadDisplay.setVisibility(View.GONE);
                    if (webView.getVisibility() != View.VISIBLE) {
                        // The WebView is made visible 500 ms later, and only if the error layout
                        // has not been shown again in the meantime, so a repeated failure keeps
                        // the page hidden.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if (failedToLoadDisplay.getVisibility() != View.VISIBLE) {
                                    webView.setVisibility(View.VISIBLE);
                                }
                            }
                        }, 500);
                    }
                }
                progressDisplay.setVisibility(View.VISIBLE);
                if (stopButton != null && refreshButton != null) {
                    stopButton.setVisibility(View.VISIBLE);
                    refreshButton.setVisibility(View.GONE);
                }
                if (webTabToolbar != null && !isFullScreen) {
                    webTabToolbar.setVisibility(View.VISIBLE);
                }
            } else if (!isVisible && progressDisplay.getVisibility() == View.VISIBLE) {
                progressDisplay.setVisibility(View.GONE);
                if (stopButton != null && refreshButton != null) {
                    stopButton.setVisibility(View.GONE);
                    refreshButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Sets the button visibility.
     */
    private void setButtonEnabled(ImageButton imageButton, final boolean isEnabled) {
        // Disabled buttons are tinted with highlightColor and enabled ones lose the tint;
        // setEnabled keeps taps on disabled buttons from reaching onClick.
        if (!isEnabled) {
            imageButton.setColorFilter(highlightColor);
        } else {
            imageButton.setColorFilter(null);
        }

        imageButton.setEnabled(isEnabled);
    }

    /**
     * Refreshes the URL loaded in this WebTabFragment.
     */
    void refreshUrl() {
        // After WEBVIEW_HIDE_ERROR_PAGE_DELAY the error layout is hidden and the page shown,
        // unless the reload has failed again by then; errorLoadingPage is cleared at once, before
        // that check runs.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (!errorLoadingPage) {
                    failedToLoadDisplay.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                }
            }
        }, AppConstants.WEBVIEW_HIDE_ERROR_PAGE_DELAY);
        ClickerSDK.OnLoadUrlListener onLoadUrlListener = BookmarkClicker.getOnLoadUrlListener();
        UrlType type = mapWebTabTagToUrlType(false);
        errorLoadingPage = false;
        // With a listener and a tab type, the current URL, or processedURL when the current one is
        // not valid, goes to the listener. Otherwise the WebView reloads, or loads processedURL
        // when it has no valid URL yet.
        String url = webView.getUrl();
        if (onLoadUrlListener != null && type != null) {
            if (!StringUtils.isValidString(url)) {
                url = this.processedURL;
            }
            onLoadUrl(type, url);
        } else {
            if (!StringUtils.isValidString(url)) {
                webView.loadUrl(processedURL);
            } else {
                webView.reload();
            }
        }
    }

    /**
     * Stops loading the URL.
     */
    void stopUrl() {
        // Besides stopping the WebView, BookmarkClicker.onLoadUrlCancelled is called, as onTouch
        // does on a touch-down when navigation is disallowed.
        webView.stopLoading();
        BookmarkClicker.onLoadUrlCancelled();
    }

    /**
     * Sets the URL to be displayed in this WebTabFragment.
     */
    public void setInternalWebUrl(String url) {
        // Loads straight into the WebView, skipping the listener and URL checks that loadUrl
        // applies. Offline or blank input shows the retry display and sets needsRetry only for
        // originalURL; any other URL is dropped.
        if (isOnline() && url != null && !url.trim().isEmpty()) {
            needsRetry = false;
            this.webView.loadUrl(url);
        } else {
            if (url != null && url.equals(originalURL)) {
                needsRetry = true;
                displayRetry(null);
            }
        }
    }

    /**
     * Sets the Open In External URL to be displayed in this WebTabFragment.
     */
    public void setExternalWebUrl(String url) {
        // Falls back to loading in the tab when no external app can open the URL;
        // openURLInExternalApp has already shown its error dialog by then.
        if (!openURLInExternalApp(url)) {
            setInternalWebUrl(url);
        }
    }

    /**
     * Sets the retry flag of this WebTabFragment.
     */
    public void setNeedsRetry(boolean shouldRetry) {
        this.needsRetry = shouldRetry;
    }

    /**
     * Shows the retry display with the given message.
     */
    public void showErrorMessage(String errorMsg) {
        // Acts only after onCreateView has created the layouts. The given text appears only when a
        // load listener is registered, because without one displayRetry keeps the layout's own
        // message.
        if (failedToLoadDisplay != null) {
            displayRetry(errorMsg);
        }
    }

    /**
     * Re-loads the default page if a retry is needed.
     */
    public void reloadUrlIfNeeded() {
        // needsRetry is set only when loadUrl or setInternalWebUrl could not load originalURL, so
        // this reloads the start URL only after such a failure.
        if (needsRetry) {
            reloadUrl();
        }
    }

    /**
     * Re-loads the current page with profile or location tags.
     */
    public void reloadUrlWithCheckProfileAndLocationTags() {
        // When push tag settings apply and this tab's pair reports a changed push or location tag,
        // the pair is reset and history is cleared once the reload finishes. The reload itself
        // happens in every case, with isRetap set so onPageStarted turns a calendar or contact URL
        // into a download.
        PushTagManager pushTagManager = PushTagManager.sharedInstance();
        if (pushTagManager.shouldShowPushTagSettings(getActivity())) {
            if (this.webTabTag != null && this.webTabTag.equals("home")
                    && (WebTabFragment.homeTabReloadPair.isPushTagChanged()
                    || WebTabFragment.homeTabReloadPair.isLocationTagChanged())) {
                WebTabFragment.homeTabReloadPair.resetValues();
                shouldClearHistory = true;
            } else if (this.webTabTag != null && this.webTabTag.equals("howto")
                    && (WebTabFragment.howToTabReloadPair.isPushTagChanged()
                    || WebTabFragment.howToTabReloadPair.isLocationTagChanged())) {
                WebTabFragment.howToTabReloadPair.resetValues();
                shouldClearHistory = true;
            }
        }

        isRetap = true;
        reloadUrl();
    }

    /**
     * Clears the pending download URL.
     */
    public void resetDownloadUrl() {
        downloadUrl = null;
    }

    /**
     * The method to check retrieve permission devices running marshmallow and above.
     */
    @TargetApi(23)
    private boolean askStoragePermission(Activity activity, boolean isFileUpload) {
        // Uploads go to the combined storage and camera check. For downloads with storage already
        // granted the download starts now; otherwise AlertUtils asks for WRITE_EXTERNAL_STORAGE
        // and true is returned, so the WebView does not load the URL meanwhile.
        boolean storageAccessAvailable = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        if (isFileUpload) {
            return askStorageAndCameraPermissionForFileUpload(activity);
        } else {
            if (storageAccessAvailable) {
                return startDownloadTask();
            }

            SharedPreferences prefs = SharedPreferencesUtils.getSharedPref(activity);
            // The rationale text is passed only when the preference exists and is true; a missing
            // preference counts as false despite the true default given to getBoolean.
            boolean moreInfo = prefs.contains("pref_should_show_storage_rationale")
                    && prefs.getBoolean("pref_should_show_storage_rationale", true);
            String appLabel = ResourceUtils.getShortAppName(activity);
            AlertUtils.askPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, AppConstants.WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE,
                    moreInfo ? String.format(getString(ResourceUtils.getResourceId(activity,
                            "zclicker_ids_err_msg_write_external_storage_permission_not_granted", ResourceType.STRING), appLabel)) : null,
                    activity);
            return true;
        }
    }

    /**
     * The method to check retrieve permission for file upload request.
     */
    @TargetApi(23)
    private boolean askStorageAndCameraPermissionForFileUpload(Activity activity) {
        // The chooser opens at once only when both permissions are granted; otherwise both are
        // requested together, and closing the rationale dialog cancels the upload through the
        // upload deny listeners.
        boolean storageAccessAvailable = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;

        boolean cameraAccessAvailable = activity.checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;

        SharedPreferences prefs = SharedPreferencesUtils.getSharedPref(activity);
        boolean moreInfoStorage = prefs.contains("pref_should_show_storage_rationale")
                && prefs.getBoolean("pref_should_show_storage_rationale", true);

        String appLabel = ResourceUtils.getShortAppName(activity);

        if (cameraAccessAvailable && storageAccessAvailable) {
            return startFileUpload();
        }

        String storageRationale = null;
        String[] permissions = null;
        if (moreInfoStorage) {
            storageRationale = String.format(getString(ResourceUtils.getResourceId(activity,
                    "zclicker_ids_err_msg_write_external_storage_permission_not_granted_file_upload", ResourceType.STRING), appLabel));
        }
        // Both permissions are requested even when one of them is already granted.
        permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        AlertUtils.askMultiplePermission(permissions, AppConstants.WRITE_EXTERNAL_STORAGE_PERMISSION_FILE_REQUEST_CODE,
                storageRationale, activity,
                uploadDenyRationaleClickListener, uploadDenyRationaleCancelListener);
        return true;
    }

    /**
     * Starts a file upload if one is pending, otherwise starts a calendar or contact download.
     */
    public boolean startFileStorageTask() {
        // A pending chooser callback and parameters mean the call belongs to an upload; below
        // Lollipop it returns false without opening a chooser. Without them the pending calendar
        // or contact download is started.
        if (uploadCallback != null && uploadChooserParam != null) {
            if (AppUtils.isDeviceRunningLollipopAndAbove()) {
                return startFileUpload();
            }
            return false;
        }
        return startDownloadTask();
    }

    /**
     * Starts a calendar or contact download of downloadUrl into the matching storage directory,
     * unless a task of that kind is already running. downloadUrl is cleared in every case, so
     * onResume does not start it again; true is returned only when a task was started, and its
     * result arrives in the matching Completed, Error or Cancelled callback.
     */
    private boolean startDownloadTask() {
        if (downloadCalendarTask == null && downloadUrl != null && URLUtils.isURLForCalendar(downloadUrl)) {
            downloadCalendarTask = new DownloadCalendarTask(getActivity(), this);
            downloadCalendarTask.execute(
                    downloadUrl, ExternalDataUtils.getDownloadCalendarStorageDirectory(getActivity()),
                    "WebCalendar.ics");
        } else if (downloadContactTask == null && downloadUrl != null && URLUtils.isURLForContact(downloadUrl)) {
            downloadContactTask = new DownloadContactTask(getActivity(), this);
            downloadContactTask.execute(
                    downloadUrl, ExternalDataUtils.getDownloadContactStorageDirectory(getActivity()),
                    "WebContact.vcf");
        } else {
            // if a calendar/contact download is already downloading, do not do anything.
            downloadUrl = null;
            return false;
        }
        // start to download the data in a thread and set downloadUrl to null to prevent multiple
        // down at the same time
        downloadUrl = null;
        return true;
    }

    /**
     *  Starts uploading a file.
     * */
    private boolean startFileUpload() {
        // The chooser may offer the camera only with its permission on Android 6 and above; on
        // older versions the permission is treated as granted.
        boolean cameraPermitted = true;
        if (AppUtils.isDeviceRunningMarshmallowAndAbove()) {
            cameraPermitted = getActivity().checkSelfPermission(Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED;
        }
        Intent fileIntent = FileUploadUtils.createUploadFileIntent(getActivity(), uploadChooserParam, cameraPermitted);
        if (fileIntent != null) {
            // When the chooser intent carries initial intents, the first one is read as the camera
            // capture and its EXTRA_OUTPUT URI kept, so onActivityResult can return it when the
            // result carries no data.
            if (fileIntent.getExtras().containsKey(Intent.EXTRA_INITIAL_INTENTS)) {
                Intent[] resultIntent = (Intent[])fileIntent.getExtras().get(Intent.EXTRA_INITIAL_INTENTS);
                if (resultIntent != null && resultIntent.length > 0) {
                    imageCapturedUri = (Uri) resultIntent[0].getExtras().get(MediaStore.EXTRA_OUTPUT);
                }
            }
            startActivityForResult(fileIntent, REQUEST_CODE_FILE_UPLOAD);
            return true;
        } else {
            return false;
        }
    }

    /** Re-applies the tag replacements to the default URL and loads it. */
    private void reloadUrl() {
        // Tags are substituted again from defaultURL rather than the old processedURL, so changed
        // push tag values take effect; isNavigated and isLoadingHomePage are reset so the load is
        // treated as a fresh start.
        if (defaultURL != null) {
            isNavigated = false;
            isLoadingHomePage = true;
            this.replacedTagURL = LinkUtils.replaceUrl(defaultURL);
            this.processedURL = LinkUtils.replacePushTagValueInUrl(getActivity(), this.replacedTagURL);
            loadUrl(processedURL);
        }
    }

    /**
     * Loads the provided URL. If the URL is for a transition to the Scan Tab, the error display is shown
     * instead of the WebView.
     */
    private void loadUrl(String url) {
        // A scan-tab URL shows the error layout in place of the WebView, with refresh instead of
        // stop.
        if (URLUtils.isURLForTransitionToScanTab(url)) {
            failedToLoadDisplay.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            if (stopButton != null && refreshButton != null) {
                stopButton.setVisibility(View.GONE);
                refreshButton.setVisibility(View.VISIBLE);
            }
        } else {
            failedToLoadDisplay.setVisibility(View.GONE);
            // When the WebView was hidden by an error, it is shown 500 ms later unless the error
            // layout is visible again by then.
            if (webView.getVisibility() != View.VISIBLE) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (failedToLoadDisplay.getVisibility() != View.VISIBLE) {
                            webView.setVisibility(View.VISIBLE);
                        }
                    }
                }, 500);
            }
        }

        // Online with a non-blank URL: the listener path comes first, hiding the toolbar while the
        // WebView has no valid URL yet. Without a listener, a URL failing
        // URLUtils.isValidUrlAndProtocol loads about:blank, which onPageFinished then treats as a
        // failed load.
        if (isOnline() && url != null && !url.trim().isEmpty()) {
            needsRetry = false;
            ClickerSDK.OnLoadUrlListener onLoadUrlListener = BookmarkClicker.getOnLoadUrlListener();
            UrlType type = mapWebTabTagToUrlType(false);
            if (onLoadUrlListener != null && type != null) {
                if (!StringUtils.isValidString(webView.getUrl()) && webTabToolbar != null) {
                    webTabToolbar.setVisibility(View.GONE);
                }
                onLoadUrl(type, url);
            } else if (URLUtils.isValidUrlAndProtocol(url)) {
                webView.loadUrl(url);
            } else {
                webView.loadUrl("about:blank");
            }
        } else {
            // Offline or blank: only the start URL gets the retry display and needsRetry; equals
            // is called on url, so url must not be null in this branch.
            if (url.equals(originalURL)) {
                needsRetry = true;
                displayRetry(null);
            }
        }
    }

    /**
     * Performs the callback method of the OnLoadUrl Listener after a short delay.
     */
    private void onLoadUrl(final UrlType urlType, final String url) {
        // The listener call and the loadedUrl update run after AppConstants.ON_LOAD_URL_DELAY on
        // the calling thread's looper; the listener is fetched again at that time, so it must
        // still be registered then.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                BookmarkClicker.getOnLoadUrlListener().onLoadUrl(urlType, url);
                loadedUrl = new Url(url, urlType);
            }
        }, AppConstants.ON_LOAD_URL_DELAY);
    }

    /**
     * Maps the WebTabFragment Identifier to a URL Type.
     */
    private UrlType mapWebTabTagToUrlType(boolean isExternal) {
        // Example: tag howto with isExternal true gives HOWTO_EXTERNAL_URL; a tag that is invalid
        // or neither home nor howto gives null, which makes every caller skip the load listener.
        if (!StringUtils.isValidString(this.webTabTag)) {
            return null;
        }
        UrlType urlType = null;
        if (isExternal) {
            if (this.webTabTag.equals("home")) {
                urlType = UrlType.HOME_EXTERNAL_URL;
            } else if (this.webTabTag.equals("howto")) {
                urlType = UrlType.HOWTO_EXTERNAL_URL;
            }
        } else {
            if (this.webTabTag.equals("home")) {
                urlType = UrlType.HOME_URL;
            } else if (this.webTabTag.equals("howto")) {
                urlType = UrlType.HOWTO_URL;
            }
        }
        return urlType;
    }

    /**
     * Retrieves the connection state of the device.
     */
    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A connecting network already counts as online, so a load can start before the connection
        // is up and then fail through the WebView error callbacks.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Opens the corresponding external app based on the provided URL.
     */
    private boolean openURLInExternalApp(String url) {
        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        myIntent.setData(Uri.parse(url));
        try {
            // Returns true once the activity is started; when no app handles the URI an error
            // dialog is shown and false lets callers fall back to the WebView.
            startActivity(myIntent);
            return true;
        } catch (ActivityNotFoundException e) {
            int cannotOpenLinkID = ResourceUtils.getResourceId(getActivity(),
                    "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING);
            AlertUtils.showErrorDialog(getActivity(),null,null,
                    getString(cannotOpenLinkID));
            return false;
        }
    }

    /**
     * Displays the retry in case of network issues.
     * It allows to display a custom message not defined in R.strings.
     */
    private void displayRetry(String errorMsg) {
        // Without a load listener the overlay is hidden and the layout's own message stays; with
        // one, the message is set, defaulting to the failed-to-connect string, and the overlay is
        // left as it is. The WebView is then hidden, stopped and cleared, and the error layout and
        // refresh button take its place.
        if(BookmarkClicker.getOnLoadUrlListener() == null) {
            progressDisplay.setVisibility(View.GONE);
        } else {
            TextView retryMsg = (TextView) failedToLoadDisplay
                    .findViewById(ResourceUtils.getResourceId(getActivity(), "zclicker_textViewErrorMessage", ResourceType.VIEW));
            if(errorMsg == null) {
                errorMsg = this.getString(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_err_msg_failed_to_connect_to_server", ResourceType.STRING));
            }
            retryMsg.setText(errorMsg);
        }
        webView.setVisibility(View.INVISIBLE);
        webView.stopLoading();
        webView.clearView();
        webView.refreshDrawableState();
        webView.invalidate();

        failedToLoadDisplay.setVisibility(View.VISIBLE);
        // In full screen the enter button is left alone, since setFullScreen already hid it.
        if (!isFullScreen) {
            fullscreenButton.setVisibility(View.GONE);
        }
        if (stopButton != null && refreshButton != null) {
            stopButton.setVisibility(View.GONE);
            refreshButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancels the pending file upload and clears its state.
     * */
    public void resetFileUploadVariables() {
        // Answering null cancels the page's file input; clearing the fields makes
        // startFileStorageTask treat the next call as a download rather than an upload.
        if (uploadCallback != null) {
            uploadCallback.onReceiveValue(null);
        }
        imageCapturedUri = null;
        uploadCallback = null;
        uploadChooserParam = null;
    }

    /**
     * {@inheritDoc}
     * */
    @Override
    public void OnDownloadImageCancelled() {
        cleanUpImageAsyncTask();
    }

    /**
     * {@inheritDoc}
     * */
    @Override
    public void OnDownloadImageCompleted(File file, String token) {
        // The task is cleared first so another AR link can start a download; the file path and
        // token go to the handler, which hands them to processMessage, after resume if the
        // fragment is paused.
        cleanUpImageAsyncTask();
        Message msg = new Message();
        msg.what = MSG_END_AR_DOWNLOAD;
        Bundle data = new Bundle();
        data.putString(KEY_DOWNLOAD_FILE_PATH, file.getAbsolutePath());
        data.putString("ar_url", token);
        msg.setData(data);
        this.downloadHandler.sendMessage(msg);
    }

    /**
     * {@inheritDoc}
     * */
    @Override
    public void OnDownloadImageError(String errorMsg) {
        cleanUpImageAsyncTask();
        // The message is stored in every case but shown now only when the fragment is resumed and
        // attached; otherwise onResume shows it later.
        this.downloadErrorMsg = errorMsg;
        if (!isPaused && getActivity() != null) {
            AlertUtils.showErrorDialog(getActivity(),
                    this.downloadErrorClickListener, this.downloadErrorCancelListener, errorMsg);
            downloadIsErrorDisplayed = true;
        }
    }

    /**
     * {@inheritDoc}
     * */
    @Override
    public void OnDownloadCalendarCancelled() {
        cleanUpDownloadCalendarTask();
    }

    /**
     * {@inheritDoc}
     * */
    @Override
    public void OnDownloadCalendarCompleted(File downloadedFile) {
        // Clearing the task and downloadUrl first lets a new calendar link start another download;
        // the file path then goes through the handler to processMessage.
        cleanUpDownloadCalendarTask();
        Message msg = new Message();
        msg.what = MSG_END_CALENDAR_DOWNLOAD;
        Bundle data = new Bundle();
        data.putString(KEY_DOWNLOAD_FILE_PATH, downloadedFile.getAbsolutePath());
        msg.setData(data);
        this.downloadHandler.sendMessage(msg);
    }

    /**
     * {@inheritDoc}
     * */
    @Override
    public void OnDownloadCalendarError(String errorMsg) {
        cleanUpDownloadCalendarTask();
        // Same store-then-show rule as OnDownloadImageError.
        this.downloadErrorMsg = errorMsg;
        if (!isPaused && getActivity() != null) {
            AlertUtils.showErrorDialog(getActivity(),
                    this.downloadErrorClickListener, this.downloadErrorCancelListener, errorMsg);
            downloadIsErrorDisplayed = true;
        }
    }

    /**
     * {@inheritDoc}
     * */
    @Override
    public void OnDownloadContactsCancelled() {
        cleanUpDownloadContactTask();
    }

    /**
     * {@inheritDoc}
     * */
    @Override
    public void OnDownloadContactsCompleted(File downloadedFile) {
        // As for calendars, the contact task and downloadUrl are cleared before the file path is
        // posted to the handler.
        cleanUpDownloadContactTask();
        Message msg = new Message();
        msg.what = MSG_END_CONTACT_DOWNLOAD;
        Bundle data = new Bundle();
        data.putString(KEY_DOWNLOAD_FILE_PATH, downloadedFile.getAbsolutePath());
        msg.setData(data);
        this.downloadHandler.sendMessage(msg);
    }

    /**
     * {@inheritDoc}
     * */
    @Override
    public void OnDownloadContactsError(String errorMsg) {
        cleanUpDownloadContactTask();
        // Same store-then-show rule as OnDownloadImageError.
        this.downloadErrorMsg = errorMsg;
        if (!isPaused && getActivity() != null) {
            AlertUtils.showErrorDialog(getActivity(),
                    this.downloadErrorClickListener, this.downloadErrorCancelListener, errorMsg);
            downloadIsErrorDisplayed = true;
        }
    }

    /**
     * Sets the DownloadImgTask to NULL.
     * */
    private void cleanUpImageAsyncTask() {
        if (downloadImgTask != null) {
            // Clearing the field is what lets shouldOverrideUrlLoading start the next AR download.
            downloadImgTask = null;
        }
    }

    /**
     * Sets the DownloadCalendarTask to NULL.
     * */
    private void cleanUpDownloadCalendarTask() {
        // downloadUrl is also cleared, so a finished, failed or cancelled download is not
        // restarted by onResume.
        if (this.downloadUrl != null) {
            this.downloadUrl = null;
        }
        if (this.downloadCalendarTask != null) {
            this.downloadCalendarTask = null;
        }
    }

    /**
     * Sets the contactTask to NULL.
     * */
    private void cleanUpDownloadContactTask() {
        // Same reset as for calendars, so a pending contact URL is not downloaded twice.
        if (this.downloadUrl != null) {
            this.downloadUrl = null;
        }
        if (this.downloadContactTask != null) {
            this.downloadContactTask = null;
        }
    }
}
