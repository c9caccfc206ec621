/*
 * Shows a live camera preview under an AR overlay image and an optional date stamp, then merges a
 * captured photo with the overlay into a saved JPEG. onCreateView looks up the views, builds a
 * CameraHelper that reports back through this fragment's listener interfaces, and defers sizing of
 * the overlay until the layout has dimensions. Pressing the shutter disables the buttons and asks
 * CameraHelper to capture. onImageAvailable copies the frame and hands it to
 * CreateMergedImageTask, which rotates, mirrors, crops and draws the frame and date onto it in the
 * background. The flags isShutterPressed and isTaskRunning are shared between capture, orientation
 * tracking, preview restarts and cancellation from onPause or cancelMerge.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.Image;
import android.media.ImageReader;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import jp.co.velralio.tamago.clicker.controller.camera.CameraHelper;
import jp.co.velralio.tamago.clicker.controller.util.PermissionUtils;
import jp.co.velralio.tamago.clicker.controller.util.StringUtils;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.ar.ARUtils;
import jp.co.velralio.tamago.clicker.controller.util.image.ImageUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.InternalDataUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.ui.AlertUtils;
import jp.co.velralio.tamago.clicker.debug.DebugKey;
import jp.co.velralio.tamago.clicker.debug.DebugTrace;
import jp.co.velralio.tamago.clicker.view.ARViewerActivity;
import jp.co.velralio.tamago.clicker.view.custom.SeekBarSetupDelegate;

/**
 * Registered in initializeCameraManager as CameraHelper's listener for errors, capabilities,
 * preview start, seek-bar setup and captured images, and as the touch listener of the surface and
 * the change listener of the zoom seek bar. Most methods below therefore run on camera or UI
 * events rather than being called directly.
 */
public class ARViewerCameraFragment extends Fragment implements ImageReader.OnImageAvailableListener, ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, CameraHelper.OnCameraCapabilitiesListener, CameraHelper.OnCameraManagerErrorListener, CameraHelper.OnCameraManagerOnPreviewListener, SeekBarSetupDelegate {

    private static final String TAG = ARViewerCameraFragment.class.getSimpleName();

    /**
     * These defaults apply only when a saved-state bundle lacks the key. A fresh fragment starts
     * with isBackCamera true from its field initializer, not from DEFAULT_BACKCAMERA.
     */
    private final static boolean DEFAULT_FLASH = false;
    private static final String KEY_FLASH_ENABLED = "key_flash_enabled";
    private final static boolean DEFAULT_BACKCAMERA = false;
    private static final String KEY_BACKCAMERA = "key_backcamera";
    private static final String KEY_CAMERA_ZOOM = "key_camera_zoom";
    /**
     * urlAR is stored under this key in saved state. On a first start it is read from the intent
     * extra "ar_url" instead.
     */
    private static final String KEY_URL = "key_url";
    private static final float DEFAULT_ZOOM = 1.0f;
    /**
     * Delay after a pinch or slider drag ends before the zoom slider container is hidden again.
     */
    private static final int ZOOM_DISPLAY_MS = 2000;

    private boolean isDeviceRunningMarshmallowAndAbove = AppUtils.isDeviceRunningMarshmallowAndAbove();
    private boolean isBackCamera = true;
    private boolean isFlashEnabled;
    /**
     * A value of 1.0 means no zoom. It maps linearly onto seek bar progress as (zoomFactor - 1) *
     * max, so a factor of 2 fills the bar.
     */
    private float zoomFactor = DEFAULT_ZOOM;
    private boolean isZoomAvailable;
    /**
     * True when the AR frame is square. It selects CROP_CENTER preview scaling and a square crop
     * of the captured photo.
     */
    private boolean isSquareCamera;
    private boolean isARLandscape;
    /**
     * Set from the shutter press until the merge finishes or is cancelled. While it is set,
     * orientation changes are ignored and preview restarts do not re-enable the buttons.
     */
    private boolean isShutterPressed;

    private AlertDialog cameraPermissionErrorDialog;
    private SurfaceView surfaceView;
    private ImageView arImageView;
    private ImageView dateImageView;
    private OrientationEventListener orientationEventListener;
    private CameraHelper cameraHelper;
    private FrameLayout cameraLayer;
    private FrameLayout progressLayer;
    private RelativeLayout buttonsBar;
    private ScaleGestureDetector scaleDetector = null;
    private Handler zoomHandler;
    private LinearLayout zoomContainer;
    private SeekBar seekBar;
    private boolean hasDateParam = false;
    private String urlAR;

    /**
     * Display rotation as a Surface.ROTATION_* constant, read at view creation.
     * OrientationListener uses it to offset raw sensor angles.
     */
    private int naturalOrientation;
    private DeviceOrientation deviceOrientation;
    private Bitmap dateBitmap;
    private ImageButton snapButton;
    private ImageButton switchButton;
    private ImageButton flashButton;
    private ImageButton galleryButton;
    /**
     * Set just before the gallery opens, so that the next onResume leaves the preview surface
     * hidden. onResume then clears it.
     */
    private boolean isGalleryIntent;

    /**
     * Last value passed to enableButtons. onStartCameraPreview reads it to avoid enabling the
     * buttons again.
     */
    private boolean buttonsEnabled;
    /**
     * True from the shutter press through the merge. cancelMerge clears it so the background task
     * drops its work, and handleResult reads a cleared flag as a cancellation.
     */
    private boolean isTaskRunning;
    private AsyncTask<byte[], Void, Boolean> imageTask;

    /**
     * Device rotation snapped to quarter turns. Its degrees drive the rotation of captured images
     * and of the date stamp.
     */
    enum DeviceOrientation {

