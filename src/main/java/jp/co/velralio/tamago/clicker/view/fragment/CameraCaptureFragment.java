/*
 * Runs a camera screen that captures frames, sends them to the recognition server and reacts to
 * any QR code seen along the way. A tap starts camera focus through CameraHelper; the focus
 * callbacks set captureFrame and status, and the next onImageAvailable frame is shrunk,
 * JPEG-compressed and either sent at once through RVSConnectionTask or held in imageToSend until
 * GPS readings arrive or a wait message fires. handleSuccess and handleException feed
 * processRVSResponseResult, which saves and opens the page, retries on one specific server error
 * until count and time limits are reached, or shows an error. When QR detection is on, frames are
 * also scanned, and a confirmation dialog holds back the server outcome in savedStatus until the
 * user closes it or opens the code's content. The callbacks share plain flags (status,
 * captureFrame, isFocusing, isQROngoing, isQRSuccessDisplayed, retry), which the lifecycle methods
 * reset, while tasks and handlers are detached on pause and reattached on resume.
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
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.location.Location;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.audio.SoundManager;
import jp.co.velralio.tamago.clicker.controller.camera.CameraHelper;
import jp.co.velralio.tamago.clicker.controller.db.CampaignHelper;
import jp.co.velralio.tamago.clicker.controller.db.ClientHelper;
import jp.co.velralio.tamago.clicker.controller.db.PageHelper;
import jp.co.velralio.tamago.clicker.controller.db.RVSInfoHelper;
import jp.co.velralio.tamago.clicker.controller.download.DownloadCalendarTask;
import jp.co.velralio.tamago.clicker.controller.download.DownloadContactTask;
import jp.co.velralio.tamago.clicker.controller.location.LocationRetriever;
import jp.co.velralio.tamago.clicker.controller.location.LocationRetrieverListener;
import jp.co.velralio.tamago.clicker.controller.onboarding.OnboardingManager;
import jp.co.velralio.tamago.clicker.controller.rvs.RVSConnectionTask;
import jp.co.velralio.tamago.clicker.controller.rvs.RVSConnectionTaskDelegate;
import jp.co.velralio.tamago.clicker.controller.rvs.RVSErrorReporter;
import jp.co.velralio.tamago.clicker.controller.rvs.RVSSendLogs;
import jp.co.velralio.tamago.clicker.controller.util.NetworkUtil;
import jp.co.velralio.tamago.clicker.controller.util.PermissionUtils;
import jp.co.velralio.tamago.clicker.controller.util.app.AppLog;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.appirater.Appirater;
import jp.co.velralio.tamago.clicker.controller.util.image.ImageUtils;
import jp.co.velralio.tamago.clicker.controller.util.link.LinkIntentFactory;
import jp.co.velralio.tamago.clicker.controller.util.resource.ExternalDataUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.InternalDataUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.CustomizableSettingsUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.SharedPreferencesUtils;
import jp.co.velralio.tamago.clicker.controller.util.ui.AlertUtils;
import jp.co.velralio.tamago.clicker.controller.util.url.URLUtils;
import jp.co.velralio.tamago.clicker.debug.DebugKey;
import jp.co.velralio.tamago.clicker.debug.DebugTrace;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.model.PageCaptureLocation;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.PageDisplayActivity;
import jp.co.velralio.tamago.clicker.view.base.BaseActivity;
import jp.co.velralio.tamago.clicker.view.custom.PauseableHandler;
import jp.co.velralio.tamago.clicker.view.custom.PauseableHandlerCallback;
import jp.co.velralio.tamago.clicker.view.custom.SeekBarSetupDelegate;
import jp.co.velralio.tamago.clicker.view.dialog.ProcessErrorDialog;

/**
 * Fragment that captures images in real time and
 * sends it to the server for analysis.
 */
