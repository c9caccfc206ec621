/*
 * Shows one link's page in a WebView and decides, URL by URL, whether the WebView loads it or the
 * fragment handles it itself: moving to the scan tab, fetching an AR image, asking about a PDF,
 * saving a calendar or contact file, opening an external browser, or starting a scheme intent.
 * Each download runs in a task that reports back through one of the listener callbacks. Those
 * callbacks queue a Message on a pauseable handler, and processMessage later launches the matching
 * viewer. A long press injects JavaScript that reports the touched element through the HTMLOUT
 * bridge, which fills downloadUrl and opens a context menu for media download. downloadUrl is
 * shared between URL detection, the dialogs and startFileStorageTask. isLogSentWebview caps the
 * outcome reports to one per fragment instance.
 */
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
import android.graphics.Matrix;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.db.LinkCategoryHelper;
import jp.co.velralio.tamago.clicker.controller.download.DownloadARImage;
import jp.co.velralio.tamago.clicker.controller.download.DownloadCalendarTask;
import jp.co.velralio.tamago.clicker.controller.download.DownloadContactTask;
import jp.co.velralio.tamago.clicker.controller.download.DownloadHelper;
import jp.co.velralio.tamago.clicker.controller.download.DownloadMedia;
import jp.co.velralio.tamago.clicker.controller.download.DownloadPDFTask;
import jp.co.velralio.tamago.clicker.controller.rvs.RVSSendLogs;
import jp.co.velralio.tamago.clicker.controller.util.StringUtils;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.file.FileUploadUtils;
import jp.co.velralio.tamago.clicker.controller.util.link.LinkIntentFactory;
import jp.co.velralio.tamago.clicker.controller.util.resource.ExternalDataUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.InternalDataUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.SharedPreferencesUtils;
import jp.co.velralio.tamago.clicker.controller.util.ui.AlertUtils;
import jp.co.velralio.tamago.clicker.controller.util.ui.DimensionUtils;
import jp.co.velralio.tamago.clicker.controller.util.url.URLUtils;
import jp.co.velralio.tamago.clicker.debug.DebugKey;
import jp.co.velralio.tamago.clicker.debug.DebugTrace;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import jp.co.velralio.tamago.clicker.view.ARViewerActivity;
import jp.co.velralio.tamago.clicker.view.PDFDisplayActivity;
import jp.co.velralio.tamago.clicker.view.WebDisplayActivity;
import jp.co.velralio.tamago.clicker.view.custom.CustomWebView;
import jp.co.velralio.tamago.clicker.view.custom.PauseableHandler;
import jp.co.velralio.tamago.clicker.view.custom.PauseableHandlerCallback;
import jp.co.velralio.tamago.clicker.view.dialog.ActionDialog;
import jp.co.velralio.tamago.clicker.view.dialog.CategoryDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for dialog buttons, toolbar clicks, the four download tasks,
 * the web view's scroll-to-end event, the pauseable handler and the category dialog, so most
 * routing happens in the shared onClick and callback methods below.
 */