        ORIENTATION_0(0),
        ORIENTATION_90(90),
        ORIENTATION_180(180),
        ORIENTATION_270(270);

        private int degrees;

        DeviceOrientation(int degrees) {
            this.degrees = degrees;
        }

        public final int getDegrees() {
            return degrees;
        }

        public final boolean isSideways() {
            return degrees == 90 || degrees == 270;
        }

        /**
         * Maps Surface.ROTATION_* constants to quarter turns; any other value falls back to
         * ORIENTATION_0.
         */
        public static DeviceOrientation fromRotation(int rotation) {
            switch (rotation) {
                case Surface.ROTATION_0: return ORIENTATION_0;
                case Surface.ROTATION_90: return ORIENTATION_90;
                case Surface.ROTATION_180: return ORIENTATION_180;
                case Surface.ROTATION_270: return ORIENTATION_270;
            }
            return ORIENTATION_0;
        }
    }

    /**
     * Called by CameraHelper once the camera's features are known. Without flash, the button is
     * made unclickable and dimmed to 20% alpha; its visibility is only changed on the
     * flash-available path. isZoomAvailable gates pinch handling in onTouch.
     */
    @Override
    public void onCameraCapabilitiesCheck(boolean isFlashAvailable, boolean isZoomAvailable) {
        if (isFlashAvailable) {
            this.flashButton.setVisibility(View.VISIBLE);
            this.flashButton.setClickable(true);
            this.flashButton.setAlpha(1.0f);
        } else {
            this.flashButton.setClickable(false);
            this.flashButton.setAlpha(0.2f);
        }
        this.isZoomAvailable = isZoomAvailable;
    }