public final class CameraCaptureFragment extends Fragment
        implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener,
        ImageReader.OnImageAvailableListener, Handler.Callback, GestureDetector.OnGestureListener,
        ScaleGestureDetector.OnScaleGestureListener, View.OnClickListener, View.OnTouchListener,
        SeekBar.OnSeekBarChangeListener, CameraHelper.OnCameraManagerErrorListener, CameraHelper.OnCameraManagerOnFocusListener,
        DownloadCalendarTask.DownloadCalendarTaskCompletedListener, DownloadContactTask.DownloadContactTaskCompletedListener, LocationRetrieverListener,
        RVSConnectionTaskDelegate, PauseableHandlerCallback, SeekBarSetupDelegate, ProcessErrorDialog.ProcessErrorDialogListener {
    /**
     * Identifier for this class.
     */
    static final String TAG = CameraCaptureFragment.class.getSimpleName();
    /**
     * Bundle key under which the download callbacks pass the downloaded file's path to
     * processMessage.
     */
    private static final String KEY_DOWNLOAD_FILE_PATH = "filePath";
    /**
     * What codes for downloadHandler messages; processMessage switches on them to pick a calendar
     * or contact intent.
     */
    private static final int MSG_END_CALENDAR_DOWNLOAD = 1;
    private static final int MSG_END_CONTACT_DOWNLOAD = 2;
    /**
     * Key used both when saving and when restoring errorWasDisplayed, so onSaveInstanceState and
     * onCreate must agree on it.
     */
    public static final String KEY_ERROR_DISPLAYED = "errorWasDisplayed";
    static final int INVALID_POINTER_ID = -1;
    ImageView tapGuide;
    TextView tapGuideText;
    TextView arGuideText;
    ImageView processingIndicator;
    TextView processingIndicatorText;
    /**
     * Created in onCreateView. Every capture step goes through it: focus modes, zoom, preview stop
     * and camera release.
     */
    CameraHelper cameraHelper;
    SurfaceView surfaceView;
    Page page;
    RVSConnectionTask connectionTask;
    /**
     * Capture state machine: STARTED while idle or waiting for a frame, PROCESSING while a frame
     * is being sent or the camera is still finding focus, SUCCESSFUL or FAILED once the server
     * answers. Frames are only sent from STARTED.
     */
    CaptureStatus status;
    /**
     * Last server exception. processRVSResponseResult reads its message to decide on a retry, and
     * dismissQRDialog shows it later if it was held back.
     */
    Exception rvsException;
    /**
     * startTime is set only on the first attempt, so duration measures whole seconds across all
     * retries of one capture.
     */
    long startTime, duration;
    /**
     * Number of server responses in the current capture sequence; a value of 0 gates the network
     * check, timer start, log clearing, QR start and GPS wait. initializeCaptureSettings resets
     * it.
     */
    int retry;
    /**
     * Frames are decoded to this size before JPEG compression, and the same bitmap is fed to the
     * QR detector.
     */
    final static private int PROCESSING_CAPTURE_WIDTH = 240;
    final static private int PROCESSING_CAPTURE_HEIGHT = 320;
    /**
     * JPEG quality on the 0 to 100 scale used by Bitmap.compress.
     */
    final static private int COMPRESSION_SIZE_QUALITY = 60;
    SeekBar seekBar;
    ViewGroup controlBar;
    /**
     * Pinch zoom on the seek bar's scale: factor = progress / max + 1, so factors 1 to 2 span the
     * whole bar. Example: max 10, progress 5 gives 1.5; a pinch scale of 1.2 makes 1.8, and
     * progress becomes (1.8 - 1) * 10 = 8.
     */
    float zoomFactor;
    /**
     * Armed by onStartCameraFocus; while true and status is STARTED, the next frame is captured
     * and sent. It is cleared on cancel, on retry, on a missing network and on reset.
     */
    boolean captureFrame;
    /**
     * True during a pinch or seek bar drag; onSingleTapUp ignores taps while it is set.
     */
    boolean isZooming;
    /**
     * Read from preferences on each resume; QR scanning starts only when this is true.
     */
    private boolean isQREnabled;
    /**
     * While true, every frame in STARTED or PROCESSING is also scanned for QR codes.
     */
    private boolean isQROngoing;
    /**
     * True while a QR confirmation dialog is up; server outcomes are then held in savedStatus
     * instead of being shown.
     */
    private boolean isQRSuccessDisplayed;
    /**
     * Outcome held back while the QR dialog was showing, which dismissQRDialog replays.
     * startAutofocus sets it to STARTED so an outcome from an older capture is not replayed.
     */
    private CaptureStatus savedStatus;
    /**
     * Retry limits from initializeCustomizableSettings; a retry happens only while retry <
     * maxRetrySetting and duration < maxDurationSetting.
     */
    float maxDurationSetting;
    int maxRetrySetting;
    LocationRetriever locationRetriever;
    Location currentLocation;
    /**
     * Exists only when shouldRetrieveLocation is true; it carries MESSAGE_AUTO_REFRESH and
     * MESSAGE_GPS_RETRIEVAL_WAIT to handleMessage.
     */
    Handler locationEventHandler;
    /**
     * JPEG bytes of a captured frame that have not been sent yet; non-null means a send is waiting
     * for GPS. sendImageToServer clears it every time.
     */
    byte[] imageToSend;
    /**
     * What codes on locationEventHandler; handleMessage tells them apart, and the cancel methods
     * remove messages by these same values.
     */
    static public int MESSAGE_AUTO_REFRESH = 1048577; // = 0x100001
    static public int MESSAGE_GPS_RETRIEVAL_WAIT = 1048578; // = 0x100002

    /**
     * Set only when the camera helper calls setupSeekBar; the pinch handlers do nothing until
     * then.
     */
    boolean isZoomSupported;
    /**
     * Result of the last PageHelper.savePage, read by checkSaveToDBResult.
     */
    boolean isSaveToDBSuccessful;

    /**
     * Set when a pinch ends; the next ACTION_UP seen in onTouchEvent then finishes the zoom.
     */
    boolean isScaleEnd;
    /**
     * Set by onDown and cleared by a large scroll step or after a tap is handled; onSingleTapUp
     * acts only while it is true.
     */
    boolean pressed;// one press
    boolean cancelled;// was press being cancelled
    /**
     * Set from the helper's return value in startAutofocus and by the focus callbacks;
     * onSingleTapUp uses it to tell a first tap from a resume or interrupt.
     */
    boolean isFocusing;// Is the camera currently focusing
    /**
     * Saved and restored across recreation; shouldDisplayAppirater returns false while it is true
     * and location is on.
     */
    boolean errorWasDisplayed;
    /**
     * Download error callbacks check this to defer their dialog to onResume.
     */
    private boolean isPaused;
    /**
     * A pending download error: onResume shows errorMessage once if isError is set and it has not
     * been displayed; OnDownloadErrorClass clears all three.
     */
    private boolean isError;
    private boolean isErrorDisplayed;
    private String errorMessage;
    /**
     * Location attached to the last server request by getLocation; saveResponseToDB stores it with
     * the page.
     */
    PageCaptureLocation sentLocation;

    private DownloadCalendarTask downloadCalendarTask;
    /**
     * URL of a calendar or contact link kept across the storage permission request;
     * startDownloadTask consumes it and clears it.
     */
    private String downloadUrl;
    /**
     * {@link Handler} to process messages for downloading a file.
     */
    private PauseableHandler downloadHandler;

    /**
     * Indicates whether or not the GPS was enabled before this capture
     */
    boolean gpsSettingFlag = false;
    /**
     * Dialog that prompts the user about GPS usage.
     */
    AlertDialog locationErrorDialog = null;
    /**
     * Process error dialog from displayError; dismissAllDialogs closes it.
     */
    ProcessErrorDialog errorDialog = null;
    /**
     * Touch event handlers for zoom
     */
    ScaleGestureDetector pinchDetector = null;
    /**
     * Touch event handler for tap to focus
     */
    GestureDetector tapDetector = null;
    /**
     * Button that launches the collections screen.
     */
    ImageButton collectionsButton = null;
    /**
     * Evaluated once, when the instance is created; it selects the runtime permission paths.
     */
    boolean isDeviceRunningMarshmallowAndAbove =
            AppUtils.isDeviceRunningMarshmallowAndAbove();
    /**
     * Chosen in onCreate from saved state or the GPS preference (default true). When false, no
     * retriever or handler is created, so every location call is guarded by this flag.
     */
    boolean shouldRetrieveLocation;
    /**
     * Indicates whether the current app run is one where the app has been run
     * before (true) or if it is the first run (false).
     */
    boolean isSucceedingRun = false;
    /**
     * Reference to a dialog that is displayed to the user asking for
     * permission to use GPS.
     */
    private AlertDialog mGPSPermissionDialog = null;
    private AlertDialog mLocationServicesErrorDialog = null;
    private DownloadContactTask downloadContactTask;
    /**
     * Built only when the QR preference is on and released in onDestroy; null means no scanning.
     */
    private BarcodeDetector qrDetector;
    /**
     * Shared listener for download and link error dialogs; closing such a dialog clears the
     * pending error.
     */
    private OnDownloadErrorClass errorDialogClass = new OnDownloadErrorClass();

    /**
     * Sets the starting flags only; the views stay null until onCreateView, so methods that touch
     * views need the view to exist.
     */
    public CameraCaptureFragment() {
        super();

        processingIndicator = null;

        captureFrame = false;
        isZooming = false;
        isQROngoing = false;
        isZoomSupported = false;
        isSaveToDBSuccessful = false;

        isScaleEnd = false;
        pressed = false;
        cancelled = false;
        isFocusing = false;
        isError = false;
        errorWasDisplayed = false;

        sentLocation = null;
    }

    /**
     * Perform application initialization. This is called before onCreateView
     * to initialize data needed for the view such as the current GPS location.
     *
     * @param savedInstanceState Bundle containing the activity's previously
     *                           saved state, if there was one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance across configuration changes, so tasks, handlers and flags survive
        // while the views are rebuilt.
        setRetainInstance(true);

        final SharedPreferences sharedPreferences =
                SharedPreferencesUtils.getSharedPref(getActivity());

        // A missing key means a first run, so this is true only when the key exists and holds
        // true.
        isSucceedingRun = sharedPreferences.contains("pref_succeeding_run") &&
                sharedPreferences.getBoolean("pref_succeeding_run", true);

        // Saved state takes precedence over the preference so a recreated fragment keeps the GPS
        // choice it already had.
        if (savedInstanceState != null) {
            shouldRetrieveLocation =
                    savedInstanceState.getBoolean("GPSEnabled");
            new StringBuilder("from savedInstanceState, GPSEnabled=")
                    .append(String.valueOf(shouldRetrieveLocation));
        } else {
            shouldRetrieveLocation =
                    sharedPreferences.getBoolean("pref_key_gps_enabled", true);
            new StringBuilder("from prefs, GPSEnabled=")
                    .append(String.valueOf(shouldRetrieveLocation));
        }

        // The retry limits must be loaded before any capture runs.
        initializeCustomizableSettings();

        // On Marshmallow and above, a missing camera permission only shows an error dialog; no
        // request is made here.
        if (isDeviceRunningMarshmallowAndAbove) {
            checkCameraPermission();
        }

        // The retriever and handler exist only when location is on, which is why later location
        // calls check shouldRetrieveLocation.
        if (shouldRetrieveLocation) {
            initializeLocationRetriever();
        }

        // Restores the error flag, defaulting to false when there is no saved state or no key.
        errorWasDisplayed = false;
        if (savedInstanceState != null) {
            errorWasDisplayed = savedInstanceState.getBoolean(
                    KEY_ERROR_DISPLAYED, errorWasDisplayed);
        }

        // The detector is built now only if the preference is on; onResume builds it later if the
        // preference is switched on afterwards.
        if (isQRDetectionEnabled()) {
            qrDetector = new BarcodeDetector.Builder(getActivity())
                    .setBarcodeFormats(Barcode.QR_CODE)
                    .build();
        }

        // Download completions arrive as messages on this handler and are turned into intents by
        // processMessage; onPause pauses it and onResume resumes it.
        downloadHandler = new PauseableHandler(CameraCaptureFragment.this);
    }

    /**
     * Initialize the GPS location retriever.
     */
    private void initializeLocationRetriever() {
        // Handler(this) uses the current thread's looper and sends its messages to handleMessage.
        locationRetriever = LocationRetriever.getInstance(getActivity());
        currentLocation = null;
        locationEventHandler = new Handler(this);
    }

    /**
     * Gives the server request its location string: empty when location is off, when no reading
     * exists yet or when access is not authorized, and otherwise the string form of the new
     * sentLocation.
     */
    @Override
    public String getLocation() {

        if (!shouldRetrieveLocation) {
            return "";
        }

        // Cleared first so that a request sent without a location does not leave an older one to
        // be saved with the page.
        sentLocation = null;

        if (currentLocation != null &&
                LocationRetriever.AuthorizationStatus.STATUS_AUTHORIZED == LocationRetriever
                        .isAuthorized(getActivity())) {
            sentLocation =
                    new PageCaptureLocation(currentLocation.getLatitude(),
                            currentLocation.getLongitude(),
                            currentLocation.getAccuracy());

            return sentLocation.toString();
        }

        return "";
    }

    /**
     * Dismiss all showing dialogs.
     */
    private void dismissAllDialogs() {
        /* Dismiss the locationErrorDialog. */
        if ((locationErrorDialog != null) && (locationErrorDialog.isShowing())) {
            locationErrorDialog.dismiss();
            locationErrorDialog = null;
        }

        /* Dismiss the processErrorDialog. */
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    /**
     * Hides the surface view on the next message-loop turn and, in the same runnable, shows it
     * again if the fragment is still resumed; it also stops the periodic location refresh.
     */
    public void tabWillPause() {

        DebugTrace.begin(getActivity(), DebugKey.CAMERA_SWITCH, "Camera Tab Will Pause");

        // Hide the surface view and show it again if the fragment is still resumed.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                surfaceView.setVisibility(View.GONE);
                if (isResumed()) {
                    surfaceView.setVisibility(View.VISIBLE);
                }
            }
        });

        if (shouldRetrieveLocation) {
            cancelAutomaticRefresh();
        }

        DebugTrace.end(getActivity(), DebugKey.CAMERA_SWITCH);
    }

    public void tabDidResume() {
    }

    /**
     * Callback for when the location retriever has stopped
     * retrieving location readings.
     */
    @Override
    public void retrieverStopped() {
        // A frame held for GPS is sent as soon as retrieval stops, and the pending timeout is then
        // removed so that the frame is not sent a second time.
        updateLocationIndicator();

        /*
          If there is a page capture request waiting for GPS readings then
          remove the restriction.
         */
        if (imageToSend != null) {
            DebugTrace.end(getActivity(), DebugKey.GPS_WAIT);
            sendImageToServer();

            if (shouldRetrieveLocation) {
                cancelSendToServerAfterWait();
            }
        }
    }

    /**
     * Cancel the recurring task that auto-refreshes GPS readings.
     */
    public void cancelAutomaticRefresh() {
        // Needs locationEventHandler, which exists only when shouldRetrieveLocation is true.
        locationEventHandler.removeMessages(MESSAGE_AUTO_REFRESH);
    }

    /**
     * Cancel a pending send of the captured image that waits for GPS readings.
     */
    public void cancelSendToServerAfterWait() {
        // Dropping the bytes also makes any later sendImageToServer treat the send as having
        // nothing to do.
        imageToSend = null;
        locationEventHandler.removeMessages(MESSAGE_GPS_RETRIEVAL_WAIT);
    }

    /**
     * With location on, this returns true only if no error was displayed and neither GPS dialog is
     * showing; with location off it returns true.
     */
    public boolean shouldDisplayAppirater() {

        if (shouldRetrieveLocation) {
            return (!errorWasDisplayed && (mGPSPermissionDialog == null
                    || !mGPSPermissionDialog.isShowing()) && (mLocationServicesErrorDialog == null
                    || !mLocationServicesErrorDialog.isShowing()));

        }
        return true;
    }

    /**
     * Show the UI for the processing screen.
     */
    private void beginCaptureScreen() {
        // Setting PROCESSING here is what later allows sendImageToServer to start the request; the
        // collections button is disabled meanwhile.
        status = CaptureStatus.PROCESSING;
        toggleCollectionsButtonState(false);
        tapGuide.setVisibility(View.INVISIBLE);
        tapGuideText.setVisibility(View.INVISIBLE);
        arGuideText.setVisibility(View.INVISIBLE);
        processingIndicator.setVisibility(View.VISIBLE);
        processingIndicatorText.setVisibility(View.VISIBLE);

        // An indicator with no animation gets a new endless two-second rotation about its centre.
        // One that still has an animation, for example during retries, just has it resumed, which
        // changes nothing if it was not paused.
        if (processingIndicator.getAnimation() == null) {
            // Create a new repeating animation
            LinearInterpolator lin = new LinearInterpolator();
            RotateAnimation rotate = new PausableRotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(2000);
            rotate.setRepeatCount(Animation.INFINITE);
            rotate.setInterpolator(lin);

            processingIndicator.setAnimation(rotate);
        } else { // Resume a currently paused animation
            ((PausableRotateAnimation) processingIndicator.getAnimation()).resume();
        }
    }

    /**
     * Cancel current processing.
     * Depending on when it is cancelled, it will either:
     *
     * <ul>
     *     <li>Cancel the current retrieval process before it processed</li>
     *     <li>Cancels the receiving of a RVS response from the server</li>
     * </ul>.
     */
    private void cancelProcessing() {

        // Detaches the running server request, returns to STARTED, restores the idle screen and
        // drops any frame waiting for GPS.
        if (connectionTask != null) {
            connectionTask.detach();
        }
        captureFrame = false;
        isFocusing = false;
        status = CaptureStatus.STARTED;

        resetCaptureScreen();

        if (shouldRetrieveLocation) {
            cancelSendToServerAfterWait();
        }
    }

    private void toggleCollectionsButtonState(boolean state) {

        // The button exists only when the parent activity shows the more menu.
        if (collectionsButton != null) {
            collectionsButton.setEnabled(state);
        }
    }

    /**
     * Reset the screen displayed during processing.
     */
    private void resetCaptureScreen() {
        // Removing the animation makes the next beginCaptureScreen build a fresh one;
        // initializeCaptureSettings below then finds no animation to pause.
        processingIndicator.setAnimation(null);
        toggleCollectionsButtonState(true);

        tapGuide.setVisibility(View.VISIBLE);
        tapGuideText.setVisibility(View.VISIBLE);
        arGuideText.setVisibility(View.VISIBLE);
        processingIndicator.setVisibility(View.INVISIBLE);
        processingIndicatorText.setVisibility(View.INVISIBLE);
        cameraHelper.resetFocusMode();

        initializeCaptureSettings();

    }// resetCaptureScreen

    /**
     * Write auto capture settings to back to initial values
     */
    private void initializeCaptureSettings() {
        // Zeroing retry and duration makes the next tap start a new sequence, with new timing and
        // a new network check.
        this.captureFrame = false;
        this.isQROngoing = false;
        this.isZooming = false;
        this.isFocusing = false;
        this.retry = 0;
        this.duration = 0;

        PausableRotateAnimation rotate =
                ((PausableRotateAnimation) processingIndicator.getAnimation());
        if (rotate != null) {
            rotate.pause();
        }
    }

    /**
     * Get the value to determine if QR detection has been enabled on the setting
     * menu
     */
    private boolean isQRDetectionEnabled() {

        // Defaults to false when the key is missing or no preferences are available.
        final SharedPreferences sharedPreferences =
                SharedPreferencesUtils.getSharedPref(getActivity());

        if (sharedPreferences != null) {
            return sharedPreferences.getBoolean("pref_key_qr_detection_enabled", false);
        } else {
            return false;
        }
    }

    private boolean isScanResultSoundEnabled() {

        // Defaults to false when the key is missing, but to true when no preferences object is
        // available.
        final SharedPreferences sharedPreferences =
                SharedPreferencesUtils.getSharedPref(getActivity());

        if (sharedPreferences != null) {
            return sharedPreferences.getBoolean("pref_key_item_sounds", false);
        } else {
            return true;
        }
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        // Notifies the helper of every frame before this fragment decides whether to use it.
        cameraHelper.onListenerImageReceive();
        Bitmap previewBitmap = null;

        //QR Detecting requires bitmap
        if (isQROngoing && (status == CaptureStatus.STARTED
                || status == CaptureStatus.PROCESSING)) {
            Image image = reader.acquireLatestImage();
            byte[] croppedJpegImage = ImageUtils.imageToByteArray(image);
            image.close();
            previewBitmap = ImageUtils.getBitmapFromByteArray(croppedJpegImage,
                    PROCESSING_CAPTURE_WIDTH, PROCESSING_CAPTURE_HEIGHT, true);
            checkQRImage(previewBitmap);
        }

        // Only a frame armed by focus, with status STARTED, is captured.
        if (captureFrame && status == CaptureStatus.STARTED) {
            // The network is checked only on the first attempt; with no connection, capture stops
            // and the error dialog uses this fragment as listener, which returns the screen to
            // STARTED.
            if (retry == 0 && !hasNetworkConnection()) {
                captureFrame = false;
                String msg =
                        getString(ResourceUtils
                                .getResourceId(getActivity(),
                                        "zclicker_ids_err_msg_failed_to_connect_to_server",
                                        ResourceType.STRING));

                AlertUtils.showErrorDialog(getActivity(), this, this, msg);
                return;
            } else {
                DebugTrace.begin(getActivity(), DebugKey.IMAGE_CAPTURE, "Image Capture");
                // Timing and log clearing happen only on the first attempt, so retries add to the
                // same duration and log.
                if (retry == 0) {
                    startTime = System.currentTimeMillis();
                    AppLog.clearLogFiles(getActivity());
                }
                AppLog.getInstance().begin("RVS");
                beginCaptureScreen();

                // Decodes the frame here only if the QR branch above has not already done so.
                if (previewBitmap == null) {
                    Image image = reader.acquireLatestImage();
                    byte[] croppedJpegImage = ImageUtils.imageToByteArray(image);
                    image.close();
                    previewBitmap = ImageUtils.getBitmapFromByteArray(croppedJpegImage,
                            PROCESSING_CAPTURE_WIDTH, PROCESSING_CAPTURE_HEIGHT, true);
                }

                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try {
                    previewBitmap
                            .compress(Bitmap.CompressFormat.JPEG, COMPRESSION_SIZE_QUALITY, output);
                    // QR scanning starts only on the first attempt, when enabled and a detector
                    // exists; setting isQROngoing then makes later frames pass through the scan
                    // branch above.
                    if (isQREnabled && retry == 0) {
                        if (!isQROngoing && qrDetector != null) {
                            isQRSuccessDisplayed = false;
                            isQROngoing = true;
                            new StringBuilder("QR detection isOperational: ")
                                    .append(qrDetector.isOperational());
                            /* QR detection only runs on the first attempt, not upon retry */
                            checkQRImage(previewBitmap);
                        }
                    }
                    // Recycling is done once the JPEG bytes are in the stream and before sending,
                    // so the bitmap is not kept while waiting.
                    previewBitmap.recycle();
                    imageToSend = output.toByteArray();

                    DebugTrace.end(getActivity(), DebugKey.IMAGE_CAPTURE);
                    // On a first attempt whose retriever is still waiting for readings, the send
                    // is deferred until retrieval stops or the wait times out; otherwise it goes
                    // now.
                    if (retry == 0 && shouldRetrieveLocation && locationRetriever
                            .isWaitingForUpdates()) {
                        scheduleSendToServerAfterWait();
                    } else {
                        sendImageToServer();
                    }

                } finally {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.getLocalizedMessage();
                    }
                }
            }
        }

        // Recycles any bitmap not recycled above, such as a frame that was only scanned for QR
        // codes.
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            previewBitmap.recycle();
        }
    }

    /**
     * A result that arrives while the QR dialog is up is not saved: the screen is reset and
     * SUCCESSFUL is held in savedStatus for dismissQRDialog. Otherwise it is saved at once, which
     * goes on to processRVSResponseResult.
     */
    @Override
    public void handleSuccess(Page p) {
        DebugTrace.end(getActivity(), DebugKey.RVS_SERVER_REQUEST);
        this.page = p;
        this.status = CaptureStatus.SUCCESSFUL;
        this.connectionTask = null;
        isQROngoing = false;

        if (!isQRSuccessDisplayed) {
            saveResponseToDB();
        } else {
            resetCaptureScreen();
            savedStatus = status;
        }

        DebugTrace.end(getActivity(), DebugKey.PARSE_AND_SAVE_RESPONSE);
    }

    /**
     * A failure skips saving and goes straight to the result handling, which may retry.
     */
    @Override
    public void handleException(Exception e) {
        DebugTrace.end(getActivity(), DebugKey.RVS_SERVER_REQUEST);
        this.rvsException = e;
        status = CaptureStatus.FAILED;
        processRVSResponseResult(false);
    }

    /**
     * Arms capture: the next frame that arrives with status STARTED is sent.
     */
    @Override
    public void onStartCameraFocus() {
        captureFrame = true;
        status = CaptureStatus.STARTED;
        isFocusing = true;
    }

    @Override
    public void onFindingCameraFocus() {
        // PROCESSING stops frames from being sent while the camera is still looking for focus.
        status = CaptureStatus.PROCESSING;
    }

    @Override
    public void onStopCameraFocus() {
        isFocusing = false;
    }

    /**
     * Process the result of the RVS Query Server. If a parsing error occurs
     * display a message to the user. Otherwise display the page to the user.
     *
     * @param isSaved Result of saving the page to the database.
     */
    private void processRVSResponseResult(boolean isSaved) {
        // Duration is in whole seconds by integer division, e.g. start 10000 ms and finish 14500
        // ms give 4; retry counts each response.
        long finish = System.currentTimeMillis();
        long diff = finish - startTime;
        duration = diff / 1000;
        retry += 1;
        DebugTrace.log("Total Duration: " + duration +
                " Retry: " + retry + " Status: " + status);

        // A cancel or tap that reset the status while the request ran makes the late result be
        // ignored.
        if (status == CaptureStatus.STARTED || status == CaptureStatus.PROCESSING) {
            return; //processing interrupted
        }
        if (status == CaptureStatus.SUCCESSFUL) {
            checkSaveToDBResult();
        } else {
            /***********
            Check RVS response and is retry needed, AND if retry limit is not reached
            ************/
            if ((status == CaptureStatus.FAILED &&
                    rvsException.getMessage().equals("invalid response from rvs server")) &&
                    retry < maxRetrySetting && duration < maxDurationSetting) {
                AppLog.getInstance().end("RVS");
                // Disarming capture and putting the camera into retry focus mode means the next
                // frame is sent only after focus arms capture again.
                captureFrame = false;

                cameraHelper.rvsRetryFocusMode();
                return;
            } else {
                // Ends the sequence: QR scanning stops, the idle screen returns, and the error is
                // shown at once or held as FAILED if the QR dialog is up.
                isQROngoing = false;
                resetCaptureScreen();

                if (!isQRSuccessDisplayed) {
                    displayError(rvsException);
                } else {
                    savedStatus = status;
                }
            }
        }
        AppLog.getInstance().end("RVS");
    }

    /**
     * Display the RVS error dialog.
     *
     * @param e Reference to a recognizer exception.
     */
    private void displayError(Exception e) {
        // Plays sound 2 if sounds are enabled, then shows the exception message in a
        // ProcessErrorDialog whose target is this fragment; onCloseDialog and onSendReport below
        // handle its buttons.
        if (isScanResultSoundEnabled()) {
            SoundManager.getInstance().playSound(2, 1.0f);
        }
        errorDialog = ProcessErrorDialog.newInstance(e.getMessage());
        errorDialog.setTargetFragment(CameraCaptureFragment.this, 0);
        errorDialog.show(getFragmentManager(), ProcessErrorDialog.TAG);
    }

    /**
     * Check if the page is saved to DB.
     */
    private void checkSaveToDBResult() {

        // On success this records a significant event if enabled, plays sound 1 or vibrates for
        // 400 ms, records "search" as the requester both statically and in preferences, and opens
        // the page display with request code 4 after resetting the screen.
        if (isSaveToDBSuccessful) {

            // AppiRater integration.
            if (BookmarkClicker.isAppiraterEnabled()) {
                Appirater.sharedInstance().userDidSignificantEvent(getActivity(), false);
            }

            if (isScanResultSoundEnabled()) {
                SoundManager.getInstance().playSound(1, 1.0f);
            } else {
                Vibrator vib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                vib.vibrate(400);
            }
            RVSSendLogs.setRvsRequester("search");

            SharedPreferences sharedPref =
                    SharedPreferencesUtils.getSharedPref(getActivity());
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("pref_rvs_log_recent_requester", "search");
            editor.apply();

            Intent intent = new Intent(getActivity(), PageDisplayActivity.class);
            intent.putExtra("dbPageId", page.getId());
            intent.putExtra("pageHistory", page.isHistoryEnabled());
            resetCaptureScreen();

            startActivityForResult(intent, 4);
        } else {

            // On failure the status becomes FAILED, and the message is chosen by whether free
            // storage is below the low-storage threshold.
            status = CaptureStatus.FAILED;
            String.format("(%s) Cannot save page: %s", CameraCaptureFragment.class.getSimpleName(),
                    PageHelper.getLastError());
            /*************************************************
             Display the error dialog matching the cause of the failed DB save
             *************************************************/
            long size = ExternalDataUtils.remainingLocalStorage();
            if (size < AppConstants.CONST_LOW_STORAGE_THRESHOLD) {
                String msg = getString(ResourceUtils.getResourceId(getActivity(),
                        "zclicker_ids_err_msg_no_disk_space", ResourceType.STRING));
                AlertUtils.showErrorDialog(getActivity(), this, this, msg);
            } else {
                String msg = getString(ResourceUtils.getResourceId(getActivity(),
                        "zclicker_ids_err_msg_cannot_write_db", ResourceType.STRING));
                AlertUtils.showErrorDialog(getActivity(), this, this, msg);
            }
        }
    }

    /**
     * Save auto captured Page to DB.
     */
    private void saveResponseToDB() {
        // Related records are saved first and their new ids set on the objects, so the page saved
        // last carries them. A null or -1 id counts as a failure and leaves the old id alone, and
        // the campaign is saved only after its client saved.
        page.setGpsSettingFlag(gpsSettingFlag);
        page.setLocation(sentLocation);
        DebugTrace.begin(getActivity(), DebugKey.PARSE_AND_SAVE_RESPONSE, "Parse and Save Response");

        if (page.getCampaign() != null) {
            Integer clientSaveID =
                    ClientHelper.saveClient(getActivity(), page.getCampaign().getClient());

            if (clientSaveID != null && clientSaveID != -1) {
                page.getCampaign().getClient().setId(clientSaveID);
                Integer campaignSaveID =
                        CampaignHelper.saveCampaign(getActivity(), page.getCampaign());
                if (campaignSaveID != null && campaignSaveID != -1) {
                    page.getCampaign().setId(campaignSaveID);
                }
            }
        }

        if (page.getRvsInfo() != null) {
            Integer rvsInfoSaveID =
                    RVSInfoHelper.saveRVSInfo(getActivity(), page.getRvsInfo());

            if (rvsInfoSaveID != null && rvsInfoSaveID != -1) {
                page.getRvsInfo().setId(rvsInfoSaveID);
            }
        }

        this.isSaveToDBSuccessful = PageHelper.savePage(getActivity(), page);

        // isSaved is whatever PageHelper.savePage returned; checkSaveToDBResult reads the same
        // value from the field.
        processRVSResponseResult(isSaveToDBSuccessful);
    }

    /**
     * Send the picture to the server for processing.
     */
    public void sendImageToServer() {
        // With no bytes pending, this only returns to STARTED. With bytes still armed and
        // PROCESSING, a new connection task sends them. Otherwise the capture was cancelled
        // meanwhile and the bytes are dropped.
        DebugTrace.begin(getActivity(), DebugKey.RVS_SERVER_REQUEST, "RVS Server Request");

        if (imageToSend == null) {
            status = CaptureStatus.STARTED;
        } else if (captureFrame && status == CaptureStatus.PROCESSING) {
            connectionTask = new RVSConnectionTask(this, getActivity());
            connectionTask.execute(imageToSend);
        }
        imageToSend = null;
    }

    /**
     * Convert NV21 preview data to a JPEG image, rotating it if needed.
     */
    protected byte[] convertYUVFormatToJPG(byte[] yuvData, int width, int height, int quality, int rotation) {
        // Returns null for missing data or a non-positive size; otherwise the whole NV21 frame
        // becomes JPEG at the given quality, and a non-zero rotation hands the JPEG bytes to
        // ImageUtils.rotateYUVImage.
        if (yuvData == null || width <= 0 || height <= 0) {
            return null;
        }
        YuvImage yuvImage = new YuvImage(yuvData, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] jpegData;
        try {
            yuvImage.compressToJpeg(new Rect(0, 0, width, height), quality, output);
            jpegData = output.toByteArray();
            if (rotation != 0) {
                jpegData = ImageUtils.rotateYUVImage(jpegData, width, height, rotation);
            }
        } finally {
            try {
                output.close();
            } catch (IOException e) {
                e.getLocalizedMessage();
            }
        }
        return jpegData;
    }

    /**
     * Notify the user that the camera could not be started.
     */
    @Override
    public void cannotStartCameraError(String err) {
        // The user sees a fixed localized message as a toast, not the helper's error text.
        String.format("(%s) %s", CameraCaptureFragment.class.getSimpleName(), err);
        String msg = getString(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_err_msg_camera_initialization_failed", ResourceType.STRING));

        AlertUtils.displayToast(getActivity(), msg);
    }

    @Override
    public boolean hasNetworkConnection() {
        // Besides the network check, this ends the server request trace.
        DebugTrace.end(getActivity(), DebugKey.RVS_SERVER_REQUEST);

        return NetworkUtil.isNetworkAvailable(getActivity());
    }

    @Override
    public String getAppVersion() {
        String version = AppUtils.getAppVersion(getActivity());

        // An empty version string is reported as "Unknown".
        return version.isEmpty() ? "Unknown" : version;
    }

    @Override
    public UUID getDeviceUUID() {
        return BookmarkClicker.getDeviceUUID();
    }

    @SuppressWarnings("EmptyCatchBlock")
    @Override
    public String getAppName() {
        String appName = "";

        try {
            // UTF-8 must be supported on every Java platform, so the empty fallback is used only
            // if encoding throws.
            appName = URLEncoder.encode(
                    ResourceUtils.getShortAppName(getActivity().getApplicationContext()),
                    "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.getLocalizedMessage();
        }

        return appName;

    }

    /**
     * Initialize settings for auto-retry from configuration file.
     * Set to default values if the settings could not be read from the
     * configuration file.
     */
    private void initializeCustomizableSettings() {

        // Both limits come from the raw settings resource, with a default and a min/max pair
        // passed for each. The count is cast to int, so for example 2.9 becomes 2.
        String customizableSrcStr = (String) ResourceUtils.readRawResource(
                getActivity(), "zclicker_settings");

        maxDurationSetting = CustomizableSettingsUtils.getCustomizableFloat(
                customizableSrcStr, "AutoCaptureRetryDurationLimit", AppConstants.DEFAULT_AUTOCAPTURE_MAX_DURATION, AppConstants.MIN_AUTOCAPTURE_MAX_DURATION, AppConstants.MAX_AUTOCAPTURE_MAX_DURATION);

        maxRetrySetting = (int) CustomizableSettingsUtils.getCustomizableFloat(
                customizableSrcStr, "AutoCaptureRetryMaxCount", AppConstants.DEFAULT_AUTOCAPTURE_MAX_COUNT, AppConstants.MIN_AUTOCAPTURE_MAX_COUNT, AppConstants.MAX_AUTOCAPTURE_MAX_COUNT);

    }// initializeCustomizableSettings

    /**
     * Called when a touch event is dispatched to a view. This allows listeners
     * to get a chance to respond before the target view.
     *
     * @param event The motion event.
     * @return True if the event was consumed by the pinch or tap detector,
     * false otherwise.
     */
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event (|= does not short-circuit), and the result is true if
        // either one consumed it.
        if (event == null) {
            return false;
        }

        boolean result = false;
        if (pinchDetector != null) {
            result = pinchDetector.onTouchEvent(event);
        }
        if (tapDetector != null) {
            result |= tapDetector.onTouchEvent(event);
        }

        // ACTION_MASK strips the pointer index, so a pinch is finished only on the final ACTION_UP
        // after onScaleEnd, when the last finger lifts.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        if ((action == MotionEvent.ACTION_UP) && isZooming &&
                isScaleEnd) {
            isScaleEnd = false;
            handleAfterZoom();
        }
        return result;
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////
    // ScaleGestureDetector.OnScaleGestureListener interface
    // /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Multiplies the running factor by this step's scale and writes it back as seek bar
        // progress, which zooms through onProgressChanged.
        if (isZoomSupported) {
            zoomFactor *= detector.getScaleFactor();
            seekBar.setProgress((int) ((zoomFactor - 1) * seekBar.getMax()));

        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (isZoomSupported) {
            // Each pinch starts from the bar's current position, so pinches build on earlier zoom.
            zoomFactor = ((float) seekBar.getProgress() / seekBar.getMax()) + 1;
            isScaleEnd = false;
            handleBeforeZoom();
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (isZoomSupported) {
            isScaleEnd = true;
        }
    }

    @Override
    public void handleBeforeZoom() {
        isZooming = true;
    }

    @Override
    public void handleAfterZoom() {
        // Returns to waiting-capture mode only if idle, and clears pressed so that the lift ending
        // a zoom does not count as a tap.
        isZooming = false;
        if (status == CaptureStatus.STARTED) {
            cameraHelper.rvsWaitingCapture();
        }
        pressed = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Resource ids are looked up by name at runtime, so the layout must use exactly these
        // names.
        DebugTrace.begin(getActivity(), DebugKey.OPEN_CAMERA, "Open Camera");

        View rootView = inflater.inflate(ResourceUtils.getResourceId(getActivity(),
                "zclicker_fragment_cameracapture",
                ResourceType.LAYOUT), container, false);
        surfaceView =
                (SurfaceView) rootView
                        .findViewById(ResourceUtils.getResourceId(getActivity(),
                                "zclicker_surfaceView", ResourceType.VIEW));
        tapGuide = (ImageView) rootView.findViewById(ResourceUtils
                .getResourceId(getActivity(),
                        "zclicker_tapGuideImageView", ResourceType.VIEW));
        tapGuideText = (TextView) rootView.findViewById(ResourceUtils
                .getResourceId(getActivity(),
                        "zclicker_tapGuideText", ResourceType.VIEW));
        arGuideText = (TextView) rootView.findViewById(ResourceUtils
                .getResourceId(getActivity(),
                        "zclicker_arPolicyGuidelineText", ResourceType.VIEW));
        seekBar = (SeekBar) rootView.findViewById(ResourceUtils
                .getResourceId(getActivity(),
                        "zclicker_locationSeekBar", ResourceType.VIEW));
        seekBar.setOnSeekBarChangeListener(this);
        controlBar = (ViewGroup) rootView
                .findViewById(ResourceUtils.getResourceId(getActivity(),
                        "zclicker_controlFrame", ResourceType.VIEW));
        // Touches on the control bar are consumed by onTouch so that they do not reach the views
        // behind it.
        controlBar.setOnTouchListener(this);

        // This fragment is registered for frames, camera errors, focus events and zoom setup, so
        // all of the callbacks in this class depend on this helper.
        cameraHelper = new CameraHelper(getActivity(), surfaceView, CameraHelper.ScaleType.FILL,
                100);
        cameraHelper.setImageAvailableCallback(this);
        cameraHelper.setCameraManagerErrorListener(this);
        cameraHelper.setCameraManagerOnFocusListener(this);
        cameraHelper.setSetupDelegate(this);

        processingIndicator =
                (ImageView) rootView.findViewById(ResourceUtils.getResourceId(
                        getActivity(), "zclicker_processingIndicator",
                        ResourceType.VIEW));
        processingIndicatorText =
                (TextView) rootView.findViewById(ResourceUtils.getResourceId(
                        getActivity(), "zclicker_processingIndicatorText",
                        ResourceType.VIEW));

        pinchDetector = new ScaleGestureDetector(getActivity(), this);
        tapDetector = new GestureDetector(getActivity(), this);

        // The parent activity must be a MainTabsActivity; it decides whether the collections
        // button is shown.
        if (((MainTabsActivity) getActivity().getParent()).shouldShowMoreMenu()) {
            collectionsButton = (ImageButton) rootView.findViewById(ResourceUtils.getResourceId(
                    getActivity(), "zclicker_cameracapture_collection_button",
                    ResourceType.VIEW));
            if (collectionsButton != null) {
                collectionsButton.setVisibility(View.VISIBLE);
                collectionsButton.setOnClickListener(this);
            }
        }

        DebugTrace.end(getActivity(), DebugKey.OPEN_CAMERA);

        return rootView;
    }

    /**
     * Handle the location refresh and GPS wait timeout messages.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // An auto-refresh restarts location retrieval, which schedules the next refresh when
        // authorized, so refreshes repeat. A GPS wait timeout sends the held frame with whatever
        // location is known.
        if (msg.what == MESSAGE_AUTO_REFRESH) {
            initializeLocationRetrieval();
            return true;
        }
        if (msg.what == MESSAGE_GPS_RETRIEVAL_WAIT) {
            DebugTrace.end(getActivity(), DebugKey.GPS_WAIT);
            sendImageToServer();
            return true;
        }
        return false;
    }

    @Override
    public boolean storeMessage(Message msg) {
        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkCameraPermission() { // called onCreate
        // The permission is checked against the parent activity; a denial only shows an
        // informational dialog.
        final Activity activity = getActivity().getParent();
        final String permissionName = Manifest.permission.CAMERA;
        boolean isCameraPermissionGranted = PermissionUtils.isMarshmallowPermissionGranted(activity, permissionName);

        if (!isCameraPermissionGranted) {
            showDeniedCameraPermissionErrorDialog();
        }
    }

    private void showDeniedCameraPermissionErrorDialog() {

        final String appName = ResourceUtils.getShortAppName(getActivity());
        final Activity activity = getActivity().getParent();
        // The message is formatted with the short app name; the dialog has no listeners.
        String errorMessage = String.format(getString(ResourceUtils.getResourceId(activity,
                "zclicker_ids_err_msg_camera_permission_not_granted_android",
                ResourceType.STRING)), appName);

        AlertDialog errorDialog = AlertUtils.createErrorDialog(getActivity(),
                null, null, errorMessage);

        if (errorDialog != null) {
            errorDialog.show();
        }
    }

    @Override
    public void processMessage(Message msg) {
        FragmentActivity activity = getActivity();
        File downloadFile;
        // Once a file has been downloaded, fire an intent to display it in the native calendar or contacts app
        LinkIntentFactory factory;
        // Each message carries the downloaded file path; on Lollipop and above the intent starts
        // for result with request code 1, otherwise it starts plainly and ends the link trace. If
        // no app can handle it, an error dialog appears.
        switch (msg.what) {
            case MSG_END_CALENDAR_DOWNLOAD:
                downloadFile = new File(msg.getData().getString(KEY_DOWNLOAD_FILE_PATH));
                factory = new LinkIntentFactory(activity);

                if (activity != null) {
                    try {
                        Intent calendarIntent = factory.createCalendarIntent(downloadFile);

                        if (AppUtils.isDeviceRunningLollipopAndAbove()) {
                            startActivityForResult(calendarIntent, 1);
                        } else {
                            startActivity(calendarIntent);
                            DebugTrace.end(activity, DebugKey.TAPPED_LINK);
                        }
                    } catch (ActivityNotFoundException e) {
                        e.getMessage();
                        int messageId = ResourceUtils.getResourceId(activity, "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING);
                        AlertUtils.showErrorDialog(activity, errorDialogClass, errorDialogClass, getString(messageId));
                    }
                }
                break;
            case MSG_END_CONTACT_DOWNLOAD:
                downloadFile = new File(msg.getData().getString(KEY_DOWNLOAD_FILE_PATH));
                factory = new LinkIntentFactory(activity);

                if (activity != null) {
                    try {
                        Intent contactIntent = factory.createContactIntent(downloadFile);

                        if (AppUtils.isDeviceRunningLollipopAndAbove()) {
                            startActivityForResult(contactIntent, 1);
                        } else {
                            startActivity(contactIntent);
                            DebugTrace.end(activity, DebugKey.TAPPED_LINK);
                        }
                    } catch (ActivityNotFoundException e) {
                        e.getMessage();

                        int messageId = ResourceUtils.getResourceId(activity, "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING);
                        AlertUtils.showErrorDialog(activity, errorDialogClass, errorDialogClass, getString(messageId));
                    }
                }
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        new StringBuilder("req/result").append(requestCode).append(" ").append(resultCode);
    }

    /***********************************************************
     * Save current state
     ***********************************************************/
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These are the two keys onCreate reads back.
        super.onSaveInstanceState(outState);

        outState.putBoolean(KEY_ERROR_DISPLAYED, errorWasDisplayed);
        outState.putBoolean("GPSEnabled", shouldRetrieveLocation);
    }

    @Override
    public void onResume() {
        // Returns to an idle capture: flags cleared, status STARTED, screen reset and zoom at 0,
        // so a capture interrupted by a pause is not resumed.
        super.onResume();
        captureFrame = false;
        isFocusing = false;
        isPaused = false;

        getActivity().setTitle(getActivity().getString(ResourceUtils
                .getResourceId(getActivity(),
                        "zclicker_ids_lbl_title_camera", ResourceType.STRING)));

        status = CaptureStatus.STARTED;

        surfaceView.setVisibility(View.VISIBLE);

        resetCaptureScreen();
        seekBar.setProgress(0);

        cameraHelper.setZoom(0);

        // Location retrieval restarts on each resume, since onPause stopped it.
        if (shouldRetrieveLocation) {
            initializeLocationRetrieval();
        }

        isQREnabled = isQRDetectionEnabled();
        /****************************************************************
         QR detection may have been enabled from the setting menu after
         the fragment was created, so create the detector here if needed.
         ****************************************************************/
        if (qrDetector == null && isQREnabled) {
            qrDetector = new BarcodeDetector.Builder(getActivity())
                    .setBarcodeFormats(Barcode.QR_CODE)
                    .build();
        }

        // Shows a download error that arrived while paused, only once.
        if (isError && !isErrorDisplayed) {
            AlertUtils.showErrorDialog(getActivity(), errorDialogClass, errorDialogClass, errorMessage);
            isErrorDisplayed = true;
        }

        // Reattaches download tasks detached in onPause and resumes the download handler so held
        // messages are delivered.
        if (downloadContactTask != null) {
            downloadContactTask.attach(getActivity(), this);
        }

        if (downloadCalendarTask != null) {
            downloadCalendarTask.attach(getActivity(), this);
        }

        if (downloadHandler != null) {
            downloadHandler.resume();
        }
    }

    /**
     * Consume touches on the control bar.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consumes every touch on the control bar and nothing else.
        if (v.getId() == ResourceUtils.getResourceId(getActivity(),
                "zclicker_controlFrame",
                ResourceType.VIEW)) {
            return true;
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        surfaceView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStop() {

        DebugTrace.begin(getActivity(), DebugKey.CAMERA_BACKGROUND,
                "Camera Tab Will Go To Background");

        // Hidden while stopped; onStart shows it again.
        surfaceView.setVisibility(View.GONE);

        super.onStop();

        DebugTrace.end(getActivity(), DebugKey.CAMERA_BACKGROUND);
    }

    /**
     * Acts only when not zooming and the finger did not drift (pressed still true). An idle tap
     * starts focus; a tap while focusing outside a retry resumes waiting capture; a tap while
     * processing, failed mid-retry or focusing mid-retry cancels. Example: maxRetrySetting 3,
     * retry 1, duration under the limit gives inRetrying true.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        /***********
        retry != 0 && retry < maxRetrySetting && duration < maxDurationSetting
                    Is retrying process
                    to resume retrying process
        status == PROCESSING
                    current processing, to cancel retrying process
        retry == maxRetrySetting, interrupt retrying
        duration == maxDurationSetting, interrupt retrying
         ************/
        boolean inRetrying = retry != 0 && retry < maxRetrySetting && duration < maxDurationSetting;
        if (!isZooming && pressed) {
            if (status == CaptureStatus.STARTED && !isFocusing) {
                cancelled = false;
                startAutofocus();
            } else if (status == CaptureStatus.STARTED && isFocusing && !inRetrying) {
                /*****************************************************************
                 User tapping before entering focus -> user tapping resume capture
                 ******************************************************************/
                cancelled = false;
                cameraHelper.rvsWaitingCapture();
            } else if (status == CaptureStatus.PROCESSING ||
                    (status == CaptureStatus.FAILED && inRetrying) ||
                    (status == CaptureStatus.STARTED && inRetrying && isFocusing)) { //interrupt
                isQROngoing = false;
                cancelled = true;
                cancelProcessing();
            }
        }
        // The tap is always consumed and pressed cleared, so one press is never handled twice.
        pressed = false;
        return true;
    }

  /*--------------------------------------------------------------------------------------------------------------------------------------------------------*
    GestureDetector.OnGestureListener implementations
   *--------------------------------------------------------------------------------------------------------------------------------------------------------*/

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Not implemented
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // distanceX and distanceY are the scroll since the previous onScroll call, so each step is
        // tested alone: a step of (20, 25) gives 400 + 625 = 1025 > 900 and cancels the press.
        final int ACCEPTANCE_RADIUS = 30;

        if ((int) (Math.pow(distanceX, 2) + Math.pow(distanceY, 2)) > ACCEPTANCE_RADIUS * ACCEPTANCE_RADIUS) {
            pressed = false;
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true reports the down event as consumed through onTouchEvent.
        pressed = true;
        return true;
    }

    /*------------------------------------- end of GestureDetector.OnGestureListener implementations -------------------------------------*/

    /**
     * Perform the auto-focus.
     */
    private void startAutofocus() {
        // Resetting savedStatus keeps dismissQRDialog from replaying an outcome from an older
        // capture.
        this.savedStatus = CaptureStatus.STARTED;
        isFocusing = cameraHelper.rvsStartFocusMode();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        handleBeforeZoom();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Fires for every progress change, including pinch updates, zoomIn/zoomOut and resets to
        // 0, so all zoom paths reach the camera here.
        cameraHelper.setZoom(progress);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        handleAfterZoom();
    }

    public boolean isZoomSupported() {
        return isZoomSupported;
    }

    /**
     * Called through SeekBarSetupDelegate with the camera's maximum zoom level; it enables pinch
     * zoom and shows the control bar.
     */
    @Override
    public void setupSeekBar(int maxZoomLevel) {
        isZoomSupported = true;
        seekBar.setProgress(0);
        seekBar.setMax(maxZoomLevel);
        controlBar.setVisibility(View.VISIBLE);
    }

    public void zoomIn() {
        int progress = seekBar.getProgress();
        // SeekBar clamps progress to 0..max, so steps past either end have no effect.
        seekBar.setProgress(progress + 1);
    }

    public void zoomOut() {
        int progress;
        progress = seekBar.getProgress();
        seekBar.setProgress(progress - 1);
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;

        // The surface view stays visible after a successful response; otherwise it is hidden. In
        // both cases the preview stops and the camera is released.
        if (cameraHelper != null) {

            /*
             Keep the surface view visible once a successful response has
             been received.
             */
            if (status != CaptureStatus.SUCCESSFUL) {
                surfaceView.setVisibility(View.GONE);
            }

            /*
            Close camera resources
            */
            cameraHelper.stopCameraPreview();
            cameraHelper.releaseCamera();
        }

        /*
         This sets the capture process to a stable point for resuming purposes.
         */
        initializeCaptureSettings();

        /*
        Make sure to detach from Async tasks to prevent memory leaks
         */
        if (connectionTask != null) {
            // Tasks are detached, not cancelled, so they can be reattached in onResume.
            connectionTask.detach();
        }

        if (downloadContactTask != null) {
            downloadContactTask.detach();
        }

        if (downloadCalendarTask != null) {
            downloadCalendarTask.detach();
        }

        // Stops all location work, drops any frame waiting for GPS and hides the indicator.
        if (shouldRetrieveLocation) {
            dismissGPSPermissionDialog();
            dismissLocationServicesErrorDialog();
            cancelAutomaticRefresh();
            locationRetriever.stopLocationRetrieval();
            cancelSendToServerAfterWait();
            resetLocationIndicator();
        }

        if (downloadHandler != null) {
            downloadHandler.pause();
        }
    }

    /**
     * Initialize Location retrieval. Depending on the location authorization
     * status this starts retrieving the location, asks for the location
     * permission or shows the location services error dialog.
     */
    public void initializeLocationRetrieval() {
        // Cancel an existing activity (if any)
        cancelAutomaticRefresh();

        // Reset the location and indicator
        currentLocation = null;
        // The old reading is cleared and the indicator hidden before the authorization status
        // picks one of three paths.
        updateLocationIndicator();

        LocationRetriever.AuthorizationStatus status =
                LocationRetriever.isAuthorized(getActivity());

        switch (status) {
            case STATUS_AUTHORIZED: {
                // Authorized: schedules the next refresh and starts retrieving.
                scheduleAutomaticRefresh();
                startLocationRetrieval();
                break;
            }
            // On Marshmallow and above, the system permission request is made only when the
            // onboarding manager allows it, and that is then recorded. Below Marshmallow the
            // in-app GPS dialog is shown.
            case STATUS_INDETERMINATE: {
                /*
                The user has not responded to a permission request on this application.
                 */
                if (isDeviceRunningMarshmallowAndAbove) {
                    boolean wasRequestMade =
                            OnboardingManager.sharedInstance()
                                    .shouldShowLocationServicesPermissionDialog(
                                            getActivity());

                    if (wasRequestMade) {
                        /*
                        Update the preference so the app knows that a permission request was made
                        on this application.
                         */
                        OnboardingManager.sharedInstance().setLocationServicesPermissionPreference(
                                getActivity(), true);

                        AlertUtils.askPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                                AppConstants.LOCATION_RETRIEVAL_PERMISSION_REQUEST_CODE,
                                null, getActivity().getParent());
                    }
                } else {
                    //Display the UI for GPS
                    showGpsPermissionDialog();
                }
                break;
            }
            // With every provider off and the error not shown before, the settings prompt appears
            // on Marshmallow and above only if the permission is granted, and below Marshmallow
            // only if the GPS setting was never stored (null).
            case STATUS_UNAUTHORIZED: {
                /*
                At this point the app cannot get a fine location
                 */
                if (!LocationRetriever.isAnyProviderEnabled(getActivity()) &&
                        OnboardingManager.sharedInstance()
                                .shouldShowLocationServicesErrorDialog(
                                        getActivity())) {
                    /*
                    Only show the prompt when the following conditions are true.

                    1. Location error preference has not been set to true before
                    2. Location is off on the device
                     */

                    if (isDeviceRunningMarshmallowAndAbove) {

                        /*
                         The app has the location permission but location
                         is disabled on the device.
                         */
                        if (LocationRetriever.isPermissionGranted(getActivity())) {
                            // Location disabled
                            showLocationServicesErrorDialog();
                        }
                    } else {
                        Boolean gpsEnabled = LocationRetriever.isGpsSet(getActivity());

                        /*
                        For non-Marshmallow devices we cannot access any app's
                        permission statuses. So the prompt is only shown if
                        the GPS setting has not been set.
                         */
                        if (gpsEnabled == null) {
                            // Location disabled
                            showLocationServicesErrorDialog();
                        }
                    }
                } else if (LocationRetriever.isAnyProviderEnabled(getActivity())) {
                    // With a provider on but access not authorized, the permission is requested
                    // once, on Marshmallow and above only; below it the preference is still set.
                    boolean wasPromptDisplayed =
                            OnboardingManager.sharedInstance()
                                    .shouldShowLocationServicesPermissionDialog(
                                            getActivity());
                    if (wasPromptDisplayed) {
                        OnboardingManager.sharedInstance()
                                .setLocationServicesPermissionPreference(getActivity(), true);

                        if (isDeviceRunningMarshmallowAndAbove) {
                            AlertUtils.askPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                                    AppConstants.LOCATION_RETRIEVAL_PERMISSION_REQUEST_CODE,
                                    null, getActivity().getParent());
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Show the error dialog that occurs when GPS is disabled in the settings
     */
    private void showLocationServicesErrorDialog() {
        // Any earlier instance is closed first so only one is shown. The negative button is
        // labelled Settings, and onClick opens location settings for it.
        dismissLocationServicesErrorDialog();

        String str = getActivity().getString(ResourceUtils.getResourceId(getActivity(),
                "zclicker_ids_err_msg_location_services_disabled_android_clicker_unset_or_authorized",
                ResourceType.STRING));

        int buttonPositive = ResourceUtils.getResourceId(getActivity(),
                "zclicker_ids_lbl_ok", ResourceType.STRING);

        int buttonNegative = ResourceUtils.getResourceId(getActivity(),
                "zclicker_ids_lbl_settings", ResourceType.STRING);

        mLocationServicesErrorDialog = AlertUtils.createErrorDialog(getActivity(),
                this, null, str, buttonPositive, buttonNegative);

        if (mLocationServicesErrorDialog != null) {
            mLocationServicesErrorDialog.show();
        }
    }

    /**
     * Dismiss the dialog displayed when GPS is unavailable.
     */
    public void dismissLocationServicesErrorDialog() {
        if (mLocationServicesErrorDialog != null &&
                mLocationServicesErrorDialog.isShowing()) {
            mLocationServicesErrorDialog.dismiss();
            mLocationServicesErrorDialog = null;
        }
    }

    /**
     * Display the alert dialog that prompts the user to enable GPS on their
     * device.
     */
    private void showGpsPermissionDialog() {
        dismissGPSPermissionDialog();
        String appName = ResourceUtils.getShortAppName(getActivity());
        String errorMessage = String.format(getActivity().getString(ResourceUtils
                .getResourceId(getActivity(), "zclicker_ids_conf_gps_permission", ResourceType.STRING)), appName);
        // The dialog cannot be cancelled, so the user must choose; onClick stores the choice and
        // starts retrieval on OK.
        mGPSPermissionDialog = AlertUtils.createAlertDialog(getActivity(), this, null, null,
                errorMessage, ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_ok",
                        ResourceType.STRING), ResourceUtils.getResourceId(getActivity(),
                        "zclicker_ids_lbl_dont_allow", ResourceType.STRING));
        mGPSPermissionDialog.setCancelable(false);

        mGPSPermissionDialog.show();
    }

    /**
     * Dismiss the dialog displayed when asking for GPS permission.
     */
    private void dismissGPSPermissionDialog() {
        if (mGPSPermissionDialog != null && mGPSPermissionDialog.isShowing()) {
            mGPSPermissionDialog.dismiss();
            mGPSPermissionDialog = null;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Dialogs are told apart by reference, so the fields must still hold the dialogs when this
        // runs.
        boolean isGPSDialog = dialog.equals(mGPSPermissionDialog);

        if (isGPSDialog) {
            dismissGPSPermissionDialog();
            final SharedPreferences sharedPreferences =
                    SharedPreferencesUtils.getSharedPref(getActivity());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Stores the answer under pref_key_gps: true for OK, false for Don't Allow.
            editor.putBoolean("pref_key_gps",
                    (which == DialogInterface.BUTTON_POSITIVE));
            editor.apply();

            if ((which == DialogInterface.BUTTON_POSITIVE)) {
                scheduleAutomaticRefresh();
                startLocationRetrieval();
            }
        } else if (dialog.equals(mLocationServicesErrorDialog)) {
            // Records that the error was shown, so the onboarding check does not show it again;
            // the negative Settings button opens the system location settings.
            OnboardingManager.sharedInstance().setLocationServicesPermissionErrorPreference(
                    getActivity(), true);

            dismissLocationServicesErrorDialog();

            if (which == DialogInterface.BUTTON_NEGATIVE) {
                Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                getActivity().startActivity(intent);
            }

        } else {
            // Any other dialog using this fragment as listener, such as capture error dialogs,
            // returns to STARTED and the idle screen.
            status = CaptureStatus.STARTED;
            resetCaptureScreen();
            dialog.dismiss();

        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling any dialog that uses this fragment as listener returns to an idle capture.
        status = CaptureStatus.STARTED;

        //Go back to normal
        resetCaptureScreen();

        dialog.dismiss();
    }

    @Override
    public void locationRetrieved(Location location) {
        this.currentLocation = location;
        updateLocationIndicator();
    }

    /**
     * Set the visibility of the location indicator according to whether or not the
     * current location has not been retrieved yet.
     */
    public void updateLocationIndicator() {
        // The indicator lives in the parent activity's window; it is visible only while a reading
        // exists, and a missing view is ignored.
        Activity activity = getActivity().getParent();
        ImageView locationIndicator = (ImageView) activity.getWindow().findViewById(ResourceUtils
                .getResourceId(getActivity(), "zclicker_locationIndicator", ResourceType.VIEW));
        if (locationIndicator != null) {
            if (currentLocation != null) {
                locationIndicator.setVisibility(View.VISIBLE);
            } else {
                locationIndicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Reset the location indicator visibility status.
     */

    public void resetLocationIndicator() {
        Activity activity = getActivity().getParent();
        ImageView locationIndicator = (ImageView) activity.getWindow().findViewById(ResourceUtils
                .getResourceId(getActivity(), "zclicker_locationIndicator", ResourceType.VIEW));
        if (locationIndicator != null) {
            locationIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Start requesting for location information.
     *
     * @See LocationRetrieverListener#retrieverStopped
     */
    public void startLocationRetrieval() {
        // The reading is cleared after the start call, so the indicator stays hidden until
        // locationRetrieved delivers a new one.
        locationRetriever.startLocationRetrieval(this);
        this.currentLocation = null;
        updateLocationIndicator();
    }

    /**
     * Schedule the next automatic location refresh.
     */
    public void scheduleAutomaticRefresh() {
        // The delay comes from the retriever; handleMessage then restarts retrieval, which
        // schedules the next refresh.
        locationEventHandler.sendEmptyMessageDelayed(MESSAGE_AUTO_REFRESH,
                locationRetriever.getAutoUpdateDuration());
    }

    /**
     * Schedule sending the captured image once the wait for GPS readings expires.
     */
    public void scheduleSendToServerAfterWait() {
        DebugTrace.begin(getActivity(), DebugKey.GPS_WAIT, "GPS Wait");
        // Upper bound on the GPS wait: the frame goes at retrieverStopped or at this timeout,
        // whichever comes first, and each one cancels or clears what the other needs.
        locationEventHandler.sendEmptyMessageDelayed(MESSAGE_GPS_RETRIEVAL_WAIT,
                locationRetriever.getWaitDuration());

    }

    /**
     * Open the collections screen when the collections button is tapped.
     */
    @Override
    public void onClick(View view) {

        if (view == collectionsButton) {

            // Open dialogs are closed before leaving for the collections screen.
            dismissAllDialogs();

            MainTabsActivity mainTabsActivity =
                    ((MainTabsActivity) getActivity().getParent());

            mainTabsActivity.transitionToCollectionsScreen(true);
        }
    }

    /**
     * Reset the capture status when the error dialog is closed.
     */
    @Override
    public void onCloseDialog() {
        // Closing the process error dialog lets capture start again.
        status = CaptureStatus.STARTED;
    }

    /**
     * Create an error report and let the user send it by mail.
     */
    @Override
    public void onSendReport() {
        // Any exception while building or mailing the report shows a failure dialog; in both cases
        // capture returns to STARTED.
        RVSErrorReporter reporter = RVSErrorReporter.getInstance(getActivity());
        try {
            reporter.createReportFromError();
            Intent intent = reporter.createMailIntentForReport();
            getActivity().startActivity(Intent.createChooser(intent, null));
        } catch (Exception e) {
            String msg = getActivity().getString(ResourceUtils.getResourceId(getActivity(),
                    "zclicker_ids_err_msg_rvs_error_report_failed_android", ResourceType.STRING));
            AlertDialog dialog = AlertUtils.createErrorDialog(getActivity(), this, null, msg);
            if (dialog != null) {
                dialog.show();
            }
        }
        status = CaptureStatus.STARTED;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Downloads are cancelled here and their references dropped, unlike onPause, which only
        // detaches them.
        if (downloadContactTask != null) {
            downloadContactTask.cancel(true);
            downloadContactTask = null;
        }

        if (downloadCalendarTask != null) {
            downloadCalendarTask.cancel(true);
            downloadCalendarTask = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the camera, drops queued download messages, releases the QR detector and
        // removes downloaded files.
        if (cameraHelper != null) {
            cameraHelper.releaseCamera();
        }

        if (downloadHandler != null) {
            downloadHandler.removeCallbacksAndMessages(null);
        }

        if (qrDetector != null) {
            qrDetector.release();
            qrDetector = null;
        }

        ExternalDataUtils.cleanDownloadedFiles(getActivity());
    }

    private void checkQRImage(Bitmap capturedBitmap) {

        // Returns quietly with no bitmap, no detector or a detector that is not operational.
        if (capturedBitmap == null || qrDetector == null ||
                qrDetector.isOperational() == false) {
            return;
        }

        Frame frame = new Frame.Builder().setBitmap(capturedBitmap).build();
        SparseArray<Barcode> barcodeSparseArray = qrDetector.detect(frame);
        if (barcodeSparseArray == null || barcodeSparseArray.size() == 0) {
            return;
        } else {
            // Handles the first barcode of URL, contact or calendar type and returns; barcodes of
            // other types are skipped.
            for (int i = 0; i < barcodeSparseArray.size(); i++) {

                Barcode barcode = barcodeSparseArray.valueAt(i);
                String.format("Barcode detected value: %s,format: %d", barcode.rawValue, barcode.valueFormat);
                String content = null;
                if (barcode.valueFormat == Barcode.URL) {
                    content = barcode.displayValue.trim();
                    ((BaseActivity) getActivity()).setSwitchScreenDisabled(true);
                    isQROngoing = false;
                    isQRSuccessDisplayed = true;
                    String qrConfirmationMessage = String.format(getString(
                            ResourceUtils.getResourceId(getActivity(), "zclicker_ids_conf_qr_code_success",
                                    ResourceType.STRING)), content);
                    // A URL is sorted into calendar link, contact link or plain link, which
                    // decides later whether it is downloaded or opened.
                    QRType type = QRType.QR_URL;
                    if (URLUtils.isURLForCalendar(content)) {
                        type = QRType.QR_CALENDAR_URL;
                    } else if (URLUtils.isURLForContact(content)) {
                        type = QRType.QR_CONTACT_URL;
                    }
                    showQRConfirmationDialog(qrConfirmationMessage, new QRConfirmationDialogListener(type, barcode));

                    return;
                } else if (barcode.valueFormat == Barcode.CONTACT_INFO) {
                    // Only vCard text starting with BEGIN:VCARD gets a dialog, but any contact
                    // barcode ends the scan.
                    if (barcode.rawValue.startsWith("BEGIN:VCARD")) {
                        String qrConfirmationMessage = String.format(getString(
                                ResourceUtils.getResourceId(getActivity(), "zclicker_ids_conf_qr_code_success_contact",
                                        ResourceType.STRING)), barcode.rawValue);
                        showQRConfirmationDialog(qrConfirmationMessage, new QRConfirmationDialogListener(QRType.QR_CONTACT_DETAILS, barcode));
                    }

                    return;
                } else if (barcode.valueFormat == Barcode.CALENDAR_EVENT) {
                    String qrConfirmationMessage = String.format(getString(
                            ResourceUtils.getResourceId(getActivity(), "zclicker_ids_conf_qr_code_success_calendar",
                                    ResourceType.STRING)), barcode.rawValue);
                    showQRConfirmationDialog(qrConfirmationMessage, new QRConfirmationDialogListener(QRType.QR_CALENDAR_DETAILS, barcode));
                    return;
                }
            }
        }
    }

    private void dismissQRDialog() {
        ((BaseActivity) getActivity()).setSwitchScreenDisabled(false);
        isQRSuccessDisplayed = false;

        // Replays the held outcome: SUCCESSFUL saves the page, which leads on to the page display,
        // and FAILED shows the held error; any other value does nothing.
        if (savedStatus == CaptureStatus.SUCCESSFUL) {
            //Display response from RVS that was saved
            status = savedStatus;
            saveResponseToDB();

        } else if (savedStatus == CaptureStatus.FAILED) {
            //Display error that was saved
            displayError(rvsException);
        }
    }

    private boolean openURLInExternalApp(String url) {
        // Returns false and shows an error if no app handles the link.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            e.getLocalizedMessage();
            int messageId = ResourceUtils.getResourceId(getActivity(), "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING);
            AlertUtils.showErrorDialog(getActivity(), null, null, getString(messageId));
            return false;
        }
    }

    private void showQRConfirmationDialog(String qrConfirmationMessage, QRConfirmationDialogListener listener) {
        ((BaseActivity) getActivity()).setSwitchScreenDisabled(true);
        isQROngoing = false;
        isQRSuccessDisplayed = true;
        AlertUtils.showErrorDialog(getActivity(), listener, listener, qrConfirmationMessage,
                ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_ok", ResourceType.STRING),
                ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_cancel", ResourceType.STRING));
    }

    private void cancelRVSAndOpenQR(QRType qrType, Barcode barcode) {
        ((BaseActivity) getActivity()).setSwitchScreenDisabled(false);
        isQRSuccessDisplayed = false;
        // Processing is cancelled before acting, so a server result that arrives later is ignored.
        cancelProcessing();

        switch (qrType) {
            case QR_URL:
                openURLInExternalApp(barcode.displayValue.trim());
                break;
            case QR_CALENDAR_URL:
            case QR_CONTACT_URL:
                // Calendar and contact links are downloaded; on Marshmallow and above this goes
                // through the storage permission check first.
                downloadUrl = barcode.displayValue.trim();
                if (AppUtils.isDeviceRunningMarshmallowAndAbove()) {
                    Activity activity = getActivity().getParent();
                    askStoragePermission(activity);
                } else {
                    startDownloadTask();
                }
                break;
            case QR_CONTACT_DETAILS:
                // Contact and calendar details are written to a temporary file and passed to the
                // matching app; if none exists, an error dialog is shown.
                Intent intent = new LinkIntentFactory(getActivity())
                        .createContactIntent(createTempFile(barcode));
                try {
                    startActivity(intent);

                } catch (ActivityNotFoundException e) {
                    e.getMessage();

                    int messageId = ResourceUtils.getResourceId(getActivity(),
                            "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING);
                    AlertUtils.showErrorDialog(getActivity(), errorDialogClass, errorDialogClass, getString(messageId));
                }
                break;
            case QR_CALENDAR_DETAILS:
                Intent calendarIntent = new LinkIntentFactory(getActivity())
                        .createCalendarIntent(createTempFile(barcode));
                try {
                    startActivity(calendarIntent);

                } catch (ActivityNotFoundException e) {
                    e.getMessage();
                    int messageId = ResourceUtils.getResourceId(getActivity(),
                            "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING);
                    AlertUtils.showErrorDialog(getActivity(), errorDialogClass, errorDialogClass, getString(messageId));
                }
                break;
        }
    }

    private File createTempFile(Barcode barcode) {
        String filePath = InternalDataUtils.getTemporaryLinksDirectory(getActivity());
        File fileDir = new File(filePath);
        fileDir.mkdirs();
        String fileName = "";

        // The file name follows the barcode type, and any earlier file with that name is deleted
        // first.
        if (barcode.valueFormat == Barcode.CONTACT_INFO) {
            fileName = "WebContact.vcf";
        } else if (barcode.valueFormat == Barcode.CALENDAR_EVENT) {
            fileName = "WebCalendar.ics";
        }

        File data = new File(fileDir, fileName);

        if (data.exists()) {
            data.delete();
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(data);
            byte[] dataByte = null;

            if (barcode.valueFormat == Barcode.CONTACT_INFO) {
                dataByte = barcode.rawValue.getBytes();
                fos.write(dataByte);
            } else if (barcode.valueFormat == Barcode.CALENDAR_EVENT) {
                String toParse = barcode.rawValue;
                // The event is wrapped in a calendar and given a UID from the current time:
                // "BEGIN:VEVENT…END:VEVENT" becomes
                // "BEGIN:VCALENDAR\nBEGIN:VEVENT…UID:<millis>\nEND:VEVENT\nEND:VCALENDAR".
                StringBuilder stringBuilder = new StringBuilder("BEGIN:VCALENDAR\n");
                stringBuilder.append(toParse.replace("END:VEVENT", "UID:" + System.currentTimeMillis() + "\nEND:VEVENT"));
                stringBuilder.append("\nEND:VCALENDAR");
                dataByte = stringBuilder.toString().getBytes();
                fos.write(dataByte);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            e.getLocalizedMessage();

            // A write failure shows the cannot-open-link error, but the file is still returned.
            int messageId = ResourceUtils.getResourceId(getActivity(), "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING);
            AlertUtils.showErrorDialog(getActivity(), null, null, getString(messageId));
        } catch (IOException e) {
            e.printStackTrace();
            e.getLocalizedMessage();

            int messageId = ResourceUtils.getResourceId(getActivity(), "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING);
            AlertUtils.showErrorDialog(getActivity(), null, null, getString(messageId));
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return data;
    }

    // Processing Indicator Animation that can be paused and resumed
    class PausableRotateAnimation extends RotateAnimation {
        /**
         * Time of the last frame drawn, recorded so that pause can measure how far the animation
         * had run.
         */
        long lastAnimationTime;
        private long pauseOffset = 0;
        private boolean paused = false;

        public PausableRotateAnimation(float fromDegrees, float toDegrees, int pivotXType, float pivotXValue,
                int pivotYType, float pivotYValue) {
            super(fromDegrees, toDegrees, pivotXType, pivotXValue, pivotYType, pivotYValue);
        }

        public void pause() {
            if (!paused) {
                // Offset is the elapsed time when paused, e.g. started at 1000 ms and last drawn
                // at 1500 ms gives 500.
                pauseOffset = lastAnimationTime - getStartTime();
                paused = true;
            }
        }

        public void resume() {
            if (paused) {
                // Only clears the flag; the start time was already shifted, so rotation carries on
                // from the frozen angle.
                paused = false;
            }
        }

        @Override
        public boolean getTransformation(long currentTime, Transformation outTransformation) {
            // While paused, shift the start time so the animation does not advance.
            lastAnimationTime = currentTime;
            if (paused) {
                // Keeps currentTime minus start equal to the offset, e.g. at 3000 ms the start
                // becomes 2500, so the angle stays frozen.
                setStartTime(currentTime - pauseOffset);
            }
            return super.getTransformation(currentTime, outTransformation);
        }
    }

    /**
     * Remembers the barcode and its type for one QR dialog: OK cancels processing and opens the
     * content, while Cancel or back replays the held server outcome.
     */
    class QRConfirmationDialogListener implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
        private QRType qrType;
        private Barcode barcode;

        QRConfirmationDialogListener(QRType qrType, Barcode barcode) {
            this.qrType = qrType;
            this.barcode = barcode;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            dismissQRDialog();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            if (which == DialogInterface.BUTTON_POSITIVE) {
                cancelRVSAndOpenQR(qrType, barcode);
            } else {
                dismissQRDialog();
            }
        }
    }

    /**
     * Ask for the storage permission before downloading, or start the
     * download if it has already been granted.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void askStoragePermission(final Activity activity) {
        final String requestedPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // Granted already means the download starts at once; otherwise a request is made and the
        // download is not started here.
        boolean isPermissionGranted = activity.checkSelfPermission(requestedPermission)
                == PackageManager.PERMISSION_GRANTED;

        if (isPermissionGranted) {
            startDownloadTask();
        } else {
            String rationale = null;
            boolean shouldShowStorageRationale = false;

            final String PREF_KEY_SHOW_RATIONALE = "pref_should_show_storage_rationale";

            final SharedPreferences sharedPreferences =
                    SharedPreferencesUtils.getSharedPref(activity);

            // The rationale is shown only when the preference key exists and holds true.
            if (sharedPreferences.contains(PREF_KEY_SHOW_RATIONALE)) {
                shouldShowStorageRationale =
                        sharedPreferences.getBoolean(PREF_KEY_SHOW_RATIONALE, true);
            }
            final String appName = ResourceUtils.getShortAppName(activity);

            if (shouldShowStorageRationale) {
                rationale = String.format(getString(ResourceUtils.getResourceId(activity,
                        "zclicker_ids_err_msg_write_external_storage_permission_not_granted",
                        ResourceType.STRING), appName));
            }

            AlertUtils.askPermission(requestedPermission,
                    AppConstants.WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE, rationale, activity);

        }
    }

    public void startDownloadTask() {

        // Calendar links are checked first, then contact links; a type whose task is already
        // running is not started again, and the URL is cleared in every case.
        if (downloadCalendarTask == null && downloadUrl != null &&
                URLUtils.isURLForCalendar(downloadUrl)) {
            downloadCalendarTask = new DownloadCalendarTask(getActivity(), this);
            downloadCalendarTask.execute(downloadUrl,
                    ExternalDataUtils.getDownloadCalendarStorageDirectory(getActivity()),
                    "WebCalendar.ics");
        } else if (downloadContactTask == null && downloadUrl != null &&
                URLUtils.isURLForContact(downloadUrl)) {
            downloadContactTask = new DownloadContactTask(getActivity(), this);
            downloadContactTask.execute(downloadUrl,
                    ExternalDataUtils.getDownloadContactStorageDirectory(getActivity()),
                    "WebContact.vcf");
        }

        downloadUrl = null;
    }

    /**
     * {@inheritDoc}
     */
    public void OnDownloadCalendarCompleted(File file) {
        // The task reference is dropped, and the file path goes through downloadHandler so that
        // the intent fires from processMessage and waits while the fragment is paused.
        cleanUpDownloadCalendarTask();

        Message calendarMessage = new Message();
        calendarMessage.what = MSG_END_CALENDAR_DOWNLOAD;
        Bundle bundle = new Bundle();
        bundle.putString(KEY_DOWNLOAD_FILE_PATH, file.getAbsolutePath());
        calendarMessage.setData(bundle);

        downloadHandler.sendMessage(calendarMessage);
    }

    /**
     * {@inheritDoc}
     */
    public void OnDownloadCalendarError(String errorMessage) {
        cleanUpDownloadCalendarTask();

        // The error is stored first; it is shown now only when not paused and attached, and
        // otherwise onResume shows it.
        this.errorMessage = errorMessage;
        isError = true;

        FragmentActivity activity = getActivity();

        /*
          Only show the dialog while the fragment is not paused; otherwise it
          is shown on resume.
         */
        if (!isPaused && activity != null) {
            AlertUtils.showErrorDialog(activity, errorDialogClass, errorDialogClass, errorMessage);
            isErrorDisplayed = true;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void OnDownloadCalendarCancelled() {
        cleanUpDownloadCalendarTask();
    }

    /**
     * {@inheritDoc}
     */
    public void OnDownloadContactsCompleted(File file) {
        // Same path as the calendar case, with the contact message code.
        cleanUpDownloadContactTask();

        Message contactsMessage = new Message();
        contactsMessage.what = MSG_END_CONTACT_DOWNLOAD;
        Bundle bundle = new Bundle();
        bundle.putString(KEY_DOWNLOAD_FILE_PATH, file.getAbsolutePath());
        contactsMessage.setData(bundle);

        downloadHandler.sendMessage(contactsMessage);
    }

    /**
     * {@inheritDoc}
     */
    public void OnDownloadContactsError(String errorMessage) {
        cleanUpDownloadContactTask();

        // Stored first so that onResume can show it if it cannot be shown now.
        this.errorMessage = errorMessage;
        isError = true;

        FragmentActivity activity = getActivity();

        /*
          If the user had left the current activity we shouldn't do any
          visual updates
         */
        if (!isPaused && activity != null) {
            AlertUtils.showErrorDialog(activity, errorDialogClass, errorDialogClass, errorMessage);

            isErrorDisplayed = true;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void OnDownloadContactsCancelled() {
        cleanUpDownloadContactTask();
    }

    /**
     * Perform cleanup upon cancelling or completing the process of downloading
     * calendar data.
     */
    private void cleanUpDownloadCalendarTask() {
        if (downloadCalendarTask != null) {
            downloadCalendarTask = null;
        }
    }

    /**
     * Perform cleanup upon cancelling or completing the process of downloading
     * contact data.
     */
    private void cleanUpDownloadContactTask() {
        if (downloadContactTask != null) {
            downloadContactTask = null;
        }
    }

    /**
     * Capture states; sending needs STARTED at capture time and PROCESSING at send time.
     */
    enum CaptureStatus {
        STARTED,
        PROCESSING,
        SUCCESSFUL,
        FAILED
    }

    /**
     * How a QR code is opened: URL types are opened or downloaded, and detail types are written to
     * a temporary file.
     */
    enum QRType {
        QR_URL,
        QR_CALENDAR_URL,
        QR_CONTACT_URL,
        QR_CALENDAR_DETAILS,
        QR_CONTACT_DETAILS
    }

    /**
     * Closing or cancelling the dialog clears the pending error, so onResume will not show it
     * again.
     */
    class OnDownloadErrorClass implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
        private OnDownloadErrorClass() {
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
            isError = false;
            isErrorDisplayed = false;
            errorMessage = "";
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            isError = false;
            isErrorDisplayed = false;
            errorMessage = "";
        }
    }
}