public final class WebDisplayFragment extends Fragment implements
        DialogInterface.OnClickListener, View.OnClickListener, DownloadARImage.DownloadARImageListener,
        DownloadCalendarTask.DownloadCalendarTaskCompletedListener,
        DownloadContactTask.DownloadContactTaskCompletedListener, DownloadPDFTask.TaskCompletedListener,
        CustomWebView.CustomOnScrollListener, PauseableHandlerCallback,
        CategoryDialog.CategoryDialogListener {

    /**
     * Bundle key under which each download-completed callback stores the absolute path of the
     * saved file. processMessage reads it back to rebuild the File.
     */
    private static final String KEY_DOWNLOAD_FILE_PATH = "filePath";

    /**
     * Intent extra read in onCreate only on a fresh start. action() uses it to prefer a link's
     * saved URL when the WebView has no back history.
     */
    public static final String EXTRA_KEY_ISFROMBOOKMARKS = "isFromBookmarks";

    /**
     * Parcelable list of links; together with EXTRA_KEY_LINK_INDEX it picks originalLink and sets
     * title, the action-button rule and fullscreen in onCreate.
     */
    public static final String EXTRA_KEY_LINKS = "links";

    /**
     * Also used as the extra key of the result Intent in setUpdatedLinkAsActivityResult, so
     * callers read the updated link under the same name.
     */
    public static final String EXTRA_KEY_LINK = "link";

    public static final String EXTRA_KEY_LINK_INDEX = "linkIdx";
    public static final String EXTRA_KEY_LOCAL_PATH = "localFile";
    /**
     * Read only when the fragment is launched from a host app, and then it decides the starting
     * fullscreen state.
     */
    public static final String EXTRA_KEY_ISFULL = "isFull";

    /**
     * Message "what" codes sent to downloadHandler by the completion callbacks. processMessage
     * handles code 4 (PDF) on its own path before the switch over the other three.
     */
    private static final int MSG_END_AR_DOWNLOAD = 1;
    private static final int MSG_END_CALENDAR_DOWNLOAD = 2;
    private static final int MSG_END_CONTACT_DOWNLOAD = 3;
    private static final int MSG_END_PDF_DOWNLOAD = 4;

    // Request code to be used for returning from opening a file to be uploaded.
    private static final int REQUEST_CODE_FILE_UPLOAD = 5;

    // Endpoint that receives the link handling logs.
    private static final String LOGS_URL = "https://telemetry.example/logs/link";

    /**
     * The hosting activity must implement this, because onAttach casts the activity to it; a
     * scan-tab URL outside host-app mode is forwarded through it.
     */
    public interface WebDisplayFragmentListener {
        void performTransitionToScanTab();
    }

    /**
     * Picks the branch in startFileStorageTask and the permission request code in
     * askStoragePermission. FILE_UPLOAD starts a file chooser rather than a download.
     */
    public enum DownloadType {
        MEDIA_DOWNLOAD, CALENDAR_DOWNLOAD, CONTACT_DOWNLOAD, PDF_DOWNLOAD, FILE_UPLOAD,
    };

    /**
     * Set only on a fresh start from the intent extras and not saved in instance state, so after
     * recreation it is false.
     */
    private boolean isFromBookmarksScreen;
    /**
     * Host-app mode skips cookie retention and sync, hides the action button, opens PDF links
     * externally and moves to the scan tab through the SDK instead of the parent activity.
     */
    private boolean isFromHostApp;

    static final String DOWNLOAD_TAG = "Download";

    /**
     * Holds the last download error so that an error that arrives while paused can be shown by
     * onResume. Both error dialog listeners clear it.
     */
    private String downloadErrorMsg;
    private boolean isPaused;
    /**
     * Stops the same error from being shown twice: the callbacks and onResume set it after
     * showing, and the dialog listeners reset it.
     */
    private boolean downloadIsErrorDisplayed;
    /**
     * Each task field is non-null only while its task runs; the cleanUp methods null it, and the
     * null checks before creating a task keep one instance per kind.
     */
    private DownloadARImage downloadImgTask;
    private DownloadCalendarTask downloadCalendarTask;
    private DownloadContactTask downloadContactTask;
    private DownloadPDFTask downloadPDFTask;
    /**
     * Created in onCreate with this fragment as its callback, paused in onPause and resumed in
     * onResume, so a finished download only launches its viewer while the fragment is in front.
     */
    private PauseableHandler downloadHandler;
    private DownloadGestureDetector downloadGestureDetector;

    /**
     * Set to the hosting activity in onCreate; the JavaScript dialogs, promptAlertDialog and the
     * scheme intent use it.
     */
    Context context = null;
    public CustomWebView   webView    = null;
    LinearLayout           progressBar;
    private FrameLayout    layoutWebDisplayError;
    private FrameLayout    layoutWebDisplayContent;

    /**
     * True when the intent carries no link data and does not come from a host app. It hides the
     * toolbar, skips the HTMLOUT bridge and long-press lookup, adds bottom padding and changes how
     * PDF and external links are treated.
     */
    boolean                isLocalContent     = false;
    boolean                webLinksShown      = false;

    /**
     * Starts as the intent's data URI and is replaced by each valid URL passed to loadUrl;
     * openInNewBrowser and displayAsIntent open this value, not the page currently shown.
     */
    String                 url                = null;
    String                 title              = null;
    private AlertDialog    alertDialog        = null;
    private ActionDialog   actionDialog       = null;


    ImageButton            backButton;
    ImageButton            forwardButton;
    ImageButton            refreshButton;
    ImageButton            stopButton;
    ImageButton            actionButton;

    /**
     * Original URL of the last fully loaded page, saved in instance state and used by refreshUrl
     * and onCreateView when the WebView has nothing to reload.
     */
    String                 currentUrl         = null;
    /**
     * True only after onPageFinished saw a non-empty page URL; every page start and every
     * overridden URL resets it.
     */
    boolean                finishedLoading    = false;
    boolean                enableActionButton = true;

    /**
     * Set when a new URL is intercepted before the previous load finished, so
     * updateNavigationState skips the scroll-end check once and then clears the flag.
     */
    private boolean        isRedirected       = false;
    private boolean        isFullScreen       = false;
    /**
     * Marks that the current load failed: it suppresses the success report in onPageFinished and,
     * on scroll to end, stops the activity from accepting the result.
     */
    private boolean        isErrorReceived    = false;
    /**
     * Set when a PDF link is detected; closeWebViewScreen finishes the activity once the
     * downloaded PDF has been handed to its viewer.
     */
    private boolean        shouldCloseWebView = false;
    /**
     * Set once a user tap caused navigation; after that no more reports are sent and PDF links
     * open in an external browser instead of being downloaded.
     */
    private boolean        isNavigatedWebview = false;
    /**
     * Guards every report to LOGS_URL so each fragment instance sends at most one.
     */
    private boolean        isLogSentWebview   = false;

    /**
     * Colour filter applied to disabled toolbar buttons; setButtonEnabled clears the filter when a
     * button is enabled again.
     */
    int                    highlightColor;

    /**
     * A flag that indicates if the web view reported a downloadable file.
     */
    private boolean        isDownloadableFileLink = false;

    /**
     * The link the screen was opened for; a downloaded PDF is only shown when it is set, because
     * its title and data feed the PDF intent.
     */
    private Link           originalLink       = null;
    /**
     * Link after a bookmark change; it is returned as the activity result and kept across
     * recreation through KEY_LINK.
     */
    private Link           updatedLink        = null;

    private WebDisplayFragmentListener mParentActivity = null;

    /**
     * onClick compares the clicked dialog against these two fields to tell a PDF answer from a
     * media-download answer, so each field must hold the dialog that is showing.
     */
    private AlertDialog pdfRedirectionDialog = null;
    private AlertDialog confirmDownloadDialog = null;
    /**
     * URL waiting for a download; set on detection or by the long-press bridge, read by
     * startFileStorageTask and the context menu, and cleared by the cleanUp methods.
     */
    private String downloadUrl;

    /**
     * From the EXTRA_KEY_ENABLE_DONE extra. When false, the fragment listens for scroll-to-end and
     * passes scale changes to the web view so the return button is enabled only after the page has
     * been scrolled to its end.
     */
    private boolean isReturnEnabled = true;

    // File Upload variables (Used for API >= 21)
    private ValueCallback<Uri[]> uploadCallback;
    /**
     * Accept types and other options of the pending file-chooser request, passed to
     * FileUploadUtils when the chooser intent is built.
     */
    private WebChromeClient.FileChooserParams uploadChooserParam;
    /**
     * Output URI of the camera intent inside the chooser; onActivityResult falls back to it when
     * the result carries no data string.
     */
    private Uri imageCapturedUri;

    /**
     * Instance-state keys written in onSaveInstanceState and read in onCreate and onCreateView.
     */
    static final String KEY_CURR_URL           = "currUrl";
    static final String KEY_FULLSCREEN         = "fullscreen";
    static final String KEY_LOCAL_CONTENT      = "isLocalContent";
    static final String KEY_TITLE              = "title";
    static final String KEY_ENABLE_ACTION_BUTTON = "enableActionButton";
    static final String KEY_WEB_STATE_SAVED    = "webStateSaved";
    static final String KEY_FINISHED_LOADING   = "finishedLoading";
    static final String KEY_LINK               = "link";
    static final String KEY_SELECTED_LINK      = "selectedLink";
    static final String KEY_FROM_HOSTAPP       = "hostapp";
    static final String TAG                    = "WebDisplayFragment";

    // region Private Methods
    /**
     * @return true if the request is already handled. If it returns false, it
     *         is the caller's responsibility to handle its request.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean askStoragePermission(Activity activity, DownloadType type) {
        // With permission already granted, the task is started at once and its own return value is
        // passed back, so the caller learns whether the task consumed the request.
        int permissionWriteStorage = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionWriteStorage == PackageManager.PERMISSION_GRANTED) {
            // No need to ask for permission
            return startFileStorageTask(type);
        }

        // The rationale is shown only when the preference key exists and holds true; if the key
        // was never written, no rationale is passed even though the read default is true.
        boolean shouldShowWriteStorageRationale = false;
        SharedPreferences sharedPrefs = SharedPreferencesUtils.getSharedPref(activity);
        if (sharedPrefs.contains("pref_should_show_storage_rationale")) {
            boolean shouldShowStorageRationale = sharedPrefs.getBoolean(
                    "pref_should_show_storage_rationale",
                    true);

            if (shouldShowStorageRationale) {
                shouldShowWriteStorageRationale = true;
            }
        }

        String rationale = null;
        String appName = ResourceUtils.getShortAppName(activity);
        // Each DownloadType maps to its own request code so the permission result can be told
        // apart per kind; an unmapped type keeps 0.
        int reqCode = 0;

        if (shouldShowWriteStorageRationale) {
            rationale = String.format(getString(ResourceUtils.getResourceId(activity,
                    "zclicker_ids_err_msg_write_external_storage_permission_not_granted",
                    ResourceType.STRING), appName));
        }

        switch (type) {

        case MEDIA_DOWNLOAD:
            reqCode = AppConstants.WRITE_EXTERNAL_STORAGE_PERMISSION_MEDIA_REQUEST_CODE;
            break;

        case PDF_DOWNLOAD:
            reqCode = AppConstants.WRITE_EXTERNAL_STORAGE_PERMISSION_PDF_REQUEST_CODE;
            break;

        case CALENDAR_DOWNLOAD:
            reqCode = AppConstants.WRITE_EXTERNAL_STORAGE_PERMISSION_CALENDAR_REQUEST_CODE;
            break;

        case CONTACT_DOWNLOAD:
            reqCode = AppConstants.WRITE_EXTERNAL_STORAGE_PERMISSION_CONTACT_REQUEST_CODE;
            break;

        case FILE_UPLOAD:
            reqCode = AppConstants.WRITE_EXTERNAL_STORAGE_PERMISSION_FILE_REQUEST_CODE;
            break;

        default:
            break;
        }

        // downloadUrl stays set while the permission dialog is up, so a later call to
        // startFileStorageTask with the same type can still find it.
        AlertUtils
                .askPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        reqCode,
                        rationale,
                        activity);

        // Returning true tells shouldOverrideUrlLoading the URL is handled, so the WebView does
        // not load it while permission is pending.
        return true;
    }

    /**
     * @return true if the request is already handled. If it returns false, it
     *         is the caller's responsibility to handle its request.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean askStorageAndCameraPermissionForFileUpload(Activity activity, DownloadType type) {
        // A file upload needs both storage and camera access, since the chooser can include a
        // camera capture.
        boolean isWriteStorageGranted = (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        boolean isCameraGranted = (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);

        // By default, rationale should be not shown
        boolean shouldShowWriteStorageRationale = false;
        SharedPreferences sharedPrefs = SharedPreferencesUtils.getSharedPref(activity);

        // Re-check the settings whether rationale should be shown or not
        if (sharedPrefs.contains("pref_should_show_storage_rationale")) {
            boolean shouldShowStorageRationale = sharedPrefs.getBoolean(
                    "pref_should_show_storage_rationale",
                    true);

            if (shouldShowStorageRationale) {
                shouldShowWriteStorageRationale = true;
            }
        }

        String rationale = null;
        String appName = ResourceUtils.getShortAppName(activity);

        // Any type other than FILE_UPLOAD is not handled here, and false passes the request back
        // to the caller.
        if (type != DownloadType.FILE_UPLOAD) {
            return false;
        }

        // No need to ask for permission if permission is granted
        if (isCameraGranted && isWriteStorageGranted) {
            // Both permissions are granted, so the chooser opens now; the returned value tells the
            // WebView whether the upload callback will be answered.
            return startFileStorageTask(type);
        }

        // Both permissions share the file request code, asked in one system dialog.
        int reqCode = AppConstants.WRITE_EXTERNAL_STORAGE_PERMISSION_FILE_REQUEST_CODE;

        if (shouldShowWriteStorageRationale) {
            rationale = String.format(getString(ResourceUtils.getResourceId(activity,
                    "zclicker_ids_err_msg_write_external_storage_permission_not_granted_file_upload",
                    ResourceType.STRING), appName));
        }

        // Ask for Write External Storage and Camera Permission
        AlertUtils.askMultiplePermission(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA }, reqCode, rationale, activity, uploadDenyRationaleClickListener,
                uploadDenyRationaleCancelListener);
        // The deny and cancel listeners on the rationale reset the upload state, which answers the
        // WebView's pending callback with null.
        return true;
    }

    /**
     * Clears the pending URL and drops the task reference so the next PDF link can start a new
     * task; the calendar and contact variants below do the same for their tasks.
     */
    private void cleanUpDownloadPDFTask() {
        if (downloadUrl != null) {
            downloadUrl = null;
        }
        if (downloadPDFTask != null) {
            downloadPDFTask = null;
        }
    }

    private void cleanUpDownloadContactTask() {
        if (downloadUrl != null) {
            downloadUrl = null;
        }
        if (downloadContactTask != null) {
            downloadContactTask = null;
        }
    }

    private void cleanUpDownloadCalendarTask() {
        if (downloadUrl != null) {
            downloadUrl = null;
        }
        if (downloadCalendarTask != null) {
            downloadCalendarTask = null;
        }
    }

    /**
     * Only drops the task reference; an AR image URL is passed straight to the task and never
     * stored in downloadUrl.
     */
    private void cleanUpImageAsyncTask() {
        if (downloadImgTask != null) {
            downloadImgTask = null;
        }
    }

    /**
     * Finishes the activity only when a PDF prompt set the flag; the flag is reset either way so a
     * later viewer launch does not close the screen.
     */
    private void closeWebViewScreen() {
        if (shouldCloseWebView) {

            Activity activity = getActivity();
            if (activity != null && !AppUtils.isActivityContextFinishing(activity)) {
                activity.finish();
            }
        }
        shouldCloseWebView = false;
    }

    /**
     * Only PDF_DOWNLOAD builds and shows a dialog; for any other type the builder is created and
     * dropped.
     */
    private void displayRedirectionAlertPrompt(DownloadType type) {
        if (isWebActivityFinishing()) {
            return;
        }
        AlertDialog.Builder builder = null;

        // On Pie and above the dialogs use the app's alert style and wrap-content window size;
        // older devices get the default theme.
        if (AppUtils.isDeviceRunningPieAndAbove()) {
            builder = new AlertDialog.Builder(this.getActivity(),
                    ResourceUtils.getResourceId(getActivity(), "zclicker_AlertStyle", ResourceType.STYLE));
        } else {
            builder = new AlertDialog.Builder(this.getActivity());
        }

        // Both buttons go to this fragment's onClick, which recognises the dialog by comparing it
        // with pdfRedirectionDialog.
        builder.setPositiveButton(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_yes", ResourceType.STRING),
                this);
        builder.setNegativeButton(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_no", ResourceType.STRING),
                this);

        if (type == DownloadType.PDF_DOWNLOAD) {
            builder.setMessage(
                    getString(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_pdf_redirection_detected", ResourceType.STRING)));

            // An earlier PDF prompt is dismissed first so the field always refers to the single
            // dialog on screen.
            if (pdfRedirectionDialog != null) {
                pdfRedirectionDialog.dismiss();
            }
            pdfRedirectionDialog = builder.create();

            // Prevent users from canceling the alert dialog's alert
            pdfRedirectionDialog.setCanceledOnTouchOutside(false);

            if (AppUtils.isDeviceRunningPieAndAbove()) {
                pdfRedirectionDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT);
            }
            pdfRedirectionDialog.show();
        }
    }

    /**
     * Returns whether the WebView should skip loading the URL. Below Marshmallow storage access is
     * granted at install time, so the task starts directly.
     */
    private boolean initializeDownloadTask(DownloadType type) {
        // Marshmallow and above device should check for permissions
        if (AppUtils.isDeviceRunningMarshmallowAndAbove()) {
            return askStoragePermission(getActivity(), type);
        } else {
            return startFileStorageTask(type);
        }
    }

    /**
     * Asks the hosting WebDisplayActivity whether the URL came from the privacy-policy entry; a
     * missing or finishing activity counts as false.
     */
    private boolean isPrivacyPolicyScreen() {
        Activity activity = getActivity();
        if (activity != null && !AppUtils.isActivityContextFinishing(activity)) {
            return ((WebDisplayActivity) activity).isUrlFromPrivacyPolicy();
        }
        return false;
    }

    /**
     * The version-info screen is recognised by the intent's data string being exactly the URI of
     * the raw HTML resource named zclicker_versioninfo.
     */
    private boolean isVersionInfoScreen() {
        boolean isVersionInfoScreen = false;

        if (getActivity() != null && getActivity().getIntent() != null) {
            String url = getActivity().getIntent().getDataString();
            if (url != null && url.equals(ResourceUtils.getRawHtmlUriString(getActivity(), "zclicker_versioninfo"))) {
                isVersionInfoScreen = true;
            }
        }

        return isVersionInfoScreen;
    }

  /**
   * A detached fragment has no activity, and that counts as finishing as well.
   */
  private boolean isWebActivityFinishing() {
    Activity activity = getActivity();
    return activity == null || AppUtils.isActivityContextFinishing(activity);

  }

  /**
   * For local content the toolbar is hidden, but the buttons are still looked up and wired, so the
   * later toolbar updates keep working.
   */
  private void prepareToolbar(View aView) {
    if (isLocalContent) {
      ViewGroup toolbar = (ViewGroup)
          aView.findViewById(ResourceUtils.getResourceId(getActivity(), "zclicker_webDisplayToolbar", ResourceType.VIEW));
      toolbar.setVisibility(View.GONE);
    }

    backButton = (ImageButton)
        aView.findViewById(ResourceUtils.getResourceId(getActivity(), "zclicker_webLinkBackIcon", ResourceType.VIEW));
    forwardButton = (ImageButton)
        aView.findViewById(ResourceUtils.getResourceId(getActivity(), "zclicker_webLinkForwardIcon", ResourceType.VIEW));

    refreshButton = (ImageButton)
        aView.findViewById(ResourceUtils.getResourceId(getActivity(), "zclicker_webLinkRefreshIcon", ResourceType.VIEW));
    stopButton = (ImageButton)
        aView.findViewById(ResourceUtils.getResourceId(getActivity(), "zclicker_webLinkStopIcon", ResourceType.VIEW));

    actionButton = (ImageButton)
        aView.findViewById(ResourceUtils.getResourceId(getActivity(), "zclicker_webLinkActionIcon", ResourceType.VIEW));

    backButton.setOnClickListener(this);
    forwardButton.setOnClickListener(this);
    refreshButton.setOnClickListener(this);
    stopButton.setOnClickListener(this);
    actionButton.setOnClickListener(this);

    // Back and forward start disabled and greyed; updateNavigationState and showLoadingState
    // enable them from the WebView's history.
    setButtonEnabled(backButton, false);
    setButtonEnabled(forwardButton, false);

    // The action button is removed from the layout when the link or host-app mode disables it.
    if (!enableActionButton) {
      actionButton.setVisibility(View.GONE);
    }
    webLinksShown = false;
  }

  /**
   * A disabled button is tinted with highlightColor and an enabled one has its filter removed, so
   * the look follows the enabled state.
   */
  private void setButtonEnabled(final ImageButton aButton, final boolean aEnabled) {
    if (!aEnabled) {
      aButton.setColorFilter(highlightColor);
    } else {
      aButton.setColorFilter(null);
    }
    aButton.setEnabled(aEnabled);
  }

  /**
   * Reports the changed link to the caller with RESULT_UPDATED; it is called again after
   * recreation so the result is set on the recreated activity.
   */
  private void setUpdatedLinkAsActivityResult() {
      Intent myLinkData = new Intent();
      myLinkData.putExtra(WebDisplayFragment.EXTRA_KEY_LINK, updatedLink);
      getActivity().setResult(AppConstants.RESULT_UPDATED, myLinkData);
   }

  /**
   * Asks before a long-pressed media file is downloaded; a Yes in onClick starts MEDIA_DOWNLOAD
   * through the permission check.
   */
  private void showDownloadConfirmationDialog() {
      AlertDialog.Builder builder = null;

      if (AppUtils.isDeviceRunningPieAndAbove()) {
          builder = new AlertDialog.Builder(this.getActivity(),
                  ResourceUtils.getResourceId(getActivity(), "zclicker_AlertStyle", ResourceType.STYLE));
      } else {
          builder = new AlertDialog.Builder(this.getActivity());
      }

      builder.setMessage(
              getString(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_conf_download", ResourceType.STRING)));
      builder.setPositiveButton(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_yes", ResourceType.STRING),
              this);
      builder.setNegativeButton(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_no", ResourceType.STRING),
              this);

      // The previous confirmation is dismissed so onClick's identity check matches the dialog the
      // user answers.
      if (confirmDownloadDialog != null) {
          confirmDownloadDialog.dismiss();
      }
      confirmDownloadDialog = builder.create();

      // Prevent users from canceling the alert dialog's alert
      confirmDownloadDialog.setCanceledOnTouchOutside(false);

      if (AppUtils.isDeviceRunningPieAndAbove()) {
          confirmDownloadDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                  WindowManager.LayoutParams.WRAP_CONTENT);
      }
      confirmDownloadDialog.show();
  }

  private boolean startFileUpload() {

      boolean hasCameraPermission = false;

      // Before Marshmallow camera access is granted at install, so the chooser may always offer a
      // camera capture.
      if (!AppUtils.isDeviceRunningMarshmallowAndAbove()) {
          hasCameraPermission = true;
      } else {
          if (getActivity().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
              hasCameraPermission = true;
          }
      }

      boolean result = false;
      //Create intent for image
      Intent intent = FileUploadUtils.createUploadFileIntent(getActivity(), uploadChooserParam, hasCameraPermission);

      // No intent means no chooser, and the method returns false.
      if (intent != null) {
          // Retrieve the uri from the created intent
          Bundle extras = intent.getExtras();

          // The first initial intent is taken as the camera capture, and its EXTRA_OUTPUT URI is
          // remembered because a camera result can come back without a data string.
          if (extras.containsKey(Intent.EXTRA_INITIAL_INTENTS)) {
              // Retrieve the parcelable array
              Intent[] intents = (Intent[]) extras.get(Intent.EXTRA_INITIAL_INTENTS);

              if (intents != null && intents.length > 0) {
                  Intent captureImageIntent = intents[0];

                  // Retrieve the uri from the extras of capture intent
                  imageCapturedUri = (Uri) captureImageIntent.getExtras().get(MediaStore.EXTRA_OUTPUT);
              }
          }

          // The result arrives in onActivityResult under REQUEST_CODE_FILE_UPLOAD, which then
          // answers uploadCallback.
          startActivityForResult(intent, REQUEST_CODE_FILE_UPLOAD);
          result = true;
      }
      
      return result;
  }

  /**
   * Loading is stopped first in both branches so the page does not keep loading behind the scan
   * tab.
   */
  private void transitionToScanTab() {

      // The version-info screen never leaves for the scan tab.
      if (isVersionInfoScreen()) { // do not transition if version info
          return;
      }

      if (isFromHostApp) {
          webView.stopLoading();
          SharedPreferences sharedPref = SharedPreferencesUtils.getSharedPref(getActivity());
          SharedPreferences.Editor sharedPrefsEditor = sharedPref.edit();
          // In host-app mode a preference flag tells the started clicker screen to open on its
          // scan tab, and the clicker is then started through the SDK.
          sharedPrefsEditor.putBoolean("pref_should_force_display_scan_tab", true);
          sharedPrefsEditor.apply();
          ClickerSDK.startClicker(getActivity(), false);
      } else  {
          webView.stopLoading();
          // Outside host-app mode the hosting activity switches tabs; without an attached listener
          // nothing happens after loading stops.
          if (mParentActivity != null) {
              mParentActivity.performTransitionToScanTab();
          }
      }
  }

  /**
   * The header stays hidden unless the intent sets KEY_ENABLE_WEBDISPLAY_HEADER to true. An empty
   * or missing title or subtitle leaves that label as the layout has it.
   */
  private void updateWebDisplayHeader() {

    /* view element ids */
    String titleKey = "zclicker_webDisplayHeader_title";
    String subtitleKey = "zclicker_webDisplayHeader_subtitle";

    /* extra bundle ids */
    String enableExtraKey = "KEY_ENABLE_WEBDISPLAY_HEADER";
    String titleExtraKey = "KEY_WEBDISPLAY_HEADER_TITLE";
    String subtitleExtraKey = "KEY_WEBDISPLAY_HEADER_SUBTITLE";

    String defaultVal = "";

    // The header layout lives in the activity, not in the fragment's view, so it is looked up
    // through getActivity().
    Bundle extras = getActivity().getIntent().getExtras(); // caller
    if (extras == null || !extras.getBoolean(enableExtraKey, false)) {
      return;
    }

    /* webdisplay header bar */
    int headerResId = ResourceUtils.getResourceId(getActivity(), "zclicker_webDisplayHeader", ResourceType.VIEW);
    LinearLayout headerBar = (LinearLayout) getActivity().findViewById(headerResId);
    // Layouts without the header view end here quietly.
    if (headerBar == null) {
      return;
    }
    headerBar.setVisibility(View.VISIBLE);

    /* optional title */
    String title = extras.getString(titleExtraKey, defaultVal);
    if (!title.isEmpty()) {
      int titleResId = ResourceUtils.getResourceId(getActivity(), titleKey, ResourceType.VIEW);
      TextView titleLbl = (TextView) headerBar.findViewById(titleResId);
      if (titleLbl != null) {
        titleLbl.setText(title);
      }
    }

    /* optional subtitle */
    String subtitle = extras.getString(subtitleExtraKey, defaultVal);
    if (!subtitle.isEmpty()) {
      int subtitleResId = ResourceUtils.getResourceId(getActivity(), subtitleKey, ResourceType.VIEW);
      TextView subtitleLbl = (TextView) headerBar.findViewById(subtitleResId);
      if (subtitleLbl != null) {
        subtitleLbl.setText(subtitle);
      }
    }
  }
  // endregion

    // region Public Methods
    @Override
    public final void OnDownloadCalendarCancelled() {
        // A cancelled calendar task only releases its state; no message is sent and no dialog is
        // shown.
        cleanUpDownloadCalendarTask();
    }

    @Override
    public final void OnDownloadCalendarCompleted(File aDownloadedFile) {
        // Cleanup comes first so a new calendar link can start another task while the message
        // waits. The handler keeps the message while paused, and processMessage opens the calendar
        // intent for the file.
        cleanUpDownloadCalendarTask();

        Message msg = new Message();
        msg.what = MSG_END_CALENDAR_DOWNLOAD;

        Bundle bundle = new Bundle();
        bundle.putString(KEY_DOWNLOAD_FILE_PATH, aDownloadedFile.getAbsolutePath());
        msg.setData(bundle);
        downloadHandler.sendMessage(msg);
    }

    @Override
    public final void OnDownloadCalendarError(String anErrorMsg) {
        cleanUpDownloadCalendarTask();

        // The error is stored even while paused; onResume shows it later when it was not displayed
        // here.
        downloadErrorMsg = anErrorMsg;
        if (!isPaused && (getActivity() != null)) {
            AlertUtils.showErrorDialog(
                    getActivity(),
                    downloadErrorClickListener,
                    downloadErrorCancelListener,
                    anErrorMsg);
            downloadIsErrorDisplayed = true;
        }
    }

    @Override
    public final void OnDownloadContactsCancelled() {
        cleanUpDownloadContactTask();
    }

    @Override
    public final void OnDownloadContactsCompleted(File aDownloadedFile) {
        // Contact completion follows the calendar path: release the task, then queue the saved
        // .vcf path for processMessage.
        cleanUpDownloadContactTask();

        Message msg = new Message();
        msg.what = MSG_END_CONTACT_DOWNLOAD;

        Bundle bundle = new Bundle();
        bundle.putString(KEY_DOWNLOAD_FILE_PATH, aDownloadedFile.getAbsolutePath());
        msg.setData(bundle);
        downloadHandler.sendMessage(msg);
    }

    @Override
    public final void OnDownloadContactsError(String anErrorMsg) {
        // Same deferral rule as the calendar error: store the message, show it now only if the
        // fragment is resumed and attached.
        cleanUpDownloadContactTask();

        downloadErrorMsg = anErrorMsg;
        if (!isPaused && (getActivity() != null)) {
            AlertUtils.showErrorDialog(
                    getActivity(),
                    downloadErrorClickListener,
                    downloadErrorCancelListener,
                    anErrorMsg);
            downloadIsErrorDisplayed = true;
        }
    }

    @Override
    public final void OnDownloadImageCancelled() {
        cleanUpImageAsyncTask();
    }

    @Override
    public final void OnDownloadImageCompleted(File aDownloadedFile, String anArUrl) {
        // The AR message also carries the AR URL found in the link, because the viewer intent
        // built in processMessage needs it beside the image file.
        cleanUpImageAsyncTask();

        Message msg = new Message();
        msg.what = MSG_END_AR_DOWNLOAD;

        Bundle bundle = new Bundle();
        bundle.putString(KEY_DOWNLOAD_FILE_PATH, aDownloadedFile.getAbsolutePath());

        bundle.putString("ar_url", anArUrl);
        msg.setData(bundle);

        downloadHandler.sendMessage(msg);
    }

    @Override
    public final void OnDownloadImageError(String anErrorMsg) {
        // AR image errors use the same deferred error dialog as the other downloads.
        cleanUpImageAsyncTask();


        downloadErrorMsg = anErrorMsg;
        if (!isPaused && (getActivity() != null)) {
            AlertUtils.showErrorDialog(
                    getActivity(),
                    downloadErrorClickListener,
                    downloadErrorCancelListener,
                    anErrorMsg);
            downloadIsErrorDisplayed = true;
        }
    }

    @Override
    public final void OnTaskCancelled() {
        // Cancelling the PDF task clears both the task and the pending URL.
        cleanUpDownloadPDFTask();
    }

    @Override
    public final void OnTaskCompleted(File aDownloadedFile) {
        // The PDF result goes through the same handler, but processMessage only launches the
        // viewer when originalLink is set.
        cleanUpDownloadPDFTask();

        Message msg = new Message();
        msg.what = MSG_END_PDF_DOWNLOAD;

        Bundle bundle = new Bundle();
        bundle.putString(KEY_DOWNLOAD_FILE_PATH, aDownloadedFile.getAbsolutePath());
        msg.setData(bundle);
        downloadHandler.sendMessage(msg);
    }

    @Override
    public final void OnTaskError(String anErrorMsg) {
        // PDF errors follow the common rule and, while resumed, also send the single report for
        // this screen.
        cleanUpDownloadPDFTask();

        downloadErrorMsg = anErrorMsg;
        if (!isPaused && (getActivity() != null)) {
            AlertUtils.showErrorDialog(
                    getActivity(),
                    downloadErrorClickListener,
                    downloadErrorCancelListener,
                    anErrorMsg);
            downloadIsErrorDisplayed = true;

            // The report goes out with ERROR_REPLY and info off, only if the user has not
            // navigated and no report was sent yet.
            if (!isNavigatedWebview && !isLogSentWebview) {
                isLogSentWebview = true;
                RVSSendLogs.setRVSStatusCode(RVSSendLogs.ERROR_REPLY);
                RVSSendLogs.setIsInfo(false);
                RVSSendLogs.setRVSContext(getActivity());

                RVSSendLogs.HTTPAsyncTask reporter = new RVSSendLogs.HTTPAsyncTask();
                reporter.execute(LOGS_URL);
            }
        }
    }

    /**
     * Opens the fragment's url field in an external app; when no app can handle it, nothing is
     * shown.
     */
    public final void openInNewBrowser() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(getUrl()));
        try {
            startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            e.getLocalizedMessage();
        }
    }

    public final void close() {
        getActivity().finish();
    }

    /**
     * Builds the arguments for ActionDialog from the links fragment's selected link and the page
     * shown, and targets this fragment so the dialog's results come back here.
     */
    public final void action() {
        Bundle args = new Bundle();

        WebLinksFragment webLinksFragment = (WebLinksFragment) getFragmentManager()
                .findFragmentById(
                        ResourceUtils.getResourceId(getActivity(), "zclicker_fragment_webLinks", ResourceType.VIEW));

        if (webLinksFragment != null) {
            Link selectedLink = webLinksFragment.getSelectedLink();
            args.putBoolean("isBookmarked", selectedLink.hasCategory());
            args.putParcelable("link", selectedLink);

            String urlToSave;

            // With back history the page being shown is saved; otherwise a bookmark opening uses
            // the link's saved URL when it is valid, else the link's own URL.
            if (webView.canGoBack()) {
                urlToSave = webView.getUrl();
            } else {
                boolean useSavedUrl = isFromBookmarksScreen
                        && StringUtils.isValidString(selectedLink.getSavedUrl());

                urlToSave =
                        useSavedUrl ?
                                selectedLink.getSavedUrl() :
                                selectedLink.getUrl();
            }
            args.putString("currentUrl", urlToSave);
        }

        // externalUrl is the WebView's current URL when valid, otherwise the url field, so the
        // external-app action still has a target before any page has loaded.
        args.putBoolean("isExtAppEnabled", true);
        // We are getting the current browsed url.
        args.putString("externalUrl", StringUtils.isValidString(webView.getUrl()) ?
                        webView.getUrl() :
                        url);

        actionDialog = new ActionDialog();
        actionDialog.setArguments(args);
        actionDialog.setTargetFragment(this, 0);
        actionDialog.show(getFragmentManager(), ActionDialog.TAG);
    }

    public final void goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    public final void goForward() {
        if (webView.canGoForward()) {
            webView.goForward();
        }
    }

    /**
     * Opens url with ACTION_VIEW; unlike openInNewBrowser this has no handler for a missing app.
     */
    final void displayAsIntent() {
        Intent displayInBrowser = new Intent(Intent.ACTION_VIEW);
        displayInBrowser.setData(Uri.parse(url));
        startActivity(displayInBrowser);
    }

    final void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    final void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    final void hideWebDisplayError() {
        layoutWebDisplayContent.setVisibility(View.VISIBLE);
        layoutWebDisplayError.setVisibility(View.GONE);
    }

    final void showWebDisplayError() {
        layoutWebDisplayContent.setVisibility(View.GONE);
        layoutWebDisplayError.setVisibility(View.VISIBLE);
    }

    /**
     * The version-info screen ignores aUrl and renders the bundled HTML, which is why onResume can
     * call this with null.
     */
    final void loadUrl(String aUrl) {

        if (isVersionInfoScreen()) {
            InputStream inputStream = null;
            StringBuilder html = new StringBuilder();

            // A zero resource id means the raw file is absent, which ends in the cannot-open error
            // dialog.
            int resId = ResourceUtils.getResourceId(context, "zclicker_versioninfo", ResourceType.RAW);
            if (resId != 0) {
                try {
                    inputStream = getResources().openRawResource(resId);

                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            inputStream));
                    String readLine = null;
                    // readLine drops line terminators, so lines are joined with nothing between
                    // them; for example the lines "<p>a" and "b</p>" become "<p>ab</p>".
                    while ((readLine = reader.readLine()) != null) {
                        html.append(readLine);
                    }
                } catch (IOException e) {
                    // With this fragment as the listener, the error dialog's button ends in the
                    // dialog onClick, which only dismisses it.
                    hideProgressBar();
                    AlertUtils
                            .showErrorDialog(
                                    getActivity(),
                                    this,
                                    null,
                                    getString(ResourceUtils.getResourceId(getActivity(),
                                            "zclicker_ids_err_msg_cannot_open_page",
                                            ResourceType.STRING)));
                } finally {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }

                // The collected HTML, possibly partial after a read error, is loaded as a UTF-8
                // data page.
                String mimeType = "text/html; charset=utf-8";
                String encoding = "UTF-8";
                webView.loadData(html.toString(), mimeType, encoding);
            } else {
                hideProgressBar();
                AlertUtils
                        .showErrorDialog(
                                getActivity(),
                                this,
                                null,
                                getString(ResourceUtils.getResourceId(getActivity(),
                                        "zclicker_ids_err_msg_cannot_open_page",
                                        ResourceType.STRING)));
            }
        }

        else if (URLUtils.isValidUrlAndProtocol(aUrl)) {
            // Only a URL that passes URLUtils is remembered in url; the error layout is hidden
            // first so the new page is visible.
            hideWebDisplayError();
            url = aUrl;
            webView.loadUrl(aUrl);
        } else {
            // If url is not valid, we will clear or load blank page
            // as requested
            webView.loadUrl("about:blank");
        }
    }

    /**
     * Refresh falls back to the initial url when no page has finished yet; if the WebView has no
     * URL at all it loads currentUrl, otherwise it reloads the current page.
     */
    final void refreshUrl() {
        if (currentUrl == null) {
            currentUrl = url;
        }

        String originalUrl = webView.getUrl();
        if (originalUrl == null || originalUrl.isEmpty()) {
            webView.loadUrl(currentUrl);
        } else {
            webView.reload();
        }
    }

    public final void setBookmarked(boolean aFlag) {
    }

    public final void setDisplayableLinks(boolean flag) {
    }

    final void stopUrl() {
        webView.stopLoading();
    }

    public final String getTitle() {

        return title;
    }

    public final String getUrl() {
        return url;
    }

    /**
     * Loads the URL and then reports the link's bookmark state through setBookmarked.
     */
    public final void update(String aUrl, Link aLink) {
        loadUrl(aUrl);
        setBookmarked(aLink.hasCategory());
    }

    /**
     * Used with each download error dialog: answering it clears the stored error so onResume does
     * not show it again.
     */
    private DialogInterface.OnClickListener downloadErrorClickListener = new DialogInterface.OnClickListener() {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            downloadErrorMsg = null;
            downloadIsErrorDisplayed = false;
        }
    };

    /**
     * A cancelled error dialog counts as answered too, with the same reset.
     */
    private DialogInterface.OnCancelListener downloadErrorCancelListener = new DialogInterface.OnCancelListener() {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            downloadErrorMsg = null;
            downloadIsErrorDisplayed = false;
        }
    };

    /**
     * When the storage or camera rationale is declined, the pending chooser request is dropped and
     * the WebView's callback gets null.
     */
    private DialogInterface.OnClickListener uploadDenyRationaleClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            resetFileUploadVariables();
        }

    };

    private DialogInterface.OnCancelListener uploadDenyRationaleCancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            resetFileUploadVariables();
        }

    };

    /**
     * @param aDownloadUrl
     *            the downloadUrl to set
     */
    public final void setDownloadUrl(String aDownloadUrl) {
        // Called with "" on long press and when no supported URL is found, which leaves the
        // context menu empty; called with a URL by the bridge before the menu is shown.
        this.downloadUrl = aDownloadUrl;
    }

    /**
     * The activity must be a WebDisplayActivity, which applies the layout change; the flag is
     * stored here first so toggling and saving see it.
     */
    public final void setFullScreen(boolean fullScreen) {
        Activity activity = getActivity();

        isFullScreen = fullScreen;
        ((WebDisplayActivity) activity).setFullScreen(isFullScreen);
    }

    /**
     * Flips the stored state and applies it through setFullScreen.
     */
    public final void toggleFullScreen() {
        isFullScreen = !isFullScreen;
        setFullScreen(isFullScreen);
    }

    /**
     * After 500 ms the page is stopped and replaced with about:blank; the delay runs on the looper
     * of the calling thread.
     */
    public final void resetWebviewUrl() {
        if (webView != null) {
            Handler resetWebviewUrlHandler = new Handler();
            resetWebviewUrlHandler.postDelayed(
                    new Runnable() {

                        @Override
                        public void run() {
                            webView.stopLoading();
                            webView.loadUrl("about:blank");
                        }
                    },
                    500);
        }
    }

    /**
     * Sets the fullscreen flag without updating the activity layout.
     * 
     * @param isVisible
     *            a flag to indicate if fullscreen mode is enabled.
     */
    public final void setIsFullScreen(boolean isVisible) {
        // Changes only the flag, so the next setFullScreen call, for example from onResume,
        // applies it.
        isFullScreen = isVisible;
    }

    /**
     * Returns true when the request is consumed, which shouldOverrideUrlLoading passes on to the
     * WebView as "do not load".
     */
    public final boolean startFileStorageTask(DownloadType downloadType) {
        boolean isRequested = false;

        switch (downloadType) {

        case MEDIA_DOWNLOAD: // Ask resource associated with the link
                             // ("download")
            DownloadMedia media = new DownloadMedia(getActivity()); // Caller
            // MEDIA_DOWNLOAD hands downloadUrl to DownloadMedia and reports false; downloadUrl is
            // not cleared on this path.
            media.startDownload(downloadUrl);
            isRequested = false;
            break;

        case PDF_DOWNLOAD:

            // Make sure that there's only one DownloadPDFTask, and a
            // downloadUrl
            if (downloadPDFTask == null && downloadUrl != null) {

                // The task saves into the PDF storage directory and calls back into this
                // fragment's OnTask methods.
                downloadPDFTask = new DownloadPDFTask(getActivity(), // Caller
                        this); // Listener
                downloadPDFTask
                        .execute(
                                downloadUrl,
                                ExternalDataUtils
                                        .getDownloadPdfStorageDirectory(getActivity())); // Downloadable URL
                                                                                          // and storage
                                                                                          // directory

            }
            // downloadUrl is cleared even when a task was already running and none was started, so
            // the second URL is dropped rather than queued.
            isRequested = true;
            downloadUrl = null;

            break;

        case CONTACT_DOWNLOAD: // Show prompt to save contacts in the device

            // The contact file is saved under a fixed name, so a later download replaces the
            // earlier file in that directory.
            if (downloadContactTask == null && downloadUrl != null) {

                downloadContactTask = new DownloadContactTask(getActivity(), // Caller
                        this); // Listener
                downloadContactTask
                        .execute(
                                downloadUrl,
                                ExternalDataUtils
                                        .getDownloadContactStorageDirectory(getActivity()),
                                "WebContact.vcf");
            }
            isRequested = true;
            downloadUrl = null;
            break;

        // Calendar works like contact: one task at a time, a fixed .ics file name, and the pending
        // URL cleared afterwards.
        case CALENDAR_DOWNLOAD: // Show prompt to save event in the device

            if (downloadCalendarTask == null && downloadUrl != null) {

                downloadCalendarTask = new DownloadCalendarTask(getActivity(), // Caller
                        this); // Listener
                downloadCalendarTask
                        .execute(
                                downloadUrl,
                                ExternalDataUtils
                                        .getDownloadCalendarStorageDirectory(getActivity()),
                                "WebCalendar.ics");
            }
            isRequested = true;
            downloadUrl = null;
            break;

        case FILE_UPLOAD:
            // The chooser API with Uri[] callbacks exists from Lollipop on; on older devices
            // FILE_UPLOAD reports false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                isRequested = startFileUpload();
            }
            break;

        default:
            break;

        }
        return isRequested;
    }

    public final void resetFileUploadVariables() {
        // The WebView expects each chooser callback to be answered; null tells it the selection
        // was cancelled.
        if (uploadCallback != null) {
            uploadCallback.onReceiveValue(null);
        }

        // All three fields are cleared together so a later chooser request starts clean.
        imageCapturedUri = null;
        uploadCallback = null;
        uploadChooserParam = null;
    }
    // endregion

    // region Listeners
    class DownloadStartListener implements DownloadListener {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onDownloadStart(String aDownloadableUrl, String userAgent,
                String contentDisposition, String mimetype, long contentLength) {
            // Called by the WebView for responses it cannot display, such as a file served as a
            // download.
            isDownloadableFileLink = true;

            // Prompt the user if the detected link is for PDF
            // downloading link.
            if (URLUtils.isURLForPDF(aDownloadableUrl)) {
                // A PDF download is handled like a PDF link: keep the URL, mark the screen for
                // closing, and ask the user.
                downloadUrl = aDownloadableUrl;
                shouldCloseWebView = true;

                displayRedirectionAlertPrompt(DownloadType.PDF_DOWNLOAD);
            } else if (!isNavigatedWebview && !isLogSentWebview) {
                // Any other downloadable response ends the visit, so the single report is sent as
                // info if the user has not navigated.
                isLogSentWebview = true;
                RVSSendLogs.setIsInfo(true);
                RVSSendLogs.setRVSContext(getActivity());

                RVSSendLogs.HTTPAsyncTask reporter = new RVSSendLogs.HTTPAsyncTask();
                reporter.execute(LOGS_URL);
            }

            // Stop both url loading and progress bar for the web view.
            stopUrl();
            // The WebView shows nothing for such a response, so loading is stopped and the toolbar
            // goes back to the refresh state.
            hideProgressBar();

            if ((stopButton != null) && (refreshButton != null)) {
                stopButton.setVisibility(View.GONE);
                refreshButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Gesture detector to determine if web element support user downloading
     * gesture.
     *
     */
    class DownloadGestureDetector implements GestureDetector.OnGestureListener {

        /**
         * Both heights are measured once at construction and subtracted from a raw touch Y when
         * the toolbar area is visible, so the touch becomes page-relative.
         */
        private final int titleBarHeight;
        private final int statusBarHeight;

        /**
         * Last scale from onScaleChanged; scaleSet tells onLongPress it may trust this value
         * instead of asking the WebView.
         */
        private float scale = 1.0f;
        private boolean scaleSet = false;

        /**
         * Built in onCreateView, so getActivity() is non-null while the dimensions are read.
         */
        DownloadGestureDetector() {
            titleBarHeight = getActivity().getResources().getDimensionPixelSize(
                    ResourceUtils.getResourceId(getActivity(), "zclicker_titlebar_height", ResourceType.DIMENSION));
            statusBarHeight = DimensionUtils.getStatusBarHeight(getActivity());
        }

        public void setScale(float newScale) {
            scale = newScale;
            scaleSet = true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean onDown(MotionEvent e) {
            // Returns false for every gesture except long press, so the WebView keeps its normal
            // scrolling and tapping.
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onLongPress(MotionEvent e) {
            // Long-press lookup runs only for remote pages, the only ones given the HTMLOUT
            // bridge.
            if (webView != null && !isLocalContent) {
                // The old URL is cleared before the lookup so a menu opened meanwhile shows no
                // Download entry.
                setDownloadUrl("");

                webView.resetContextMenu();

                // From Android 4.2 on the scale passed to onScaleChanged is used once known;
                // before that, or before any scale change, the WebView's own scale is read.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && scaleSet) {
                    /* API 4.2 onwards: use the scale reported by onScaleChanged */
                } else {
                    scale = webView.getScale();
                }

                // Inverting the scale matrix maps screen pixels to page pixels. Example: scale 2,
                // raw point (400, 500), title bar 100 and status bar 50 give (400, 350) and then
                // (200, 175).
                Matrix mat = new Matrix();
                mat.setScale(scale, scale);

                // invert matrix
                Matrix inverseMat = new Matrix();
                mat.invert(inverseMat);

                float[] point = new float[2];
                point[0] = e.getRawX();
                point[1] = e.getRawY();

                if (!isFullScreen) {
                    // In fullscreen there is no toolbar or status bar above the page, so no offset
                    // is taken.
                    point[1] -= (titleBarHeight + statusBarHeight);
                }

                inverseMat.mapPoints(point);
                // The script finds the element at the point and builds JSON {tag, urls:[{url}]}: a
                // <b> is replaced by its parent, a link gives its href, video or audio give their
                // children's src values, and other tags use their own src or the first child link,
                // media or src. The string goes to HTMLOUT.getHtmlNode, or "" when nothing is
                // found.
                String js = "javascript:"
                        + "function htmlNodeToJson(node) {"
                        + "var nodeObj = {};"
                        + "if ( node.tagName.toLowerCase() == \"b\" ) {"
                        + "node = node.parentElement; }"
                        + "nodeObj.tag = node.tagName;"
                        + "var srcs = [];"
                        + "var src = {};"
                        + "if ( node.tagName.toLowerCase() == \"a\" ) {"
                        + "src.url = node.href;" + "srcs.push(src);" + "}"
                        + "else if ( node.tagName.toLowerCase() == \"video\" ||"
                        + "node.tagName.toLowerCase() == \"audio\" ) {"
                        + "if (node.childElementCount>0) {" + "for (var i = 0; i < node.childNodes.length; i++) {"
                        + "var child = node.childNodes[i];" + "if (child.src) {" + "var url = {};"
                        + "url.url = child.src;" + "srcs.push(url);" + "}" + "}"
                        + "nodeObj.urls = srcs;" + "return JSON.stringify(nodeObj);" + "}" + "else if (node.src) {"
                        + "src.url = node.src;" + "srcs.push(src);" + "}"
                        + "else {"
                        + "return '';" + "}" + "}"
                        + "else {" + "if (!node.src) {" + "if (node.childElementCount>0) {"
                        + "for (i = 0; i < node.childNodes.length; i++) {" + "var cNode = node.childNodes[i];"
                        + "if (!cNode.tagName) {" + "continue;" + "}" + "if ( cNode.tagName.toLowerCase() == \"a\" ) {"
                        + "nodeObj.tag = cNode.tagName;"
                        + "src.url = cNode.href;" + "srcs.push(src);" + "break;" + "}"
                        + "else if ( cNode.tagName.toLowerCase() == \"video\" ||"
                        + "cNode.tagName.toLowerCase() == \"audio\" ) {" + "nodeObj.tag = cNode.tagName;"
                        + "if (cNode.childElementCount>0) {"
                        + "for (i = 0; i < cNode.childNodes.length; i++) {" + "child = cNode.childNodes[i];"
                        + "if (child.src) {" + "url = {};" + "url.url = child.src;" + "srcs.push(url);" + "}" + "}"
                        + "nodeObj.urls = srcs;" + "return JSON.stringify(nodeObj);" + "}"
                        + "else if (cNode.src) {" + "nodeObj.tag = cNode.tagName;"
                        + "src.url = cNode.src;" + "srcs.push(src);" + "break;" + "}" + "else {continue;}"
                        + "}"
                        + " else {" + "if (cNode.src) {" + "nodeObj.tag = cNode.tagName;"
                        + "src.url = cNode.src;" + "srcs.push(src);" + "break;" + "}" + "}"
                        + "}" + "}" + "}" + " else {"
                        + "src.url = node.src;" + "srcs.push(src);" + "}" + "}"
                        + "nodeObj['urls'] = srcs;" + "return JSON.stringify(nodeObj);" + "}"
                        + "function getNodeInPosition (x , y) {"
                        + "var tag = document.elementFromPoint(x,y);"
                        + "if (tag!=null) {"
                        + "return htmlNodeToJson(tag);" + "}"
                        + "return '';" + "}" + "HTMLOUT.getHtmlNode(getNodeInPosition(" + point[0] + "," + point[1]
                        + "));";
                // Loading a javascript: URL runs the script in the current page without navigating
                // away.
                webView.loadUrl(js);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onShowPress(MotionEvent e) {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap clears any context menu prepared by an earlier long press; returning false
            // leaves the tap to the WebView.
            webView.resetContextMenu();

            return false;
        }

    }

    /**
     * Exposed to page JavaScript as HTMLOUT. Its methods are called on a WebView background
     * thread, not the UI thread.
     */
    class HtmlNodeBridge {

        @JavascriptInterface
        public void getHtmlNode(String json) {
            // The view may be gone by the time the script answers.
            if (webView == null) {
                return;
            }

            /* Try to put details from json to the attributes */
            if (json != null && !json.isEmpty()) {
                try {
                    // A missing "tag" or "urls" key throws JSONException and falls into the catch,
                    // which clears the download URL.
                    JSONObject jsonObj = new JSONObject(json);
                    String tagName = jsonObj.getString("tag");

                    // Only media, image, embed and link elements are checked; the tag names come
                    // back upper-case from tagName.
                    if (tagName.equals("VIDEO") || tagName.equals("AUDIO") || tagName.equals("EMBED") || tagName
                            .equals("IMG") || tagName.equals("A")) {
                        JSONArray jsonArr = jsonObj.getJSONArray("urls");
                        String URL = "";

                        // URLs are checked in order and the first with a supported extension wins;
                        // for example a video listing .webm then .mp4 picks whichever the
                        // supported list contains first.
                        for (int i = 0; i < jsonArr.length(); i++) {
                            URL = jsonArr.getJSONObject(i).getString("url");

                            // If file is supported then skip remaining urls.
                            if (DownloadHelper.isFileSupported(URL, DownloadMedia.SUPPORTED_DOWNLOAD_FILE_EXT)) {

                                final String supportedUrl = URL;
                                // The URL is set and the menu shown on the UI thread, and in that
                                // order, because DownloadContextMenu decides from downloadUrl
                                // whether to add the Download entry.
                                webView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setDownloadUrl(supportedUrl);
                                        webView.showContextMenu();
                                    }
                                });
                                return;
                            }
                        }
                    }
                } catch (JSONException jsone) {
                    setDownloadUrl("");
                    jsone.getLocalizedMessage();
                    return;
                }
                // No supported URL was found, so downloadUrl is left empty and no menu is shown.
                setDownloadUrl("");
            } else {
                setDownloadUrl("");
            }
        }

        /**
         * Empty on purpose as a probe: onPageFinished calls it, and if HTMLOUT is absent the
         * resulting console error makes ChromeClient add the bridge again.
         */
        @JavascriptInterface
        public void checkInterfaceIfValid() {
        }

    }

    /**
     * Also the listener of the dialog from showOpenUrlError, whose onClick opens the url
     * externally on Yes.
     */
    class WebPageClient extends WebViewClient implements DialogInterface.OnClickListener {

        private void updateNavigationState() {

            // The scroll-end check runs after a delay so layout can settle, and only if the page
            // is still finished and no redirect arrived in between.
            if (!isRedirected) {
                // Check if page is fully loaded
                Handler handler = new Handler();
                handler.postDelayed(
                        new Runnable() {

                            @Override
                            public void run() {
                                if (!isRedirected && finishedLoading) {
                                    webView.checkScrollEnd();
                                }
                            }
                        },
                        AppConstants.WEBVIEW_CHECK_CONTENT_SCROLLABLE_DELAY);
            }

            // The redirect flag lasts for one page only.
            isRedirected = false;

            hideProgressBar();

            if (!isVersionInfoScreen()) {
                // Reaching about:blank on a local-content screen before any user navigation means
                // loadUrl got an invalid URL, so the cannot-open dialog is shown and the load is
                // marked as failed.
                if ((webView.getUrl() != null)
                        && (webView.getUrl().trim().equals("about:blank"))) {

                    if (isLocalContent && !isNavigatedWebview) {

                        isErrorReceived = true;
                        AlertUtils
                                .showErrorDialog(
                                        getActivity(),
                                        this,
                                        null,
                                        getString(ResourceUtils.getResourceId(getActivity(),
                                                "zclicker_ids_err_msg_cannot_open_page",
                                                ResourceType.STRING)));
                    }
                }
            }

            // After loading, the stop button gives way to refresh, and back and forward follow the
            // WebView's history.
            if (stopButton != null && refreshButton != null) {
                stopButton.setVisibility(View.GONE);
                refreshButton.setVisibility(View.VISIBLE);

            }

            if (backButton != null) {
                setButtonEnabled(backButton, webView.canGoBack());
            }

            if (forwardButton != null) {
                setButtonEnabled(forwardButton, webView.canGoForward());
            }

        }

        private void showLoadingState() {
            // Marks the page as unfinished before the toolbar switches to its stop state.
            finishedLoading = false;
            WebDisplayFragment.this.showProgressBar();

            if (stopButton != null && refreshButton != null) {
                stopButton.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);

            }

            if (backButton != null) {
                setButtonEnabled(backButton, webView.canGoBack());
            }

            if (forwardButton != null) {
                setButtonEnabled(forwardButton, webView.canGoForward());
            }
        }

        /**
         * Used for pages that ask for HTTP or login authentication, which this screen does not
         * answer.
         */
        private void showOpenUrlError() {
            if (isWebActivityFinishing()) {
                return;
            }
            isErrorReceived = true;

            // The report uses status 400 as info and only if none was sent yet.
            if (!isLogSentWebview) {
                isLogSentWebview = true;
                RVSSendLogs.setRVSStatusCode(400);
                RVSSendLogs.setIsInfo(true);
                RVSSendLogs.setRVSContext(getActivity());

                RVSSendLogs.HTTPAsyncTask reporter = new RVSSendLogs.HTTPAsyncTask();
                reporter.execute(LOGS_URL);
            }

            hideProgressBar();
            webView.stopLoading();
            // Stopping, clearing and invalidating leaves a blank view behind the dialog.
            webView.clearView();
            webView.invalidate();

            // promptAlertDialog stores the dialog in alertDialog, which is what onClick compares
            // against to react to Yes.
            promptAlertDialog(
                    ResourceUtils
                            .getResourceId(getActivity(),
                                    "zclicker_ids_err_msg_cannot_open_url",
                                    ResourceType.STRING),
                    ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_yes", ResourceType.STRING), // "Yes"
                    ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_no", ResourceType.STRING), // "No"
                    this);
        }

        /**
         * Used for SSL failures: a single OK button and a null listener, so the dialog only
         * closes.
         */
        private void showGenericUrlError() {

            if (isWebActivityFinishing()) {
                return;
            }
            isErrorReceived = true;

            if (!isLogSentWebview) {
                isLogSentWebview = true;
                RVSSendLogs.setRVSStatusCode(400);
                RVSSendLogs.setIsInfo(true);
                RVSSendLogs.setRVSContext(getActivity());

                RVSSendLogs.HTTPAsyncTask reporter = new RVSSendLogs.HTTPAsyncTask();
                reporter.execute(LOGS_URL);
            }

            hideProgressBar();
            webView.stopLoading();
            webView.clearView();
            webView.invalidate();

            // -1 tells promptAlertDialog to add no negative button.
            promptAlertDialog(
                    ResourceUtils .getResourceId(getActivity(),
                            "zclicker_ids_err_msg_cannot_open_url_generic", // Cannot open url
                            ResourceType.STRING),
                    ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_ok", ResourceType.STRING), // "OK"
                    -1, null);
        }

        /**
         * Shows the fragment's error layout instead of the content; no report is sent from here.
         */
        private void showPageError() {
            if (isWebActivityFinishing()) {
                return;
            }

            hideProgressBar();
            showWebDisplayError();
            webView.stopLoading();
            webView.clearView();
            webView.refreshDrawableState();
            webView.invalidate();

            promptAlertDialog(
                    ResourceUtils .getResourceId(getActivity(),
                            "zclicker_ids_err_msg_cannot_open_url_generic", // Cannot open url
                            ResourceType.STRING),
                    ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_ok", ResourceType.STRING), // "OK"
                    -1, null);
        }

        /**
         * Opens the URL in another app; with no app to handle it a cannot-open-link error is
         * shown.
         */
        private void openUrlExternally(String anUrl) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(anUrl));
            try {
                startActivity(browserIntent);
            } catch (android.content.ActivityNotFoundException e) {
                e.getLocalizedMessage();
                AlertUtils
                        .showErrorDialog(
                                getActivity(),
                                null,
                                null,
                                getString(ResourceUtils.getResourceId(getActivity(),
                                        "zclicker_ids_err_msg_cannot_open_link",
                                        ResourceType.STRING)));
            }

        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            // Only the URL-error dialog triggers an action; any other dialog routed here is just
            // dismissed.
            if (dialog.equals(alertDialog)) {

                switch (which) {
                case DialogInterface.BUTTON_POSITIVE: // yes

                    openInNewBrowser();
                    break;

                case DialogInterface.BUTTON_NEGATIVE: // no

                    break;
                }
            }

            dialog.dismiss();

        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // Callbacks that come in while the activity finishes are ignored.
            if (isWebActivityFinishing()) {
                return;
            }

            super.onPageFinished(view, url);

            // Outside host-app mode cookies are written to storage after each page so they
            // persist.
            if (!isFromHostApp) {
                // Persist cookies into storage
                CustomWebView.checkForCookieSync(context);
            }

            String originalUrl = webView.getUrl();
            // about:blank or an empty URL does not count as a finished page.
            finishedLoading = originalUrl != null && !originalUrl.isEmpty();

            if (finishedLoading) {
                updateNavigationState();
                // The original URL, before redirects, is what refresh and state restore return to.
                currentUrl = webView.getOriginalUrl();

                if (!isLocalContent) {
                    // Calls the probe method; if HTMLOUT is missing after a redirect, the console
                    // error starts the re-registration in ChromeClient.
                    webView.loadUrl("javascript:HTMLOUT.checkInterfaceIfValid();");
                }
            }

            // A clean first page with no user navigation and no error sends the single success
            // report as info.
            if (!isNavigatedWebview && !isLogSentWebview && !isErrorReceived) {
                isLogSentWebview = true;
                RVSSendLogs.setIsInfo(true);
                RVSSendLogs.setRVSContext(getActivity());

                RVSSendLogs.HTTPAsyncTask reporter = new RVSSendLogs.HTTPAsyncTask();
                reporter.execute(LOGS_URL);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            if (isWebActivityFinishing()) {
                return;
            }

            boolean updateNavigation = true;
            // This branch is taken for scan-tab URLs or while the content layout is visible, which
            // is the normal case; otherwise the error layout is showing.
            if (URLUtils.isURLForTransitionToScanTab(url)
                    || layoutWebDisplayContent.getVisibility() == View.VISIBLE) {

                // A calendar or contact URL can also reach shouldOverrideUrlLoading, and the
                // task-field checks in startFileStorageTask stop a second task of the same kind
                // from starting.
                if (URLUtils.isURLForCalendar(url) && (!isPrivacyPolicyScreen())) {

                    downloadUrl = url;

                    if (AppUtils.isDeviceRunningMarshmallowAndAbove()) {
                        askStoragePermission(getActivity(), DownloadType.CALENDAR_DOWNLOAD);
                    } else {
                        startFileStorageTask(DownloadType.CALENDAR_DOWNLOAD);
                    }
                } else if (URLUtils.isURLForContact(url) && (!isPrivacyPolicyScreen())) {
                    downloadUrl = url;

                    if (AppUtils.isDeviceRunningMarshmallowAndAbove()) {
                        askStoragePermission(getActivity(), DownloadType.CONTACT_DOWNLOAD);
                    } else {
                        startFileStorageTask(DownloadType.CONTACT_DOWNLOAD);
                    }

                } else {
                    // A plain page load gets the loading state rather than a navigation refresh.
                    updateNavigation = false;
                }
            } else {
                // While the error layout is up, it is hidden after a delay, and the load is shown
                // as usual.
                Handler hideErrorHandler = new Handler();
                hideErrorHandler.postDelayed(
                    new Runnable() {

                        @Override
                        public void run() {
                    hideWebDisplayError();
                }
            },
            AppConstants.WEBVIEW_HIDE_ERROR_PAGE_DELAY);
                updateNavigation = false;
            }

            super.onPageStarted(view, url, favicon);

            // For a calendar or contact URL the toolbar is refreshed as a finished state, since
            // the file task and not the WebView handles it.
            if (updateNavigation) {
                updateNavigationState();
                return;
            }

            showLoadingState();
        }

        /*
         * For API level below Marshmallow, use this method instead of
         * onReceivedError(WebView, WebResourceRequest, WebResourceError)
         */
        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {

            // A failed scan-tab URL shows the error layout and dialog; the report below still
            // depends on the failing URL.
            if (URLUtils.isURLForTransitionToScanTab(failingUrl)) {
                showPageError();
            }

            // Only a failure of the main page is reported, for example before any original URL
            // exists or when it equals the failing URL; errors for images or scripts are ignored.
            if ((webView.getOriginalUrl() == null)
                    || (failingUrl.equals(webView.getOriginalUrl()))) {

                if (!isLogSentWebview) {
                    isErrorReceived = true;
                    isLogSentWebview = true;
                    RVSSendLogs.setRVSStatusCode(RVSSendLogs.DEFAULT_HTTP_ERROR_CODE);
                    RVSSendLogs.setIsInfo(true);
                    RVSSendLogs.setRVSContext(getActivity());

                    RVSSendLogs.HTTPAsyncTask reporter = new RVSSendLogs.HTTPAsyncTask();
                    reporter.execute(LOGS_URL);
                }
            }
        }

        /**
         * The newer callback is reduced to the legacy one, so both API levels share one error
         * path.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest request,
                WebResourceError error) {

            onReceivedError(view, error.getErrorCode(), error.getDescription()
                    .toString(), request.getUrl().toString());
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view,
                HttpAuthHandler handler, String host, String realm) {
            // Authentication is not supported here, so the page counts as failed and the user is
            // offered an external browser.
            showOpenUrlError();
        }

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedHttpError(WebView view, WebResourceRequest request,
                WebResourceResponse errorResponse) {

            // HTTP errors follow the same main-page rule, and the report carries the response
            // status when it is available.
            if ((webView.getOriginalUrl() == null)
                    || (request.getUrl().toString()
                            .equals(webView.getOriginalUrl()))) {

                if (!isLogSentWebview) {
                    isErrorReceived = true;
                    isLogSentWebview = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        RVSSendLogs.setRVSStatusCode(errorResponse.getStatusCode());
                    } else {
                        RVSSendLogs.setRVSStatusCode(RVSSendLogs.DEFAULT_HTTP_ERROR_CODE);
                    }
                    RVSSendLogs.setIsInfo(true);
                    RVSSendLogs.setRVSContext(getActivity());

                    RVSSendLogs.HTTPAsyncTask reporter = new RVSSendLogs.HTTPAsyncTask();
                    reporter.execute(LOGS_URL);
                }
            }
        }

        @Override
        public void onReceivedLoginRequest(WebView view, String realm,
                String account, String args) {
            showOpenUrlError();

        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                SslError error) {
            // Cancelling stops the load over the bad connection before the generic error dialog
            // appears.
            handler.cancel();

            showGenericUrlError();
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {

            // With the return button disabled, the scroll tracking needs the new scale to judge
            // when the page end is reached.
            if (!isReturnEnabled) {
                webView.setScrollScale(newScale);
            }
            super.onScaleChanged(view, oldScale, newScale);

            // The long-press detector keeps the latest scale to map touches onto page coordinates.
            if (downloadGestureDetector != null) {
                downloadGestureDetector.setScale(newScale);
            }
        }

        /**
         * Returning true means the fragment handles the URL and the WebView does not load it. The
         * checks run in order: scan tab, AR viewer, external tag, PDF, calendar, contact, then app
         * schemes.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (isWebActivityFinishing()) {
                return true;
            }

            // Notify SendLogs that webview was navigated
            WebView.HitTestResult result = view.getHitTestResult();
            // A hit-test type above zero means the URL came from a tap on a page element, which
            // marks the visit as user navigation.
            if (result != null && (result.getType() > 0)) {
                isNavigatedWebview = true;
            }

            // A new URL before the last page finished is treated as a redirect.
            if (!finishedLoading) {
                isRedirected = true;
            }

            // Update global flags
            finishedLoading = false;
            isErrorReceived = false;

            // Check for specific intent action
            if (URLUtils.isURLForTransitionToScanTab(url) && (!isPrivacyPolicyScreen())) {
                // The privacy-policy screen never leaves for the scan tab; elsewhere loading stops
                // and the tab changes.
                transitionToScanTab();

                return true;
            }

            String arUrl = URLUtils.checkUrlForArViewer(url);
            if ((arUrl != null) && (!isPrivacyPolicyScreen())) {
                // Only one AR download runs at a time; while one is running the URL is given back
                // to the WebView to load.
                if (downloadImgTask == null) {
                    downloadImgTask = new DownloadARImage(getActivity(), // Caller
                            WebDisplayFragment.this); // Listener
                    downloadImgTask.startDownload(
                            arUrl, // url
                            InternalDataUtils.getTemporaryImageDirectory(getActivity()), // Local storage path
                            "tempARImage.png", // Temporary file name
                            null);
                    return true;
                }

                return false;
            }

            // Remote links marked with the external tag open in another app rather than inside
            // this screen.
            if ((!isLocalContent) && (URLUtils.isWithExternalTag(url))) {
                openUrlExternally(url);
                return true;
            }

            // Process web activity view for downloadable file event
            if (URLUtils.isURLForPDF(url)) {

                // After user navigation, for local or privacy-policy content, or in host-app mode,
                // a PDF opens externally; otherwise the user is asked and the screen closes after
                // the PDF is shown.
                if (isNavigatedWebview || isLocalContent || isPrivacyPolicyScreen() || isFromHostApp) {

                    openUrlExternally(url);
                    return true;
                } else {
                    downloadUrl = url;
                    shouldCloseWebView = true;

                    displayRedirectionAlertPrompt(DownloadType.PDF_DOWNLOAD);

                    return true;
                }
            } else if ((URLUtils.isURLForCalendar(url)) && (!isPrivacyPolicyScreen())) {

                // The download URL is stored before the permission check so the task can find it
                // after permission is granted.
                downloadUrl = url;

                return initializeDownloadTask(DownloadType.CALENDAR_DOWNLOAD);

            } else if ((URLUtils.isURLForContact(url)) && (!isPrivacyPolicyScreen())) {

                downloadUrl = url;

                return initializeDownloadTask(DownloadType.CONTACT_DOWNLOAD);
            } else {

                // A URL whose scheme another app can handle is started as an ACTION_VIEW intent;
                // everything else loads in the WebView.
                if (URLUtils.isUrlSchemeCandidate(context, url)) {
                    Intent arIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                    context.startActivity(arIntent);
                    return true;
                }
                return false;

            }
        }

    }

    /**
     * Handles console messages, JavaScript dialogs and file-chooser requests for the page.
     */
    @SuppressLint("AddJavascriptInterface")
    class ChromeClient extends WebChromeClient {
        /**
         * {@inheritDoc}
         */ 
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // The HTMLOUT interface can be missing after a redirect; add it
            // again and reload so that long press keeps working.
            if (!isLocalContent
                    && "Uncaught ReferenceError: HTMLOUT is not defined".equals(consoleMessage.message())) {

                // Only a console error saying HTMLOUT is undefined triggers re-registration, and
                // the reload makes the new bridge visible to the page.
                webView.addJavascriptInterface(new HtmlNodeBridge(),
                        "HTMLOUT");
                webView.reload();
            }

            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                final JsResult result) {

            // On Pie and above the alert is drawn with the app's style and can only be closed with
            // OK, which confirms the result; older devices use the WebView's default dialog.
            if (AppUtils.isDeviceRunningPieAndAbove()) {

                AlertDialog dialog = new AlertDialog.Builder(context,
                        ResourceUtils.getResourceId(context, "zclicker_AlertStyle", ResourceType.STYLE))
                        .setMessage(message)
                        .setTitle("The page at \"" + URLUtils.getBaseUrl(url) + "\" says:")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                result.confirm();
                            }
                        }).setCancelable(false).create();

                if (AppUtils.isDeviceRunningPieAndAbove()) {
                    dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT);
                }
                dialog.show();

                return true;
            }

            return super.onJsAlert(view, url, message, result);
        }

        // region onJsConfirm method
        /** {@inheritDoc} */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message,
                final JsResult result) {

            // Confirm dialogs resolve their result on OK, on Cancel and on a back-key cancel, so
            // the page's script never stays blocked.
            if (AppUtils.isDeviceRunningPieAndAbove()) {
                AlertDialog dialog = new AlertDialog.Builder(context,
                        ResourceUtils.getResourceId(context, "zclicker_AlertStyle", ResourceType.STYLE))
                        .setMessage(message)
                        .setTitle("The page at \"" + URLUtils.getBaseUrl(url) + "\" says:")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                result.confirm();
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                result.cancel();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        }).create();

                if (AppUtils.isDeviceRunningPieAndAbove()) {
                    dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT);
                }
                dialog.show();
                return true;
            }

            return super.onJsConfirm(view, url, message, result);
        }

        // region onJsPrompt method
        /** {@inheritDoc} */
        @Override
        public boolean onJsPrompt(WebView view, String url, String message,
                String defaultValue,
                final JsPromptResult result) {

            if (AppUtils.isDeviceRunningPieAndAbove()) {
                // The input field is prefilled with the page's default value; OK returns the text
                // and Cancel or back returns no value.
                final EditText input = new EditText(view.getContext());
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setText(defaultValue);

                AlertDialog dialog = new AlertDialog.Builder(context,
                        ResourceUtils.getResourceId(context, "zclicker_AlertStyle", ResourceType.STYLE))
                        .setView(input).setMessage(message)
                        .setTitle("The page at \"" + URLUtils.getBaseUrl(url) + "\" says:")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                result.confirm(input.getText().toString());
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                result.cancel();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        }).create();

                if (AppUtils.isDeviceRunningPieAndAbove()) {
                    dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT);
                }
                dialog.show();
                return true;
            }

            return super.onJsPrompt(view, url, message, defaultValue, result);

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                FileChooserParams fileChooserParams) {

            // If there is still an existing value callback, we need to
            // reset it to null first.
            if (uploadCallback != null) {
                // Only one chooser request can be pending, so an earlier callback is answered with
                // null before the new one is stored.
                uploadCallback.onReceiveValue(null);
                uploadCallback = null;
            }

            uploadCallback = filePathCallback;
            uploadChooserParam = fileChooserParams;

            // From Marshmallow on, storage and camera permissions are checked first; the returned
            // flag tells the WebView whether this callback will be answered.
            if (AppUtils.isDeviceRunningMarshmallowAndAbove()) {
                return askStorageAndCameraPermissionForFileUpload(getActivity(),
                        DownloadType.FILE_UPLOAD);
            }

            return startFileUpload();
        }
        // endregion

    }
    
    /**
     * Builds the long-press menu for the web view from the URL the HTMLOUT bridge left in
     * downloadUrl.
     */
    class DownloadContextMenu implements View.OnCreateContextMenuListener {
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                ContextMenu.ContextMenuInfo menuInfo) {
            MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {

                /**
                 * {@inheritDoc}
                 */
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    showDownloadConfirmationDialog();
                    return true;
                }
            };

            // The Download entry appears only with a non-empty downloadUrl; choosing it opens the
            // download confirmation dialog.
            if (downloadUrl != null && !downloadUrl.isEmpty()) {
                menu.add(0, 0, 0, ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_download", ResourceType.STRING))
                        .setOnMenuItemClickListener(listener);
            }
        }
    }
    
    // endregion

    // region Lifecycle Methods
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Without a pending chooser callback there is nothing to answer, so results for other
        // request codes end here as well.
        if (uploadCallback == null) {
            return;
        }

        if (requestCode == REQUEST_CODE_FILE_UPLOAD) {
            Uri[] results = null;

            // A cancelled chooser leaves results null, which the WebView treats as no file chosen.
            if (resultCode == Activity.RESULT_OK) {
                // A picked file arrives as the data string; a camera capture often has none, and
                // then the remembered output URI is used, for example after taking a photo.
                if (data != null && data.getDataString() != null) {
                    // A file was picked from the chooser
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        results = new Uri[] { Uri.parse(dataString) };
                    }
                } else if (imageCapturedUri != null) {
                    // An image was taken with the camera
                    results = new Uri[] { imageCapturedUri };
                }
            }

            // Each chooser callback is answered once and then dropped.
            uploadCallback.onReceiveValue(results);
            uploadCallback = null;
        }
    }

    // This is required for WebDisplayActivity to communicate between the
    // fragment and the activity.
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);

        // The activity must implement WebDisplayFragmentListener, otherwise this cast throws.
        mParentActivity = (WebDisplayFragmentListener) activity;
    }

    /**
     * Shared listener for dialogs built with this fragment: each dialog is recognised by identity,
     * and any unknown dialog is just dismissed.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (dialog.equals(alertDialog)) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // This will respond to the action on positive button.
                // Open in a new browser
                openInNewBrowser();
            }
        } else if (dialog.equals(confirmDownloadDialog)) {

            // Yes on the media confirmation downloads the long-pressed URL, asking for storage
            // first on Marshmallow and above.
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                dialog.dismiss();
                if (AppUtils.isDeviceRunningMarshmallowAndAbove()) {
                    askStoragePermission(getActivity(), DownloadType.MEDIA_DOWNLOAD);
                } else {
                    startFileStorageTask(DownloadType.MEDIA_DOWNLOAD);
                }
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                dialog.dismiss();
                break;
            }

        } else if (dialog.equals(pdfRedirectionDialog)) {
            // Yes on the PDF question starts the PDF download through the same permission path; No
            // leaves downloadUrl set and shouldCloseWebView raised.
            switch (which) {

            case DialogInterface.BUTTON_POSITIVE:
                dialog.dismiss();

                // Marshmallow and above device should check for permissions
                if (AppUtils.isDeviceRunningMarshmallowAndAbove()) {
                    askStoragePermission(getActivity(), DownloadType.PDF_DOWNLOAD);
                } else {
                    startFileStorageTask(DownloadType.PDF_DOWNLOAD);
                }

                break;

            case DialogInterface.BUTTON_NEGATIVE:
                dialog.dismiss();
                break;
            }
        } else {
            dialog.dismiss();
        }
    }

    @Override
    public final void onClick(View v) {
        // View ids come from resource names at runtime, so the buttons are told apart by comparing
        // each looked-up id in turn.
        int viewId = v.getId();

        if ( viewId == ResourceUtils.getResourceId(getActivity(), "zclicker_webLinkBackIcon",
                ResourceType.VIEW) ) {
            goBack();
        } else if ( viewId == ResourceUtils.getResourceId(getActivity(), "zclicker_webLinkForwardIcon", 
                ResourceType.VIEW) ) {
            goForward();
        } else if ( viewId == ResourceUtils.getResourceId(getActivity(), "zclicker_webLinkRefreshIcon",
                ResourceType.VIEW) ) {
            refreshUrl();
        } else if ( viewId == ResourceUtils.getResourceId(getActivity(), "zclicker_webLinkStopIcon",
                ResourceType.VIEW) ) {
            stopUrl();
        } else if ( viewId == ResourceUtils.getResourceId(getActivity(), "zclicker_webLinkActionIcon",
                ResourceType.VIEW) ) {
            action();
        } else {
            String crashLog = "(" + WebDisplayFragment.class.getSimpleName()
                    + ") action not yet supported";

            crashLog.toString();
        }

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity doubles as the context used by dialogs, cookie helpers and scheme intents.
        context = getActivity();

        DebugTrace.logEventWithLabel(context, DebugKey.LINK_HANDLER_WEBVIEW,
                "Displaying Internal WebView");

        // highlight scale border color
        highlightColor = getActivity().getResources().getColor(
                ResourceUtils.getResourceId(getActivity(), "zclicker_highlight_transparent",
                ResourceType.COLOR));

        // The page URL comes from the intent's data; without it the activity is finished, though
        // onCreate still runs to its end.
        if (getActivity().getIntent().getData() != null) {
            url = getActivity().getIntent().getData().toString();
        } else {
            String crashLog = "(" + WebDisplayFragment.class.getSimpleName() + ") URL should not be null";

            getActivity().finish();
        }

        // After recreation the flags come from saved state instead of the intent extras.
        if (savedInstanceState != null) {
            isLocalContent = savedInstanceState.getBoolean(KEY_LOCAL_CONTENT);
            title = savedInstanceState.getString(KEY_TITLE);
            enableActionButton = savedInstanceState
                    .getBoolean(KEY_ENABLE_ACTION_BUTTON);
            isFullScreen = savedInstanceState.getBoolean(KEY_FULLSCREEN);
            isFromHostApp = savedInstanceState.getBoolean(KEY_FROM_HOSTAPP);
            updatedLink = savedInstanceState.getParcelable(KEY_LINK);

            // A restored updated link is set as the result again so the recreated activity still
            // reports it.
            if (updatedLink != null) {
                setUpdatedLinkAsActivityResult();
            }

        } else {

            Bundle extras = getActivity().getIntent().getExtras();
            isFromBookmarksScreen = extras != null && extras.getBoolean(WebDisplayFragment.EXTRA_KEY_ISFROMBOOKMARKS, false);

            // Link data may come either as a list with an index or as a single link; either one
            // marks the screen as remote content.
            boolean hasLinks = extras != null
                    && extras.<Link>getParcelableArrayList(EXTRA_KEY_LINKS) != null;
            boolean hasLink = extras != null
                    && (Link) extras.getParcelable(EXTRA_KEY_LINK) != null;

            isFromHostApp = extras != null && extras.getBoolean("EXTRA_KEY_ISFROMHOSTAPP", false);

            // Outside host-app mode cookie retention is checked at start; a host app instead sets
            // fullscreen from its extra and never shows the action button.
            if ( !isFromHostApp ) {
                CustomWebView.checkForCookieRetention(context);
            } else {
                isFullScreen = extras.getBoolean(EXTRA_KEY_ISFULL);

                // Hide the action button for host apps
                enableActionButton = false;
            }

            // If hasLinks and hasLink are false and the url does not come
            // from a host app, the url is loaded as local content.
            if ( (!hasLinks) && (!hasLink) && (!isFromHostApp)) {
                isLocalContent = true;
            }

            if (hasLinks) {
                List<Link> links = extras.getParcelableArrayList(EXTRA_KEY_LINKS);
                // The index must fall within the list; the selected link supplies the title,
                // action-button rule and fullscreen state.
                int linkIdx = extras.getInt(EXTRA_KEY_LINK_INDEX);
                originalLink = links.get(linkIdx);
                title = StringUtils.formatCaretWithNewLine(
                        links.get(linkIdx).getLocalizedTitle());

                enableActionButton = (!(links.get(linkIdx).isDisableIntWebAll(context)));

                Link currLink = links.get(linkIdx);
                isFullScreen = currLink.isFullscreen(context);

            } else if (hasLink) {
                Link link = extras.getParcelable(EXTRA_KEY_LINK);
                originalLink = link;

                title = StringUtils.formatCaretWithNewLine(link.getLocalizedTitle());

                enableActionButton = (!(link.isDisableIntWebAll(context)));

                isFullScreen = link.isFullscreen(context);
            }
        }

        // The handler is created before any download can finish, so the completion callbacks
        // always have it to post to.
        downloadHandler = new PauseableHandler(WebDisplayFragment.this);

    }

    @SuppressLint({ "SetJavaScriptEnabled", "NewApi", "AddJavascriptInterface" }) 
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(
                ResourceUtils.getResourceId(getActivity(), "zclicker_fragment_webdisplay", ResourceType.LAYOUT),
                container, false);

        // The toolbar buttons must exist before the WebView is built, since later page callbacks
        // update them.
        prepareToolbar(view);

        webView = new CustomWebView(getActivity(), view, isVersionInfoScreen());

        // Zoom support, zoom controls and wide viewport all follow the one extra, which defaults
        // to enabled.
        boolean isZoomEnabled = getActivity().getIntent().getBooleanExtra("KEY_ENABLE_WEBDISPLAY_ZOOM", true); // caller
        webView.getSettings().setSupportZoom(isZoomEnabled);
        webView.getSettings().setBuiltInZoomControls(isZoomEnabled);
        webView.getSettings().setUseWideViewPort(isZoomEnabled);

        if ( isVersionInfoScreen()) {
            webView.setBackgroundColor(getActivity().getResources().getColor(
                    ResourceUtils.getResourceId(getActivity(), "zclicker_webtab_bg_color", ResourceType.COLOR)));
        }

        // We will enable scaled font sizes for webviews that has a fixed font size
        boolean useScaledFontSize = getActivity().getIntent().getBooleanExtra("KEY_ENABLE_WEBDISPLAY_SCALED_FONTS", false);
        if (useScaledFontSize) {
            float systemFontScale = getResources().getConfiguration().fontScale;
            // Text zoom follows the system font scale as a percentage; a scale of 1.15 becomes
            // 115.
            int scale = (int)(systemFontScale * 100);
            webView.getSettings().setTextZoom(scale);
        }

        WebPageClient webPageClient = new WebPageClient();
        webView.setWebViewClient(webPageClient);

        ChromeClient chromeClient = new ChromeClient();
        webView.setWebChromeClient(chromeClient);

        DownloadStartListener downloadListener = new DownloadStartListener();
        webView.setDownloadListener(downloadListener);

        // Only remote pages get the HTMLOUT bridge used by long-press lookup; the page-finished
        // probe skips local content for the same reason.
        if (!isLocalContent) {
            webView.addJavascriptInterface(new HtmlNodeBridge(), "HTMLOUT");
        }

        // The detector is kept in a field because onScaleChanged feeds it the current scale.
        downloadGestureDetector = new DownloadGestureDetector();
        webView.setGestureDetector(new GestureDetector(downloadGestureDetector),
                true);

        //Context Menu Related
        webView.setOnCreateContextMenuListener(new DownloadContextMenu());
        // The outer view passes context-menu creation to the WebView, which uses
        // DownloadContextMenu.
        view.setOnCreateContextMenuListener(webView);

        layoutWebDisplayContent = (FrameLayout) view.findViewById(
                ResourceUtils.getResourceId(getActivity(), "zclicker_webDisplayContent", ResourceType.VIEW));
        layoutWebDisplayError = (FrameLayout) view.findViewById(
                ResourceUtils.getResourceId(getActivity(), "zclicker_webDisplayError", ResourceType.VIEW));
        // Local content, which has no toolbar, gets extra bottom padding around the WebView.
        if (isLocalContent) {
            FrameLayout webviewParentLayout = webView.getLayout();
            webviewParentLayout.setPadding(
                    webviewParentLayout.getPaddingLeft(), webviewParentLayout.getPaddingTop(), webviewParentLayout
                            .getPaddingRight(), (int) (getActivity().getResources().getDimension(
                                    ResourceUtils.getResourceId(getActivity(), "zclicker_web_display_bottom_padding",
                                    ResourceType.DIMENSION))));

        }

        isReturnEnabled = getActivity().getIntent().getBooleanExtra("EXTRA_KEY_ENABLE_DONE", true);
        // Only with the return button disabled does the fragment need the scroll-to-end callback.
        if (!isReturnEnabled) {
            webView.setOnScollListener(this);
        }

        progressBar = (LinearLayout) view
                .findViewById(ResourceUtils.getResourceId(getActivity(), "zclicker_layoutLoadingWebDisplay",
                        ResourceType.VIEW));

        // When an OnLoadUrlListener is registered, the progress bar becomes a full-screen,
        // clickable, 80 percent opaque grey overlay that takes touches while a page loads.
        if (BookmarkClicker.getOnLoadUrlListener() != null) {
            progressBar.setClickable(true);

            ViewGroup.LayoutParams params = progressBar.getLayoutParams();
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            progressBar.setLayoutParams(params);
            progressBar.setGravity(Gravity.CENTER);
            progressBar.setBackgroundColor(getActivity().getResources().getColor(
                    ResourceUtils.getResourceId(getActivity(), "zclicker_gray", ResourceType.COLOR)));
            progressBar.setAlpha((float) 0.8);
        }

        // currentUrl prefers the saved value and falls back to the intent URL.
        currentUrl = savedInstanceState != null
                && (savedInstanceState.getString(KEY_CURR_URL) != null) ?
                        savedInstanceState.getString(KEY_CURR_URL) :
                        url;
        if ((savedInstanceState != null)
                && savedInstanceState.getBoolean(KEY_WEB_STATE_SAVED, false)) {
            finishedLoading = savedInstanceState
                    .getBoolean(KEY_FINISHED_LOADING);
            // A saved WebView state restores history and page; if the page had not finished, the
            // current URL is loaded again.
            webView.restoreState(savedInstanceState);

            if (!finishedLoading) {
                loadUrl(currentUrl);
            }
        } else if (url != null) {
            loadUrl(url);
        }

        // If the currently displayed link is set as fullscreen by default
        if (isFullScreen) {
            // A link opened in fullscreen starts with its toolbar hidden.
            View toolbar = view.findViewById(ResourceUtils.getResourceId(getActivity(), "zclicker_webDisplayToolbar", ResourceType.VIEW));
            if (toolbar != null) {
                toolbar.setVisibility(View.GONE);
            }
        }

        return view;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Dropping pending messages means no viewer opens after the fragment is gone.
        downloadHandler.removeCallbacksAndMessages(null);
        // Downloaded files are deleted when the fragment is destroyed.
        ExternalDataUtils.cleanDownloadedFiles(getActivity());
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        
        // The chrome client is detached so page dialogs and console callbacks stop reaching this
        // fragment.
        webView.setWebChromeClient(null);
        
        if ((alertDialog != null) && (alertDialog.isShowing())) {
            alertDialog.dismiss();
        }
    }
    
    /**
     * Category dialog callback: after the user confirms, the selected link is saved under the
     * chosen category together with the URL to store.
     */
    @Override
    public final void onDisplayConfirmationAlert(String categoryName,
            final String savedUrl) {
        final Activity activity = getActivity();
        final WebLinksFragment webLinksFragment = (WebLinksFragment) getFragmentManager()
                .findFragmentById(
                        ResourceUtils.getResourceId(getActivity(), "zclicker_fragment_webLinks", ResourceType.VIEW));

        // Without the links fragment nothing is saved and no dialog is shown.
        if (webLinksFragment != null) {
            updatedLink = webLinksFragment.getSelectedLink();

            final String category = categoryName;
            AlertUtils.showErrorDialog(
                    activity,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The user chose to save the detected link.
                            if (which == DialogInterface.BUTTON_POSITIVE) {

                                // On a successful save the link records category and saved URL and
                                // is returned as the result; on failure a low-storage check
                                // decides between the disk-space and database toasts.
                                if (LinkCategoryHelper
                                        .saveLinkCategory(activity, category, updatedLink, savedUrl)) {

                                    updatedLink.setCategory(category);
                                    updatedLink.setSavedUrl(savedUrl);

                                    // Result for web links fragment
                                    setBookmarked(true);

                                    // Result for results of reading
                                    setUpdatedLinkAsActivityResult();
                                } else if (ExternalDataUtils.remainingLocalStorage() < AppConstants.CONST_LOW_STORAGE_THRESHOLD) {
                                            // Category not updated due to insufficient disk space
                                            AlertUtils.displayToast(
                                                    getActivity(),
                                                    getString(ResourceUtils.getResourceId(getActivity(), // Caller
                                                    "zclicker_ids_err_msg_no_disk_space",
                                                    ResourceType.STRING)));
                                            // Category not updated due to db error
                                        } else {
                                            AlertUtils.displayToast(
                                                    getActivity(),
                                                    getString(ResourceUtils.getResourceId(getActivity(), // Caller
                                                    "zclicker_ids_err_msg_cannot_write_db",
                                                    ResourceType.STRING)));
                                        }
                            }
                        }
                    },
                    null,
                    getString(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_save_bookmark_conf",
                            ResourceType.STRING)),
                    ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_ok", ResourceType.STRING),
                    ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_cancel", ResourceType.STRING));
        }
    }

    @Override
    public final void onPause() {
        super.onPause();

        // While paused, download errors are stored instead of shown.
        isPaused = true;

        // The image, calendar and contact tasks detach from the activity while paused and attach
        // again in onResume.
        if (downloadImgTask != null) {
            downloadImgTask.detach();
        }
        if (downloadCalendarTask != null) {
            downloadCalendarTask.detach();
        }
        if (downloadContactTask != null) {
            downloadContactTask.detach();
        }
        webView.onPause();
        // pauseTimers affects every WebView in the process, and onResume resumes them.
        webView.pauseTimers();

        // Messages posted while paused wait until resume.
        downloadHandler.pause();
    }

    /**
     * Removing a bookmark clears the category's saved URL on the selected link and returns that
     * link as the result.
     */
    @Override
    public final void onRemoveCategoryLink(Link aNewLink, String aCategoryName) {
        WebLinksFragment webLinksFragment = (WebLinksFragment) getFragmentManager()
                .findFragmentById(
                        ResourceUtils.getResourceId(getActivity(), "zclicker_fragment_webLinks",
                        ResourceType.VIEW));

        if (webLinksFragment != null) {
            updatedLink = webLinksFragment.getSelectedLink();
            updatedLink.setCategory(aCategoryName);
            updatedLink.setSavedUrl(null);

            setBookmarked(false);

            setUpdatedLinkAsActivityResult();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        isPaused = false;

        Intent intent = getActivity().getIntent();
        if (intent != null) {

            // A custom title from the intent replaces the activity's title every time the fragment
            // resumes.
            if (intent.getStringExtra("KEY_CUSTOM_TITLE") != null) {
                WebDisplayActivity parentActivity = (WebDisplayActivity) getActivity();
                parentActivity.setWebDisplayTitle(intent.getStringExtra("KEY_CUSTOM_TITLE"));
            }

            // Disable webview fullscreen button if required
            boolean isFullScreenEnabled = intent.getBooleanExtra("KEY_ENABLE_WEBVIEW_FULLSCREEN", true);

            // The fullscreen button is hidden when disabled; when shown, the stored fullscreen
            // state is applied again.
            ImageButton buttonFullscreen = (ImageButton) getActivity().findViewById(
                    ResourceUtils.getResourceId(getActivity(), "zclicker_imageButtonFullscreen", ResourceType.VIEW));

            if (buttonFullscreen != null) {
                if (!isFullScreenEnabled) {
                    buttonFullscreen.setVisibility(View.GONE);
                } else {
                    buttonFullscreen.setVisibility(View.VISIBLE);

                    // Always reset fullscreen mode on resume to keep consistency
                    setFullScreen(isFullScreen);
                }
            }

            // update header with relevant information
            updateWebDisplayHeader();

            // Enable webview footer if required
            boolean isFooterEnabled = intent.getBooleanExtra("KEY_ENABLE_WEBDISPLAY_FOOTER", false);
            // The footer is shown only when the intent enables it; it stays hidden by default.
            if (isFooterEnabled) {
                LinearLayout displayFooter = (LinearLayout) getActivity().findViewById(
                        ResourceUtils.getResourceId(getActivity(), "zclicker_webDisplayFooter", ResourceType.VIEW));
                displayFooter.setVisibility(View.VISIBLE);
            }

        }

        // An error that arrived while paused and was never shown is shown now.
        if ((downloadErrorMsg != null) && (!downloadIsErrorDisplayed)) {
            AlertUtils.showErrorDialog(
                    getActivity(),
                    downloadErrorClickListener,
                    downloadErrorCancelListener,
                    downloadErrorMsg);
            downloadIsErrorDisplayed = true;
        }

        // Running tasks are attached to the current activity so their results reach this fragment.
        if (downloadImgTask != null) {
            downloadImgTask.attach(getActivity(), this);
        }

        if (downloadCalendarTask != null) {
            downloadCalendarTask.attach(getActivity(), this);
        }

        if (downloadContactTask != null) {
            downloadContactTask.attach(getActivity(), this);
        }

        webView.onResume();
        webView.resumeTimers();

        // The version-info page is rebuilt from its raw resource on each resume.
        if (isVersionInfoScreen()) {
            loadUrl(null);
        }

        // Resuming last lets queued completion messages run once everything above is restored.
        downloadHandler.resume();

        DebugTrace.logEvent(context, DebugKey.LINK_HANDLER_WEBVIEW);
        DebugTrace.logEvent(context, DebugKey.TAPPED_LINK);
    }

    @Override
    public final void onSaveCategoryLink(Link aNewLink, String aCategoryName) {
        WebLinksFragment webLinksFragment = (WebLinksFragment) getFragmentManager()
                .findFragmentById(
                        ResourceUtils.getResourceId(getActivity(), "zclicker_fragment_webLinks",
                        ResourceType.VIEW));

        if (webLinksFragment != null) {
            updatedLink = webLinksFragment.getSelectedLink();
            updatedLink.setCategory(aCategoryName);
            // The saved URL comes from the new link the dialog built, and the category from the
            // chosen name.
            updatedLink.setSavedUrl(aNewLink.getSavedUrl());

            setBookmarked(true);

            setUpdatedLinkAsActivityResult();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The WebView state is saved only if the view exists, and KEY_WEB_STATE_SAVED tells
        // onCreateView whether restoreState may be called.
        if (webView != null) {
            webView.saveState(outState);
            outState.putBoolean(KEY_WEB_STATE_SAVED, true);
        }

        outState.putBoolean(KEY_LOCAL_CONTENT, isLocalContent);
        outState.putString(KEY_TITLE, title);
        outState.putString(KEY_CURR_URL, currentUrl);
        outState.putBoolean(KEY_FINISHED_LOADING, finishedLoading);
        outState.putBoolean(KEY_ENABLE_ACTION_BUTTON, enableActionButton);
        outState.putBoolean(KEY_FULLSCREEN, isFullScreen);
        outState.putBoolean(KEY_FROM_HOSTAPP, isFromHostApp);

        // The updated link is saved only when one exists, so onCreate knows whether to set the
        // result again.
        if (updatedLink != null) {
            outState.putParcelable(KEY_LINK, updatedLink);
        }

    }

    @Override
    public final void onScrollToEnd() {

        // Only registered when the return button is disabled; reaching the page end enables it.
        if (isWebActivityFinishing()) {
            return;
        }

        ((WebDisplayActivity) getActivity()).enableReturnButton(true);

        // After a failed load, reaching the end does not let the activity accept a result.
        if (isErrorReceived) {
            ((WebDisplayActivity) getActivity()).setEnableAcceptActivityResult(false);
        }
    }

    @Override
    public final void processMessage(Message msg) {
        FragmentActivity activity = getActivity();
        // Without an activity no intent can start, so the message is dropped.
        if (activity == null) {
            return;
        }

        Bundle bundle;
        File downloadedFile;
        LinkIntentFactory intentFactory;
        Intent intent;

        bundle = msg.getData();
        // Every message carries the saved file path under KEY_DOWNLOAD_FILE_PATH, set by the
        // completion callbacks.
        downloadedFile = new File(bundle.getString(KEY_DOWNLOAD_FILE_PATH));
        intentFactory = new LinkIntentFactory(activity, null, null,
                PDFDisplayActivity.class, ARViewerActivity.class);

        // PDF results need originalLink for the intent and title; without it the file is not
        // shown.
        if (msg.what == MSG_END_PDF_DOWNLOAD) {
            if (originalLink != null) {
                intent = intentFactory.createPdfIntent(downloadedFile,
                        originalLink);
                intent.putExtra("KEY_CUSTOM_TITLE", StringUtils.formatCaretWithNewLine(originalLink
                        .getLocalizedTitle()));

                // From Lollipop on the PDF viewer is started for a result with request code 1;
                // earlier devices start it without one.
                if (AppUtils.isDeviceRunningLollipopAndAbove()) {
                    startActivityForResult(intent, 1);
                } else {
                    startActivity(intent);
                }

                // Opening the PDF is the outcome of this visit, so the single report is sent with
                // info off.
                if (!isNavigatedWebview && !isLogSentWebview) {
                    isLogSentWebview = true;
                    RVSSendLogs.setIsInfo(false);
                    RVSSendLogs.setRVSContext(getActivity());

                    RVSSendLogs.HTTPAsyncTask reporter = new RVSSendLogs.HTTPAsyncTask();
                    reporter.execute(LOGS_URL);
                }

                // The web screen closes after the PDF viewer starts, but only when a PDF prompt
                // set the flag.
                closeWebViewScreen();
            }
            return;
        }

        // A missing app for the calendar, contact or AR intent ends in the cannot-open-link dialog
        // instead of a crash.
        try {
            switch (msg.what) {
                case MSG_END_AR_DOWNLOAD:
                    intent = intentFactory.createARIntent(downloadedFile);
                    // The AR viewer receives the AR URL alongside the image file.
                    intent.putExtra("ar_url",
                            bundle.getString("ar_url"));
                    startActivity(intent);
                    break;

                case MSG_END_CALENDAR_DOWNLOAD:
                    intent = new LinkIntentFactory(activity)
                            .createCalendarIntent(downloadedFile);
                    startActivity(intent);
                    break;

                case MSG_END_CONTACT_DOWNLOAD:
                    intent = new LinkIntentFactory(activity)
                            .createContactIntent(downloadedFile);
                    startActivity(intent);
                    break;

                default:
                    break;
            }
        } catch (ActivityNotFoundException e) {

            e.getMessage();
            AlertUtils.showErrorDialog(
                    activity,
                    downloadErrorClickListener,
                    null,
                    getString(ResourceUtils.getResourceId(activity, "zclicker_ids_err_msg_cannot_open_link",
                            ResourceType.STRING)));
        }
    }

    @Override
    public final boolean storeMessage(Message msg) {
        // Returns true for every message, whatever its code.
        return true;
    }

    // region Alert Dialog Prompt Methods
    public final void promptAlertDialog(int messageResId, int positiveBtnId,
            int negativeBtnId, DialogInterface.OnClickListener listener) {

        // An int message and button ids; a negative id of -1 gives a single-button dialog.
        AlertDialog.Builder alertBuilder = null;

        if (AppUtils.isDeviceRunningPieAndAbove()) {
            alertBuilder = new AlertDialog.Builder(context,
                    ResourceUtils.getResourceId(context, "zclicker_AlertStyle", ResourceType.STYLE));
        } else {
            alertBuilder = new AlertDialog.Builder(context);
        }

        alertBuilder.setMessage(messageResId);
        alertBuilder.setPositiveButton(positiveBtnId, listener);

        if (negativeBtnId != -1) {
            alertBuilder.setNegativeButton(negativeBtnId, listener);
        }

        // The previous dialog is dismissed and replaced, and WebPageClient and this fragment use
        // the alertDialog field to recognise clicks.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        alertDialog = alertBuilder.create();

        // Prevent users from canceling the alert dialog's alert,
        // the user can only exit through selecting the cancel button.
        alertDialog.setCanceledOnTouchOutside(false);

        if (AppUtils.isDeviceRunningPieAndAbove()) {
            alertDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        alertDialog.show();

    }

    /**
     * Same as the int overload, but the message is given as text.
     */
    public final void promptAlertDialog(String messageStr,
            int positiveBtnId, int negativeBtnId, DialogInterface.OnClickListener listener) {

        AlertDialog.Builder alertBuilder = null;
        if (AppUtils.isDeviceRunningPieAndAbove()) {
            alertBuilder = new AlertDialog.Builder(context,
                    ResourceUtils.getResourceId(context, "zclicker_AlertStyle", ResourceType.STYLE));
        } else {
            alertBuilder = new AlertDialog.Builder(context);
        }

        alertBuilder.setMessage(messageStr);
        alertBuilder.setPositiveButton(positiveBtnId, listener);

        if (negativeBtnId != -1) {
            alertBuilder.setNegativeButton(negativeBtnId, listener);
        }

        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        alertDialog = alertBuilder.create();

        // Prevent users from canceling the alert dialog's alert,
        // the user can only exit through selecting the cancel button.
        alertDialog.setCanceledOnTouchOutside(false);

        if (AppUtils.isDeviceRunningPieAndAbove()) {
            alertDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        alertDialog.show();

    }
}