    /**
     * On recreation, restores flash, camera facing, zoom and URL from saved state. On first
     * creation it reads only the URL, from the activity's intent extras under "ar_url", and uses
     * "none" when the extra is missing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugTrace.logEventWithLabel(getActivity(), DebugKey.LINK_HANDLER_ARVIEWER_CAMERA, "Displaying AR Viewer - Camera");

        String urlKey;
        Bundle bundle;

        if (savedInstanceState != null) {
            isFlashEnabled = savedInstanceState.getBoolean(KEY_FLASH_ENABLED, DEFAULT_FLASH);
            isBackCamera = savedInstanceState.getBoolean(KEY_BACKCAMERA, DEFAULT_BACKCAMERA);
            zoomFactor = savedInstanceState.getFloat(KEY_CAMERA_ZOOM, DEFAULT_ZOOM);
            bundle = savedInstanceState;
            urlKey = KEY_URL;
        } else {
            bundle = getActivity().getIntent().getExtras();
            urlKey = "ar_url";
        }

        urlAR = bundle.getString(urlKey, "none");
    }

    /**
     * Order matters here. The AR image must be loaded and isSquareCamera set before
     * initializeCameraManager picks the scale type, and cameraHelper must exist before the switch
     * button asks whether a front camera is available.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId = ResourceUtils.getResourceId(getActivity(), "zclicker_fragment_arviewer_camera", ResourceType.LAYOUT);
        View rootView = inflater.inflate(layoutId, container, false);

        int surfaceId = ResourceUtils.getResourceId(getActivity(), "zclicker_surfaceView", ResourceType.VIEW);
        surfaceView = rootView.findViewById(surfaceId);
        surfaceView.setOnTouchListener(this);

        int arImageId = ResourceUtils.getResourceId(getActivity(), "zclicker_ar_img", ResourceType.VIEW);
        arImageView = rootView.findViewById(arImageId);

        int dateImageId = ResourceUtils.getResourceId(getActivity(), "zclicker_date_img", ResourceType.VIEW);
        dateImageView = rootView.findViewById(dateImageId);

        int cameraLayoutId = ResourceUtils.getResourceId(getActivity(), "zclicker_arcamera_container2", ResourceType.VIEW);
        this.cameraLayer = rootView.findViewById(cameraLayoutId);

        int buttonsBarId = ResourceUtils.getResourceId(getActivity(), "zclicker_arcamera_buttonsbar", ResourceType.VIEW);
        this.buttonsBar = rootView.findViewById(buttonsBarId);
        this.buttonsBar.setVisibility(View.INVISIBLE);

        int progressLayoutId = ResourceUtils.getResourceId(getActivity(), "zclicker_arcamera_progress_layout", ResourceType.VIEW);
        this.progressLayer = rootView.findViewById(progressLayoutId);

        // The detector is fed touches only while zoom is available (see onTouch).
        scaleDetector = new ScaleGestureDetector(getActivity(), this);
        int seekBarId = ResourceUtils.getResourceId(getActivity(), "zclicker_arcamera_zoomSeekBar", ResourceType.VIEW);
        this.seekBar = rootView.findViewById(seekBarId);
        this.seekBar.setOnSeekBarChangeListener(this);

        int zoomLayoutId = ResourceUtils.getResourceId(getActivity(), "zclicker_arcamera_zoom_frame", ResourceType.VIEW);
        this.zoomContainer = rootView.findViewById(zoomLayoutId);

        zoomHandler = new Handler();

        // deviceOrientation starts from the current display rotation and is later updated by
        // OrientationListener.
        naturalOrientation = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        deviceOrientation = DeviceOrientation.fromRotation(naturalOrientation);

        // When the intent exists, the AR frame is loaded scaled to the activity's screen limit
        // with sample size 1, and the overlay is sized from it. In the else branch isSquareCamera
        // stays false.
        if (getActivity().getIntent() != null) {
            Point screenSize = ((ARViewerActivity) getActivity()).getScreenLimit();

            int inSampleSize = 1;
            Bitmap arImage = ((ARViewerActivity) getActivity()).getFrameBitmap(screenSize.x, screenSize.y, true, inSampleSize);

            isARLandscape = ((ARViewerActivity) getActivity()).getOrientationAR();
            int baseWidth = 0;
            int baseHeight = 0;

            if (arImage != null) {
                arImageView.setImageBitmap(arImage);
                baseWidth = arImage.getWidth();
                baseHeight = arImage.getHeight();
            }

            // Without an AR image both sizes stay 0. That makes isSquareCamera true, so the square
            // crop and CROP_CENTER path is taken.
            isSquareCamera = baseWidth == baseHeight;

            initializeCameraManager();

            final int frameWidth = baseWidth;
            final int frameHeight = baseHeight;

            // initializeLayout reads view widths and heights, so it is posted to run after the
            // root view has been laid out instead of being called directly.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    initializeLayout(frameWidth, frameHeight);
                }
            });
        }
        else {
            initializeCameraManager();
        }

        int snapButtonId = ResourceUtils.getResourceId(getActivity(), "zclicker_arcamera_snap_button", ResourceType.VIEW);
        snapButton = rootView.findViewById(snapButtonId);
        // isShutterPressed is set and the buttons are disabled before the capture starts. This
        // stops a preview restart from re-enabling controls and stops orientation changes from
        // altering the angle the merge uses. Pinch zoom is also switched off.
        snapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isShutterPressed = true;
                isZoomAvailable = false;
                enableButtons(false);
                cameraHelper.startCaptureImage();
                isTaskRunning = true;
                DebugTrace.logEventWithLabel(getActivity(), DebugKey.LINK_HANDLER_ARVIEWER_CAMERACAPTURE, "Displaying AR Viewer - Camera Capture Image");
            }
        });

        int switchButtonId = ResourceUtils.getResourceId(getActivity(), "zclicker_arcamera_switch_button", ResourceType.VIEW);
        switchButton = rootView.findViewById(switchButtonId);

        // Without a front camera, the switch button is hidden and never gets a click listener.
        if (cameraHelper.checkIsFrontCameraAvailable()) {
            switchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    enableButtons(false);
                    switchCamera();
                }
            });
        }
        else {
            switchButton.setVisibility(View.INVISIBLE);
        }

        // Only when the URL yields a valid date format is the date stamp redrawn on camera
        // switches and orientation changes.
        if (StringUtils.isValidString(ARUtils.getARDateFormat(urlAR))) {
            hasDateParam = true;
        }

        int flashButtonId = ResourceUtils.getResourceId(getActivity(), "zclicker_arcamera_flash_button", ResourceType.VIEW);
        flashButton = rootView.findViewById(flashButtonId);

        // Restores the flash-on icon after recreation. The camera's flash setting itself is
        // applied in initializeCameraManager.
        if (isFlashEnabled) {
            int flashOnButtonId = ResourceUtils.getResourceId(getActivity(), "zclicker_selector_btn_camera_flash_on_states", ResourceType.DRAWABLE);
            flashButton.setImageResource(flashOnButtonId);
        }

        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean flashEnabled = !isFlashEnabled;
                setCameraFlash(flashEnabled);
            }
        });

        int galleryButtonId = ResourceUtils.getResourceId(getActivity(), "zclicker_arcamera_gallery_button", ResourceType.VIEW);
        galleryButton = rootView.findViewById(galleryButtonId);

        // The flag is set before the gallery opens, so that onResume on return does not show the
        // preview surface.
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isGalleryIntent = true;
                ((ARViewerActivity) getActivity()).openGallery();
            }
        });

        orientationEventListener = new OrientationListener(getActivity());

        // Buttons start disabled; onStartCameraPreview enables them once the preview runs.
        enableButtons(false);

        // When the front camera is restored from saved state, the overlay and date are mirrored
        // the same way switchCamera mirrors them on a toggle.
        if (!isBackCamera) {
            flipARImage();
            flipDateStampText();
        }

        return rootView;
    }

    private void enableButtons(boolean enable) {
        buttonsEnabled = enable;
        snapButton.setEnabled(enable);
        switchButton.setEnabled(enable);
        flashButton.setEnabled(enable);
        galleryButton.setEnabled(enable);
    }

    /**
     * Copies the newest frame into a byte array and closes the Image at once, releasing the
     * reader's buffer. The preview is hidden and the progress layer shown while the merge runs on
     * a background thread.
     */
    @Override
    public void onImageAvailable(ImageReader reader) {
        Image image = reader.acquireLatestImage();
        byte[] imageBytes = ImageUtils.imageToByteArray(image);
        image.close();

        surfaceView.setVisibility(View.INVISIBLE);
        progressLayer.setVisibility(View.VISIBLE);
        imageTask = new CreateMergedImageTask().execute(imageBytes);
        DebugTrace.logEventWithLabel(getActivity(), DebugKey.LINK_HANDLER_ARVIEWER_CAMERACAPTUREMERGE, "Displaying AR Viewer - Camera Capture Image subset Merge");
    }

    /**
     * Cancels any merge first so that its result is discarded. It then stops orientation updates
     * and releases the camera. The hidden surface is shown again in onResume, unless the pause
     * came from opening the gallery.
     */
    @Override
    public void onPause() {
        super.onPause();

        cancelMerge();

        orientationEventListener.disable();
        if (cameraHelper!= null) {
            cameraHelper.releaseCamera();
            surfaceView.setVisibility(View.GONE);
        }
    }

    /**
     * The progress value goes straight to CameraHelper as the zoom level. This happens for user
     * drags and also for the setProgress calls made in onScale and setupSeekBar.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        cameraHelper.setZoom(progress);
    }

    /**
     * On Marshmallow and later, the camera permission is checked on every resume. The denial
     * dialog appears only once, until the permission is granted.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (isDeviceRunningMarshmallowAndAbove) {
            checkCameraPermission();
        }
        if (!isGalleryIntent) {
            surfaceView.setVisibility(View.VISIBLE);
        }
        orientationEventListener.enable();
        isGalleryIntent = false;
    }

    /**
     * Reports the picture size to the activity in portrait form, with the short side in x and the
     * long side in y. For example, 4032 x 3024 becomes (3024, 4032). A null size is ignored.
     */
    @Override
    public void onRetrieveCameraPictureSize(Size size) {
        if (size != null) {
            String.format("onRetrieveCameraPictureSize - camera width: %d, camera height: %d", size.getWidth(), size.getHeight());
            ((ARViewerActivity) getActivity()).setCameraOutputSize(new Point(Math.min(size.getWidth(), size.getHeight()), Math.max(size.getWidth(), size.getHeight())));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(KEY_FLASH_ENABLED, isFlashEnabled);
        outState.putBoolean(KEY_BACKCAMERA, isBackCamera);
        outState.putFloat(KEY_CAMERA_ZOOM, zoomFactor);
        outState.putString(KEY_URL, urlAR);
    }

    /**
     * Multiplies the zoom by each step's scale factor and pushes it to the seek bar, whose
     * listener applies it. For example, with max 100, a factor of 1.2 times a gesture step of 1.25
     * gives 1.5 and progress 50. zoomFactor itself is not bounded here.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        zoomFactor *= detector.getScaleFactor();
        seekBar.setProgress((int) ((zoomFactor - 1) * seekBar.getMax()));
        return true;
    }

    /**
     * Resyncs zoomFactor from the slider so a pinch continues from a slider-set zoom. For example,
     * progress 25 of max 100 gives 1.25.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        handleBeforeZoom();
        zoomFactor = ((float) seekBar.getProgress() / seekBar.getMax()) + 1;

        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        handleAfterZoom();
    }

    /**
     * Enables the buttons after each preview start, unless they are already enabled or a capture
     * is in progress.
     */
    @Override
    public void onStartCameraPreview() {
        if (!buttonsEnabled && !isShutterPressed) {
            enableButtons(true);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        handleBeforeZoom();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        handleAfterZoom();
    }

    /**
     * CameraHelper calls this with the camera's zoom range, and the remembered zoomFactor is
     * re-applied. For example, 1.2 with max 50 gives progress 10. After switchCamera, zoomFactor
     * is 1.0, so progress is 0.
     */
    @Override
    public void setupSeekBar(int max) {
        seekBar.setMax(max);
        int seekBarProgress = (int) ((zoomFactor - 1) * max);
        seekBar.setProgress(seekBarProgress);
        cameraHelper.setZoom(seekBarProgress);
    }

    /**
     * Always consumes touches on the surface; pinches reach the detector only while zoom is
     * available.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (isZoomAvailable) {
            scaleDetector.onTouchEvent(event);
        }

        return true;
    }

    /**
     * The passed message is not displayed; a localized generic initialization-failure text is
     * shown as a toast instead.
     */
    @Override
    public void cannotStartCameraError(String message) {
        int cameraInitId = ResourceUtils.getResourceId(getActivity(), "zclicker_ids_err_msg_camera_initialization_failed", ResourceType.STRING);
        String cameraInitMessage = getString(cameraInitId);
        AlertUtils.displayToast(getActivity(), cameraInitMessage);
    }

    /**
     * When permission is missing, the buttons are disabled as well as the dialog shown, so no
     * capture can start. They are enabled again by the next preview start.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkCameraPermission() {
        boolean permissionGranted = PermissionUtils.isMarshmallowPermissionGranted(getActivity(), Manifest.permission.CAMERA);

        if (!permissionGranted) {
            showDeniedCameraPermissionErrorDialog();
            enableButtons(false);
        } else {
            hideDeniedCameraPermissionErrorDialog();
        }
    }

    /**
     * Cancels any pending hide left from the previous gesture, so the container stays visible
     * through the new one.
     */
    @Override
    public void handleBeforeZoom() {
        zoomHandler.removeCallbacksAndMessages(null);
        zoomContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Schedules the hide on zoomHandler, which handleBeforeZoom clears if another gesture begins
     * within ZOOM_DISPLAY_MS.
     */
    @Override
    public void handleAfterZoom() {
        zoomHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                zoomContainer.setVisibility(View.INVISIBLE);
            }
        }, ZOOM_DISPLAY_MS);
    }

    /**
     * Square AR frames use CROP_CENTER and all others use FIT_XY; the other constructor arguments
     * are identical. The flash setting is applied before the preview starts.
     */
    private void initializeCameraManager() {
        CameraHelper.ScaleType scaleType = CameraHelper.ScaleType.FIT_XY;

        if (isSquareCamera) {
            scaleType = CameraHelper.ScaleType.CROP_CENTER;
            cameraHelper = new CameraHelper(getActivity(), surfaceView, scaleType, 100, true, isBackCamera);
        }
        else {
            cameraHelper = new CameraHelper(getActivity(), surfaceView, scaleType, 100, true, isBackCamera);
        }

        cameraHelper.setFlashSetting(isFlashEnabled);
        cameraHelper.setCameraManagerErrorListener(this);
        cameraHelper.setSetupDelegate(this);
        cameraHelper.setCapabilitiesListener(this);
        cameraHelper.setCameraManagerOnPreviewListener(this);
        cameraHelper.setImageAvailableCallback(this);
    }

    /**
     * The icon, the camera setting and the stored flag are updated together, so the next toggle
     * and saved state see the new value.
     */
    private void setCameraFlash(boolean enableFlash) {
        int flashOffButtonId = ResourceUtils.getResourceId(getActivity(), "zclicker_selector_btn_camera_flash_off_states", ResourceType.DRAWABLE);
        int flashResourceId = flashOffButtonId;

        if (enableFlash) {
            int flashOnButtonId = ResourceUtils.getResourceId(getActivity(), "zclicker_selector_btn_camera_flash_on_states", ResourceType.DRAWABLE);
            flashResourceId = flashOnButtonId;
        }

        flashButton.setImageResource(flashResourceId);
        cameraHelper.setFlashSetting(enableFlash);
        isFlashEnabled = enableFlash;
    }

    /**
     * The camera is released before switching facing. Zoom is reset so the next setupSeekBar call
     * starts unzoomed. The overlay and date are mirrored, and a second switch mirrors them back.
     */
    private void switchCamera() {

        zoomContainer.setVisibility(View.INVISIBLE);
        isBackCamera = !isBackCamera;
        cameraHelper.releaseCamera();
        cameraHelper.switchCamera(isBackCamera);
        zoomFactor = DEFAULT_ZOOM;
        flipARImage();
        flipDateStampText();
    }

    /**
     * Returns null on null bytes, on a sample size outside 1..4, or after cancellation. On
     * OutOfMemoryError it retries with the sample size doubled: 1, then 2, then 4, then 8, which
     * is rejected. So there are at most three decode attempts.
     */
    private Bitmap createMergedImage(byte[] bytes, int sampleSize) {
        Bitmap bitmap = null;

        if (bytes == null || sampleSize <= 0 || sampleSize > 4) {
            return null;
        }

        try {
            BitmapFactory.Options bitmapOption = new BitmapFactory.Options();
            bitmapOption.inSampleSize = sampleSize;
            bitmapOption.inMutable = true;
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bitmapOption);

            Bitmap result = null;

            int deviceDegree = deviceOrientation.getDegrees();
            // A landscape-shaped sensor image gets a base quarter turn, and the device angle is
            // added to it. For example, 4000x3000 at ORIENTATION_270 gives (270+90)%360 = 0, and a
            // portrait-shaped image at ORIENTATION_90 gives 90.
            int rotateDegree = (bitmap.getWidth() > bitmap.getHeight()) ? 90 : 0;
            rotateDegree = (deviceDegree + rotateDegree) % 360;

            // For the front camera, the image is mirrored inside rotateAndFlip and mirrored again
            // by flipImage. For the back camera, both calls leave the pixels unflipped.
            Bitmap temp = rotateAndFlip(bitmap, !isBackCamera, rotateDegree);
            result = flipImage(temp, !isBackCamera);

            bitmap = result;
            int currentWidth  = bitmap.getWidth();
            int currentHeight = bitmap.getHeight();

            // Center square crop of the shorter side. For example, 3000x4000 becomes a 3000 square
            // starting at y = 500.
            if (isSquareCamera) {
                int cropSize = 0;
                int x = 0;
                int y = 0;

                if (currentWidth < currentHeight) {
                    cropSize = currentWidth;
                    y = (currentHeight - currentWidth) / 2;
                }
                else {
                    cropSize = currentHeight;
                    x = (currentWidth - currentHeight) / 2;
                }
                result = Bitmap.createBitmap(bitmap, x, y, cropSize, cropSize);

                bitmap.recycle();
                bitmap = result;
                currentWidth = cropSize;
                currentHeight = cropSize;
            }

            Canvas canvas = new Canvas(bitmap);
            // The frame is requested as a square of the longer side, then scaled below to fit
            // either photo shape.
            int maxWidth = Math.max(currentWidth, currentHeight);
            Bitmap frameBitmap = null;

            if (getActivity() != null) {
                frameBitmap = ((ARViewerActivity)getActivity()).getFrameBitmap(maxWidth, maxWidth, true);
            }

            // cancelMerge may have cleared the flag during the decode. Returning null here skips
            // both drawing and saving.
            if (!isTaskRunning) {
                return null;
            }

            if (frameBitmap != null) {
                // The frame follows the device orientation only, not the sensor rotation of the captured image
                int frameDegree = deviceDegree;

                frameBitmap = rotateAndFlip(frameBitmap, false, frameDegree);
                // Fits the frame inside the photo and centers it. For example, a 3000x4000 photo
                // with a 1000x1000 frame gives ratio min(3, 4) = 3, dx = 0 and dy = (4000 - 3000)
                // / 2 = 500.
                float ratioWidth = (float)currentWidth / (float)frameBitmap.getWidth();
                float ratioHeight = (float)currentHeight / (float)frameBitmap.getHeight();
                float ratio = Math.min(ratioWidth, ratioHeight);

                Matrix bitmapMatrix = new Matrix();
                bitmapMatrix.postScale(ratio, ratio);
                float dx = ((float)currentWidth - (float)frameBitmap.getWidth() * ratio) / 2.0f;
                float dy = ((float)currentHeight - (float)frameBitmap.getHeight() * ratio) / 2.0f;
                bitmapMatrix.postTranslate(dx, dy);

                // For the front camera, the three-argument flipImage may turn the frame by 180
                // degrees, depending on the AR orientation and frameDegree.
                temp = flipImage(frameBitmap, !isBackCamera, frameDegree);

                canvas.drawBitmap(temp, bitmapMatrix, null);

                temp.recycle();

                // The date text is drawn onto the photo only when a frame was drawn.
                ARUtils.drawDateText(canvas, currentWidth, currentHeight, urlAR, getContext());
            }

            return bitmap;
        } catch (OutOfMemoryError error) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            return createMergedImage(bytes, sampleSize * 2);
        }
    }

    /**
     * Whenever a new bitmap is made, the source is recycled, so callers must use only the returned
     * bitmap. With no flip and 0 degrees, the source itself comes back. preScale after preRotate
     * applies the mirror before the rotation. Negative angles are accepted, as used for the date
     * stamp.
     */
    private Bitmap rotateAndFlip(Bitmap source, boolean flipHorizontal, int rotateDegree) {
        if (source == null) {
            return null;
        }
        if (flipHorizontal == false && rotateDegree == 0) {
            return source;
        }

        Bitmap result;
        Matrix rotMat = new Matrix();
        rotMat.preRotate(rotateDegree);

        if (flipHorizontal == true) {
            rotMat.preScale(-1.0f, 1.0f);
        }

        result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), rotMat, true);
        source.recycle();

        return result;
    }

    /**
     * Mirrors left-to-right and recycles the source. With flipHorizontal false, the source is
     * returned untouched.
     */
    private Bitmap flipImage(Bitmap source, boolean flipHorizontal) {
        if(flipHorizontal == false)
        {
            return source;
        }

        Bitmap result = source;
        Matrix m = new Matrix();
        m.preScale(-1, 1);

        result = Bitmap.createBitmap(source, 0, 0,
                source.getWidth(), source.getHeight(), m, true);
        source.recycle();

        return result;
    }

    /**
     * Applies a horizontal and then a vertical mirror, a net 180-degree turn. This happens only
     * when the angle is 0 or 180 for landscape AR, or 90 or 270 for portrait AR; otherwise the
     * source is returned unchanged and not recycled. Both intermediate bitmaps are recycled.
     */
    private Bitmap flipImage(Bitmap source, boolean flipHorizontal, int rotateDegree) {
        if(!flipHorizontal)
        {
            return source;
        }

        Bitmap result = source;

        boolean needFlip = false;

        if (isARLandscape) {
            needFlip = (rotateDegree == 0) || (rotateDegree == 180);
        }
        else {
            needFlip = (rotateDegree == 90) || (rotateDegree == 270);
        }

        if (!needFlip) {
            return result;
        }

        Matrix m = new Matrix();
        m.preScale(-1, 1);

        Bitmap mirrored = Bitmap.createBitmap(source, 0, 0,
                source.getWidth(), source.getHeight(), m, true);
        source.recycle();

        m = new Matrix();
        m.preScale(1, -1);

        result = Bitmap.createBitmap(mirrored, 0, 0,
                mirrored.getWidth(), mirrored.getHeight(), m, true);
        mirrored.recycle();

        return result;
    }

    /**
     * Mirrors the displayed overlay vertically for landscape AR and horizontally otherwise.
     * Applying it twice restores the original orientation.
     */
    private void flipARImage() {
        BitmapDrawable bmd = (BitmapDrawable) arImageView.getDrawable();
        // Without an AR image (none could be loaded) there is nothing to mirror.
        if (bmd == null) {
            return;
        }
        Bitmap bitmap = bmd.getBitmap();
        Matrix matrix = new Matrix();

        if (isARLandscape) {
            matrix.preScale(1.0f, -1.0f);
        }
        else {
            matrix.preScale(-1.0f, 1.0f);
        }

        Bitmap flippedBitmap = Bitmap.createBitmap(bitmap , 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        arImageView.setImageBitmap(flippedBitmap);
    }

    /**
     * Redraws the date text at dateBitmap's size, swapping width and height when the device is
     * sideways. It then turns the text back by the device angle and mirrors it for the front
     * camera. dateBitmap is not replaced, so later redraws keep the size set in initializeLayout.
     */
    private void flipDateStampText() {
        if (hasDateParam && dateBitmap != null) {
            int height = dateBitmap.getHeight();
            int width = dateBitmap.getWidth();
            Bitmap newBitmap = deviceOrientation.isSideways() ? ARUtils.drawDateText(null, height, width, urlAR, getContext()) : ARUtils.drawDateText(null, width, height, urlAR, getContext());
            Bitmap rotatedBitmap = rotateAndFlip(newBitmap, !isBackCamera, -deviceOrientation.getDegrees());
            dateImageView.setImageBitmap(rotatedBitmap);
        }
    }

    /**
     * Runs the merge off the UI thread, then reports on the UI thread; imageTask keeps it so
     * cancelMerge can stop it.
     */
    class CreateMergedImageTask extends AsyncTask<byte[], Void, Boolean> {
        private CreateMergedImageTask() {}

        @Override
        protected Boolean doInBackground(byte[]... arrays) {
            return saveMergedImage(arrays);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            handleResult(result);
        }

        /**
         * Runs on the worker thread. It saves to the internal file "tempOutputImage.jpg" only if
         * the task is still running and the merge produced a bitmap, and it recycles the bitmap
         * after saving.
         */
        protected Boolean saveMergedImage(byte[]... arrays) {
            boolean result = false;
            isTaskRunning = true;

            Bitmap mergeBitmap = createMergedImage(arrays[0], 1);

            if (isTaskRunning) {
                if (mergeBitmap != null) {
                    result = InternalDataUtils.saveImageInternal(getActivity(), mergeBitmap,
                            "tempOutputImage.jpg", Bitmap.CompressFormat.JPEG);

                    mergeBitmap.recycle();
                }
            }

            return result;
        }

        /**
         * isTaskRunning is read before being cleared, because a cleared flag means cancelMerge
         * ran; a file saved by a cancelled task is then deleted. Clearing isShutterPressed lets
         * the next preview start re-enable the buttons. On failure, a toast is shown and the
         * surface is hidden, then shown again on a later message-loop turn if the fragment is
         * still resumed.
         */
        protected void handleResult(Boolean result) {
            super.onPostExecute(result);
            boolean isTaskCanceled = !isTaskRunning;

            isShutterPressed = false;
            isTaskRunning = false;

            progressLayer.setVisibility(View.GONE);

            String formatString = "CreateMergedImageTask %s";
            String status;

            if (result) {
                status = "success";
            } else {
                status = "failed";
            }

            String.format(formatString, status);

            if (isTaskCanceled) {
                if (result) {
                    InternalDataUtils.deleteTempImageFile(getActivity(), "tempOutputImage.jpg");
                }
            }
            else {
                DebugTrace.logEvent(getActivity(), DebugKey.LINK_HANDLER_ARVIEWER_CAMERACAPTUREMERGE);
                DebugTrace.logEvent(getActivity(), DebugKey.LINK_HANDLER_ARVIEWER_CAMERACAPTURE);

                if (result) {
                    showPreviewScreen();
                }
                else {
                    int errorMsgId = ResourceUtils.getResourceId(getActivity(), "zclicker_ids_err_msg_failed_to_generate_image", ResourceType.STRING);
                    String errorMsgToDisplay = getString(errorMsgId);

                    AlertUtils.displayToast(getActivity(), errorMsgToDisplay);
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            surfaceView.setVisibility(View.GONE);
                            if (isResumed()){
                                surfaceView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Hands control to the activity, which shows the saved merged image.
     */
    private void showPreviewScreen() {
        ((ARViewerActivity) getActivity()).switchToPreviewFragment();
    }

    /**
     * Converts the raw sensor angle relative to the natural display rotation, then buckets it into
     * 90-degree sectors centered on each quarter turn. For example, raw 100 with ROTATION_90 gives
     * 190, which is ORIENTATION_180. Angles of 45 or less, or above 315, map to 0.
     */
    class OrientationListener extends OrientationEventListener {

        public OrientationListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // The sensor reports this value when the device lies flat, and the last known
            // orientation is kept.
            if (orientation == OrientationListener.ORIENTATION_UNKNOWN) {
                return;
            }

            switch (naturalOrientation) {
            case Surface.ROTATION_90:
                orientation += 90;
                orientation = orientation % 360;
                break;
            case Surface.ROTATION_180:
                orientation += 180;
                orientation = orientation % 360;
                break;
            case Surface.ROTATION_270:
                orientation = orientation + 270;
                orientation = orientation % 360;
                break;
            }

            DeviceOrientation newOrientation = DeviceOrientation.ORIENTATION_0;

            if (orientation > 45 && orientation <= 135) {
                newOrientation = DeviceOrientation.ORIENTATION_90;
            } else if (orientation > 135 && orientation <= 225) {
                newOrientation = DeviceOrientation.ORIENTATION_180;
            } else if (orientation > 225 && orientation <= 315) {
                newOrientation = DeviceOrientation.ORIENTATION_270;
            }

            if (newOrientation == deviceOrientation) {
                return;
            }

            // Changes during a capture are dropped, so the merge uses the orientation from the
            // moment of capture.
            if (!isShutterPressed) {
                deviceOrientation = newOrientation;

                String formatString = "current device orientation:%s, natural device orientation:%s";
                String.format(formatString, deviceOrientation, naturalOrientation);

                flipDateStampText();
            }
        }
    }

    /**
     * The dialog is built once and kept in the field, so repeated resumes while permission is
     * denied do not stack dialogs.
     */
    private void showDeniedCameraPermissionErrorDialog() {
        if (cameraPermissionErrorDialog == null) {
            String appName = ResourceUtils.getShortAppName(getActivity());
            int errorMsgFormatId = ResourceUtils.getResourceId(getActivity(), "zclicker_ids_err_msg_camera_permission_not_granted_android", ResourceType.STRING);
            String errorMsgFormatString = getString(errorMsgFormatId);
            String errorMessageToDisplay = String.format(errorMsgFormatString, appName);

            cameraPermissionErrorDialog = AlertUtils.createErrorDialog(getActivity(), null, null, errorMessageToDisplay);
            if (cameraPermissionErrorDialog != null) {
                cameraPermissionErrorDialog.show();
            }
        }
    }

    /**
     * Clearing the field lets a later denial build and show a fresh dialog.
     */
    public void hideDeniedCameraPermissionErrorDialog() {
        if (cameraPermissionErrorDialog != null && cameraPermissionErrorDialog.isShowing()) {
            cameraPermissionErrorDialog.dismiss();
            cameraPermissionErrorDialog = null;
        }
    }

    /**
     * Compares the height of the buttons bar plus a preview of imageHeight with the cameraLayer
     * height. If they are too tall, the bar shrinks to the remaining space and drops its vertical
     * padding when it is no taller than the flash button. If they are short, half the gap becomes
     * the top margin and is returned. For example, bar 300, image 1440 and layer 1920 give -180,
     * so the margin is 90.
     */
    private int adjustCameraPreview(int imageHeight) {
        int diffHeight = this.buttonsBar.getHeight() + imageHeight  - this.cameraLayer.getHeight();
        int topMargin = 0;

        if (diffHeight > 0) {
            int flashBtnHeight = flashButton.getHeight();

            ViewGroup.LayoutParams layoutBar = this.buttonsBar.getLayoutParams();
            layoutBar.height = this.cameraLayer.getHeight() - imageHeight;
            this.buttonsBar.setLayoutParams(layoutBar);

            if (layoutBar.height <= flashBtnHeight) {
                this.buttonsBar.setPadding(this.buttonsBar.getPaddingLeft(), 0, this.buttonsBar.getPaddingRight(), 0);
            }
        }
        else if (diffHeight < 0) {
           ViewGroup.MarginLayoutParams  cameraLayout = (ViewGroup.MarginLayoutParams ) this.cameraLayer.getLayoutParams();
            topMargin = Math.abs(diffHeight / 2);
            cameraLayout.topMargin = topMargin;

            if (isSquareCamera) {
                cameraLayout.height = imageHeight;
                ViewGroup.MarginLayoutParams surfaceLayout = (ViewGroup.MarginLayoutParams) surfaceView.getLayoutParams();
                surfaceLayout.topMargin = (surfaceLayout.width - surfaceLayout.height) / 2;
            }
        }

        return topMargin;
    }

    /**
     * Aspect-fits a 4:3 portrait or square preview container into cameraLayer, then fits the AR
     * image inside it. For example, with a 1080x1920 layer, the ratio 1.78 exceeds 4/3, so the
     * container is 1080x1440. A 1080x1920 image then gets height 1440, width 810, and left margin
     * (1080 - 810) / 2 = 135.
     */
    private void initializeLayout(int baseWidth, int baseHeight) {

        float layoutRatio = (float)cameraLayer.getHeight() / (float)cameraLayer.getWidth();

        float aspectRatio = isSquareCamera ? 1.0f: 4.0f / 3.0f;
        float imageRatio = (float) (baseHeight) / (float)baseWidth;

        // When the layer is relatively wider than the preview ratio, height is the limit and the
        // container is narrowed.
        boolean preferSqueezeView = aspectRatio >= layoutRatio;

        int containerWidth = preferSqueezeView ? (int) (cameraLayer.getHeight() / aspectRatio) : cameraLayer.getWidth();
        int containerHeight = preferSqueezeView ? cameraLayer.getHeight() : (int) (cameraLayer.getWidth() * aspectRatio);

        int width;
        int height;

        // If ar image ratio is greater than (or equal to)camera preview ratio, use parent height then calculate the new width
        if (imageRatio >= aspectRatio) {
            height = containerHeight;
            width = (int) (height / imageRatio);
        }
        // If ar image ratio is less than camera preview ratio, use parent width then calculate the new height
        else {
            width = containerWidth;
            height = (int) (width * imageRatio);
        }

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) arImageView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;

        // When squeezed, the overlay is centered in the full layer height. Otherwise
        // adjustCameraPreview repositions the layer, and its margin is added to the overlay's own
        // centering.
        if (preferSqueezeView) {
            int topMargin = (cameraLayer.getHeight() - height) / 2;
            layoutParams.topMargin = topMargin;
        }
        else {
            int topMarginOfCameraPreview = adjustCameraPreview(containerHeight);
            int topMargin = (containerHeight - height) / 2 + topMarginOfCameraPreview;
            layoutParams.topMargin = topMargin;
        }

        int leftMargin = (cameraLayer.getWidth() - width) / 2;
        layoutParams.leftMargin = leftMargin;

        this.buttonsBar.setVisibility(View.VISIBLE);
        this.progressLayer.setVisibility(View.GONE);

        arImageView.setLayoutParams(layoutParams);
        // For square frames, the date view shares the overlay's layout params and exactly covers
        // it. Otherwise, in the unsqueezed case, it is moved up by the height of the buttons bar.
        if(isSquareCamera)
        {
            dateImageView.setLayoutParams(layoutParams);
        }
        else {
            if (!preferSqueezeView) {
                ViewGroup.MarginLayoutParams dateLayoutParams = (ViewGroup.MarginLayoutParams) dateImageView.getLayoutParams();
                dateLayoutParams.topMargin = -buttonsBar.getHeight();
                dateImageView.setLayoutParams(dateLayoutParams);
            }
        }

        // The date is drawn at the container size, with dimensions swapped when sideways, then
        // turned back and mirrored for the front camera. It is kept in dateBitmap for later
        // redraws by flipDateStampText.
        dateBitmap = deviceOrientation != null && deviceOrientation.isSideways() ? ARUtils.drawDateText(null, containerHeight, containerWidth, urlAR, getContext()) : ARUtils.drawDateText(null, containerWidth, containerHeight, urlAR, getContext());
        if (dateBitmap != null) {
            dateBitmap = rotateAndFlip(dateBitmap, !isBackCamera, -deviceOrientation.getDegrees());
            dateImageView.setImageBitmap(dateBitmap);
        }

        DebugTrace.logEvent(getActivity(), DebugKey.LINK_HANDLER_ARVIEWER_CAMERA);
    }

    /**
     * Clears the flag before cancelling, so the task's checkpoints and handleResult all see the
     * cancellation. cancel(true) may also interrupt the worker thread. Resets the shutter state
     * and hides the progress layer.
     */
    public void cancelMerge() {
        isTaskRunning = false;

        if (imageTask != null) {
            imageTask.cancel(true);
            imageTask = null;
        }

        isShutterPressed = false;
        progressLayer.setVisibility(View.GONE);
    }

    /**
     * Reports whether a capture or merge is currently in progress.
     */
    public boolean isTaskRunning() {
        return isTaskRunning;
    }
}
