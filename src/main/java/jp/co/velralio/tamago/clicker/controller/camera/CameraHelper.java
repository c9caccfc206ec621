/*
 * Wraps the Android Camera2 API around a SurfaceView and drives it from the surface's lifecycle.
 * When the surface is created, a handler thread starts. When the surface reports its size, the
 * code picks a camera facing the requested way, sizes a JPEG ImageReader and a preview, resizes
 * the view and opens the device. Opening the device builds a capture session over both surfaces,
 * with a repeating preview request. A picture is taken by a state machine in mState, which each
 * partial and final capture result advances through focus lock and optional precapture or flash
 * metering to one still capture into the reader. onListenerImageReceive then rebuilds the preview,
 * and releaseCamera tears everything down.
 */
package jp.co.velralio.tamago.clicker.controller.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.ui.DimensionUtils;
import jp.co.velralio.tamago.clicker.view.custom.SeekBarSetupDelegate;

/**
 * Registers itself on the view's holder in the constructor, so surfaceCreated, surfaceChanged and
 * surfaceDestroyed decide when handlers start, the camera opens and everything is released.
 */
public class CameraHelper implements SurfaceHolder.Callback {


    static final String TAG = CameraHelper.class.getSimpleName();
    /**
     * FILL leaves the view's layout untouched; FIT_XY and CROP_CENTER make configureTransform
     * resize and center the view to the preview's aspect ratio.
     */
    public enum ScaleType {FILL, FIT_XY, CROP_CENTER}
    /**
     * Capture states held in mState. processCaptureResult acts only on the waiting states.
     * STATE_PREVIEW and STATE_PICTURE_TAKEN are the idle states from which the rvs methods may
     * start a new capture.
     */
    private static final int STATE_PREVIEW = 0;
    private static final int STATE_WAITING_CAPTURE = 1;
    private static final int STATE_WAITING_CAPTURE_FLASH = 2;
    private static final int STATE_WAITING_PRECAPTURE = 3;
    private static final int STATE_WAITING_PRECAPTURE_FLASH = 4;
    private static final int STATE_WAITING_NON_PRECAPTURE = 5;
    private static final int STATE_PICTURE_TAKEN = 6;

    /**
     * Written by processCaptureResult on the camera handler thread and by the public focus and
     * capture methods on the caller's thread.
     */
    private int mState = STATE_PREVIEW;

    /**
     * maxImages for the JPEG ImageReader: at most this many images can be acquired and not yet
     * closed at one time.
     */
    private static final int IMAGE_READER_MAX = 3;
    private Context context;
    private SurfaceView surface;
    private ScaleType scaleType;
    private int pictureQuality;
    private SurfaceHolder holder;
    private String mCameraId;
    private HandlerThread mCameraHandlerThread;
    private Handler mCameraHandler;
    /**
     * Created inside processCaptureResult, which runs on the camera handler thread, so it binds to
     * that thread's looper. captureStillPicture, resetFocusMode and releaseCamera cancel it, so a
     * scheduled forced capture cannot fire after a real one.
     */
    private Handler mForceCaptureHandler;

    /**
     * Set by setUpCameraOutputs and read by configureTransform and switchCamera; it keeps its old
     * value when no preview size is found.
     */
    private Size mPreviewSize;

    private ImageReader mImageReader;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    private CaptureRequest mPreviewRequest;
    /**
     * Shared by the focus, flash, precapture and zoom methods. A key that one of them sets (AF
     * trigger, precapture trigger, flash mode, crop region) stays on every later request built
     * from it until another method overwrites it. createCameraPreviewSession replaces it with a
     * fresh preview template.
     */
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private ImageReader.OnImageAvailableListener imgAvailableCallback = null;
    private OnCameraManagerErrorListener cameraManagerErrorListener = null;
    private OnCameraManagerOnFocusListener cameraManagerOnFocusListener = null;
    private OnCameraManagerOnPreviewListener cameraManagerOnPreviewListener = null;
    private SeekBarSetupDelegate setupDelegate = null;
    private OnCameraCapabilitiesListener capabilitiesListener = null;

    private int mSensorOrientation;
    private boolean flashAvailable;
    /**
     * zoomRect is the crop region currently applied, with null meaning none. zoomLevel is the
     * requested seek bar value. zoomOrig is the camera's max digital zoom, and maxZoom is ten
     * times that (for example 4.0 gives 40).
     */
    private Rect zoomRect = null;
    private int zoomLevel = 0;
    private boolean autofocusAvailable;
    private boolean zoomAvailable;
    private float zoomOrig = 0;
    private float maxZoom  = 0;

    /**
     * forceFocusCount counts focus restarts while in STATE_WAITING_CAPTURE. lastResetFocusTime is
     * the elapsedRealtime of the last restart; because it starts at 0, the first check always
     * passes.
     */
    private long forceFocusCount = 0;
    private long lastResetFocusTime = 0;

    /**
     * Display rotation to degrees, combined with the sensor orientation in getOrientation.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
  /**
   * isAR changes how sizes are chosen, whether the constructor allows flash, and whether
   * captureStillPicture stops the preview first.
   */
  private boolean isAR = false;
    private boolean isBackCamera = false;

    /**
     * isFlashFired latches a FLASH_STATE_FIRED result until resetFocusMode or releaseCamera clears
     * it.
     */
    private boolean isFlashFired = false;
    private boolean isFlashEnabled = false;
    /**
     * isCameraConfigured is true only after the repeating preview request has been submitted;
     * every focus, capture and zoom method checks it.
     */
    private boolean isCameraConfigured = false;
    /**
     * isCameraSwitched and isSurfaceCropped are set and never cleared by the code shown, so
     * configureTransform resizes the view at most once.
     */
    private boolean isCameraSwitched = false;
    private boolean isCameraOpened = false;
    private boolean isSurfaceReady = false;
    private boolean isSurfaceCropped = false;
    /**
     * isInitialized blocks a second openCamera while one is pending or open; it is cleared by
     * releaseCamera or a failed open.
     */
    private boolean isInitialized = false;
    /**
     * isCapturing is true from a still-capture submit until that capture's own callback reports
     * completion or failure.
     */
    private boolean isCapturing = false;
    private boolean isPreCapturing = false;
    private boolean isLandscape = false;
    /**
     * isRVSRetrying is set by rvsRetryFocusMode and cleared once an image is received or the
     * camera is released; it loosens the throttle in STATE_WAITING_CAPTURE.
     */
    private boolean isRVSRetrying = false;
    private String HANDLER_TAG = "CAMERA_HELPER_THREAD";

    static {
        // For example, ROTATION_0 maps to 90, so with a sensor orientation of 90, getOrientation
        // gives (90 + 90 + 270) % 360 = 90.
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    public interface OnCameraManagerErrorListener {
        /**
         * Receives a readable message for permission, configure, open and Camera2 support
         * failures.
         */
        void cannotStartCameraError(String err_msg);
    }

    public interface OnCameraCapabilitiesListener {
        /**
         * onCameraCapabilitiesCheck fires once setUpCameraOutputs has chosen a camera;
         * onRetrieveCameraPictureSize receives the chosen JPEG size.
         */
        void onCameraCapabilitiesCheck(boolean flashAvailable, boolean zoomAvailable);
        void onRetrieveCameraPictureSize(Size size);
    }

    public interface OnCameraManagerOnFocusListener {
        /**
         * onStartCameraFocus fires when a still capture is submitted, onStopCameraFocus when
         * onListenerImageReceive runs, and onFindingCameraFocus when rvsRetryFocusMode starts.
         */
        void onStartCameraFocus();
        void onStopCameraFocus();
        void onFindingCameraFocus();
    }

    public interface OnCameraManagerOnPreviewListener {
        /**
         * Fires right after the device opens; session creation is asynchronous, so the preview may
         * not be streaming yet.
         */
        void onStartCameraPreview();
    }

    //用于按面积比较尺寸大小的内部类
    static class AreaComparator implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // The two areas are multiplied as long values, and signum turns their difference into
            // a comparator result without an int cast truncating it.
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /**
     * Passed to openCamera with a null handler, so these callbacks run on the looper of the thread
     * that called initializeCamera.
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            isCameraOpened = true;
            mCameraDevice = cameraDevice;
            // The session needs mImageReader, which setUpCameraOutputs created before openCamera
            // was called.
            createCameraPreviewSession();

            if(cameraManagerOnPreviewListener != null) {
                cameraManagerOnPreviewListener.onStartCameraPreview();              // カメラプレビュー開始時の処理
            }
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            // Only the reference is dropped here; isCameraOpened stays true until onClosed
            // arrives.
            cameraDevice.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            cameraDevice.close();
            mCameraDevice = null;
        }

        @Override
        public void onClosed(CameraDevice camera) {
            // surfaceChanged checks this flag on older devices and refuses to reopen while it is
            // still true.
            isCameraOpened = false;
        }
    };

    /**
     * Used by both the repeating preview and every trigger capture, and both partial and final
     * results are routed through processCaptureResult, so a state can advance on a partial result.
     */
    private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {

        private void processCaptureResult(CaptureResult partialResult) {
            // Any of these three may be null when the device does not report that key, and each
            // branch below treats null as ready.
            Integer afState = partialResult.get(CaptureResult.CONTROL_AF_STATE);
            Integer aeState = partialResult.get(CaptureResult.CONTROL_AE_STATE);
            Integer flashState = partialResult.get(CaptureResult.FLASH_STATE);
            switch (mState) {
                case STATE_WAITING_CAPTURE: {
                    // A null AF state means the device gives no focus feedback, so the capture
                    // happens at once.
                    if (afState == null) {
                        mState = STATE_PICTURE_TAKEN;
                        captureStillPicture();
                    } else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState ||
                            CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState ||
                            afState == CaptureResult.CONTROL_AF_STATE_INACTIVE) {
                        if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                            mState = STATE_PICTURE_TAKEN;
                            captureStillPicture();
                        } else {
                            // runPrecaptureSequence moves mState to STATE_WAITING_PRECAPTURE;
                            // isPreCapturing then lets STATE_WAITING_NON_PRECAPTURE capture on its
                            // first result even if AE still reports PRECAPTURE.
                            runPrecaptureSequence();
                            isPreCapturing = true;
                        }
                    } else {
                        // retry focus after 700 msecs while passive scanning, else after 400 msecs
                        int focusWait = (afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN) ? AppConstants.RVS_CAMERA_FOCUS_RESTART_TIME_THRESHOLD_FINDING : AppConstants.RVS_CAMERA_FOCUS_RESTART_TIME_THRESHOLD_AFTER_FIND;
                        // Restarts focus only once focusWait milliseconds have passed since the
                        // last restart, or on every result while retrying. The first restart only
                        // counts (forceFocusCount goes from 0 to 1); later ones resend the AF
                        // start trigger through startFocusMode.
                        if ((SystemClock.elapsedRealtime() - lastResetFocusTime >= focusWait) || isRVSRetrying) {
                            lastResetFocusTime = SystemClock.elapsedRealtime();
                            if (forceFocusCount > 0) {
                                startFocusMode();
                            }
                            forceFocusCount++;
                            // While retrying, any AF state other than passive scan forces the
                            // capture; otherwise the capture is forced when the count reaches its
                            // threshold. mState becomes STATE_PICTURE_TAKEN before the delay, so
                            // later results do not re-enter this branch.
                            if ((isRVSRetrying && CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN != afState) ||
                                    forceFocusCount >= AppConstants.RVS_CAMERA_FOCUS_RESTART_COUNT_THRESHOLD) {
                                // force capture after 3 focus resets, or while RVS retrying.
                                mState = STATE_PICTURE_TAKEN;
                                forceFocusCount = 0;
                                mForceCaptureHandler = new Handler();
                                mForceCaptureHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        captureStillPicture();
                                    }
                                }, AppConstants.RVS_CAMERA_FORCE_CAPTURE_THRESHOLD);
                            }
                        }
                    }
                    break;
                }
                case STATE_WAITING_PRECAPTURE: {
                    // Waits until AE shows it has entered or finished its precapture metering,
                    // then hands off to the next state, which waits for AE to leave it.
                    if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE || aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED || aeState == CaptureRequest.CONTROL_AE_STATE_CONVERGED || aeState == CaptureResult.CONTROL_AE_STATE_LOCKED) {
                        mState = STATE_WAITING_NON_PRECAPTURE;
                    }
                    break;
                }
                case STATE_WAITING_NON_PRECAPTURE: {
                    // Captures once AE is no longer precapturing, or at once when the precapture
                    // was started from STATE_WAITING_CAPTURE.
                    if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE || isPreCapturing) {
                        isPreCapturing = false;
                        mState = STATE_PICTURE_TAKEN;
                        captureStillPicture();
                    }
                    break;
                }
                case STATE_WAITING_CAPTURE_FLASH: {
                    // Captures only after the flash has been seen firing and AE reports one of
                    // these states.
                    if (isFlashFired && (aeState == null
                            || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED
                            || aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED
                            || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE)) {
                        mState = STATE_PICTURE_TAKEN;
                        captureStillPicture();
                    }
                    break;
                }
                case STATE_WAITING_PRECAPTURE_FLASH: {
                    // Latched because later results may no longer report FIRED.
                    if (flashState != null && flashState == CaptureRequest.FLASH_STATE_FIRED) {
                        isFlashFired = true;
                    }
                    // Moves on once the flash has fired and AF has left the inactive and
                    // passive-unfocused states.
                    if (isFlashFired && afState != null &&
                            afState != CaptureRequest.CONTROL_AF_STATE_INACTIVE &&
                            afState != CaptureRequest.CONTROL_AF_STATE_PASSIVE_UNFOCUSED) {
                        mState = STATE_WAITING_CAPTURE_FLASH;
                    }
                    break;
                }
            }

        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            processCaptureResult(partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            processCaptureResult(result);
        }
    };


    /**
     * Defaults to a non-AR, back-facing camera.
     */
    public CameraHelper(Context context, SurfaceView surface, ScaleType scaleType, int pictureQuality) {
        this(context, surface, scaleType, pictureQuality, false, true);
    }

    /**
     * context must be an Activity, because it is cast to one here and in the capture and setup
     * paths.
     */
    public CameraHelper(Context context, SurfaceView surface, ScaleType scaleType, int pictureQuality, boolean isAR, boolean isBackCamera) {
        this.context = context;
        this.surface = surface;
        this.scaleType = scaleType;
        this.pictureQuality = pictureQuality;

        holder = surface.getHolder();
        holder.addCallback(this);

        Activity activity = ((Activity) context);
        autofocusAvailable = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
        // This value holds only until setUpCameraOutputs replaces it with the chosen camera's
        // FLASH_INFO_AVAILABLE.
        flashAvailable = isAR && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        this.isAR = isAR;
        this.isBackCamera = isBackCamera;
    }

    /**
     * Sets only the AE mode; other keys already on the builder, such as FLASH_MODE, keep their
     * values.
     */
    private void applyDefaultAutoExposureSetting(CaptureRequest.Builder requestBuilder) {
        requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
    }

    /**
     * Callers set mState to STATE_PICTURE_TAKEN first. It returns without doing anything if the
     * activity is finishing, there is no device, a capture is in flight or the session is not
     * configured.
     */
    private void captureStillPicture() {
        try {
            Activity activity = (Activity) context;
            if (activity == null || AppUtils.isActivityContextFinishing(context)) {
                return;
            }

            if (mCameraDevice == null || isCapturing || !isCameraConfigured) {
                return;
            }
            // Set before the request is built, so the state machine and a delayed forced capture
            // racing to this method yield only one capture.
            isCapturing = true;
            if(cameraManagerOnFocusListener != null) {
                cameraManagerOnFocusListener.onStartCameraFocus();  // カメラフォーカス開始
            }

            // Cancels a pending forced capture so that it cannot fire a second capture after this
            // one completes.
            if (mForceCaptureHandler != null) {
                mForceCaptureHandler.removeCallbacksAndMessages(null);;
            }

            final CaptureRequest.Builder captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // The JPEG lands in mImageReader, whose listener is imgAvailableCallback.
            captureBuilder.addTarget(mImageReader.getSurface());
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

            // Camera2 applies FLASH_MODE only when the AE mode is ON or OFF, so AE is set to ON
            // alongside torch mode.
            if (flashAvailable && isFlashEnabled) {
                captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            } else {
                applyDefaultAutoExposureSetting(captureBuilder);
            }

            // Applies the same crop as the preview, so the still capture matches the zoomed view.
            if(zoomRect != null) {
                captureBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
            }

            // Orientation
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, getOrientation(rotation));

            // A separate callback, so this capture's results only clear isCapturing and do not
            // feed the state machine.
            CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    isCapturing = false;
                }

                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    isCapturing = false;
                }
            };


            // Outside AR mode, the preview stops and pending captures are aborted before the still
            // capture, so the preview stays frozen until the session is rebuilt; in AR mode the
            // preview keeps streaming.
            if (!isAR) {
                mCaptureSession.stopRepeating();
                mCaptureSession.abortCaptures();
            }
            mCaptureSession.capture(captureBuilder.build(), captureCallback, mCameraHandler);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Skipped for FILL, after a camera switch, and once the view has already been resized.
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        if (scaleType != ScaleType.FILL && !isCameraSwitched && !isSurfaceCropped) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) surface.getLayoutParams();

            int width = mPreviewSize.getWidth();
            int height = mPreviewSize.getHeight();

            int surfaceWidth;
            int surfaceHeight;
            int leftMargin;
            int topMargin;

            // Camera sizes are landscape (width longer than height), so ratioCur is usually above
            // 1, while a portrait view gives ratioSrc below 1.
            float ratioSrc = (float) viewWidth / viewHeight;
            float ratioCur = (float) width / height;
            boolean isFiXY = false;
            if (scaleType == ScaleType.CROP_CENTER) {
                isFiXY = isLandscape ? ratioSrc > ratioCur : true;
            } else if (scaleType == ScaleType.FIT_XY) {
                // Portrait FIT_XY example: view 1080x2340 and preview 1920x1080 give ratioSrc 0.46
                // and 1/ratioCur 0.5625, so isFiXY is true, the width stays 1080 and the height
                // becomes 1080*1920/1080 = 1920.
                isFiXY = isLandscape ? ratioSrc < ratioCur : ratioSrc < 1 / ratioCur;
            }
            if (isLandscape) {
                if (isFiXY) {
                    params.width = viewWidth;
                    surfaceHeight = (int) (viewWidth * ((float) height / width));
                    params.height = surfaceHeight;
                } else {
                    params.height = viewHeight;
                    surfaceWidth = (int) (viewHeight * ((float) width / height));
                    params.width = surfaceWidth;
                }
            } else {
                // In portrait the preview's long side runs along the view's height, so width and
                // height are swapped in the scale factors.
                if (isFiXY) {
                    params.width = viewWidth;
                    surfaceHeight = (int) (viewWidth * ((float) width / height));
                    params.height = surfaceHeight;
                } else {
                    params.height = viewHeight;
                    surfaceWidth = (int) (viewHeight * ((float) height / width));
                    params.width = surfaceWidth;
                }
            }

            // Centers the view in its parent; a view larger than its parent gets negative margins
            // (for example parent 1080, view 1440 gives -180), which crop it evenly.
            leftMargin = (((ViewGroup)surface.getParent()).getWidth() - params.width) / 2;
            topMargin= (((ViewGroup)surface.getParent()).getHeight() - params.height) / 2;

            params.leftMargin = leftMargin;
            // FIT_XY keeps the existing top margin, so only horizontal centering applies.
            if(scaleType != ScaleType.FIT_XY) {
                params.topMargin = topMargin;
            }


            surface.setLayoutParams(params);

            isSurfaceCropped = true;
        }
    }

    /**
     * Runs when the device opens and after each received image; it needs both the device and the
     * ImageReader. The session includes the reader's surface, so still captures can target it
     * without reconfiguring.
     */
    private void createCameraPreviewSession() {
        try {
            if(mCameraDevice == null || mImageReader == null) {
                return;
            }
            // Cleared first, so that focus, capture and zoom calls are refused until onConfigured
            // has restarted the preview.
            isCameraConfigured = false;
            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.addTarget(holder.getSurface());
            mCameraDevice.createCaptureSession(Arrays.asList(mImageReader.getSurface(), holder.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                    // The device may have been closed or lost while the session was being
                    // configured.
                    if (mCameraDevice == null) {
                        return;
                    }

                    mCaptureSession = cameraCaptureSession;
                    try {
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

                        applyDefaultAutoExposureSetting(mPreviewRequestBuilder);

                        // Reuses the active crop, or builds one from a level that setZoom stored
                        // while the session was not ready.
                        if(zoomRect != null) {
                            mPreviewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
                        } else if (zoomLevel != 0) {
                            zoomRect = getZoomRect(zoomLevel);
                            mPreviewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
                        }
                        mPreviewRequest = mPreviewRequestBuilder.build();

                        // Preview frames go through mCaptureCallback, so the repeating request is
                        // what drives the state machine between triggers.
                        mCaptureSession.setRepeatingRequest(mPreviewRequest, mCaptureCallback, mCameraHandler);

                        isCameraConfigured = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                    // isCameraConfigured stays false, so the capture paths remain blocked.
                    if(cameraManagerErrorListener != null) {
                        cameraManagerErrorListener.cannotStartCameraError("Cannot Configure Camera");
                    }
                }
            }, mCameraHandler);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Compares each size's width/height ratio with the target's long/short ratio, and returns null
     * if the list is empty or, outside AR, every winner is too large. Example target 1280x720
     * (ratio 1.78): 1920x1080 matches exactly and fits within 2560x1440, so it wins, while
     * 3840x2160 is rejected as too large.
     */
    private Size getNearestSizeInAspectRatio(List<Size> sizes, int targetWidth, int targetHeight) {
        float targetRatio = Math.max(targetWidth, targetHeight) / (float) Math.min(targetWidth, targetHeight);
        float nearestRatio = 0;
        float ratio;
        Size nearestSize = null;
        for(Size currSize : sizes) {
            ratio = ((float)currSize.getWidth()/currSize.getHeight());
            // closer aspect ratio wins; on a tie, the larger area (AR) or the closer width
            boolean isAspectRatioFound = nearestSize == null ||
                    Math.abs(ratio - targetRatio) < Math.abs(nearestRatio - targetRatio) ||
                    Math.abs(ratio - targetRatio) == Math.abs(nearestRatio - targetRatio) && (
                            isAR ?
                                    (currSize.getWidth() * currSize.getHeight()) > (nearestSize.getWidth() * nearestSize.getHeight()) :
                                    Math.abs(currSize.getWidth() - Math.max(targetWidth, targetHeight)) <
                                    Math.abs(nearestSize.getWidth() - Math.max(targetWidth, targetHeight))
                    );

            if (!isAR && isAspectRatioFound) {
                // The size cap is checked only for a candidate that already beats the current
                // best, and a rejected candidate leaves the best unchanged.
                isAspectRatioFound = currSize.getWidth() <= 2 * targetWidth && currSize.getHeight() <= 2 * targetHeight;
            }
            if (isAspectRatioFound) {
                nearestRatio = ratio;
                nearestSize = currSize;
            }
        }
        return nearestSize;
    }

    private int getOrientation(int rotation) {
        // Rotation ROTATION_90 with sensor orientation 90 gives (0 + 90 + 270) % 360 = 0.
        return (ORIENTATIONS.get(rotation) + mSensorOrientation + 270) % 360;
    }

    /**
     * Returns the full active array for level 0, a centered crop for levels from 2 up to maxZoom,
     * and null otherwise (including level 1) or when the characteristics cannot be read.
     */
    private Rect getZoomRect(int level) {
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

            CameraCharacteristics characteristics = manager.getCameraCharacteristics(mCameraId);
            Rect rect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            if(rect != null && level <= maxZoom && level > 1) {
                int minWidth = (int)(rect.width()/maxZoom);
                int minHeight = (int)(rect.height()/maxZoom);
                int difWidth = rect.width() - minWidth;
                int difHeight = rect.height() - minHeight;
                // Example: a 4000x3000 array with maxZoom 40 and level 10 gives minWidth 100,
                // difWidth 3900 and cropWidth (3900/40 cut to 97) * 5 = 485. Because level/2 is
                // integer division, levels 10 and 11 give the same crop.
                int cropWidth = (int)(difWidth/maxZoom)*(level/2);
                int cropHeight = (int)(difHeight/maxZoom)*(level/2);
                // Rounds each inset down to a multiple of 4, for example 485 becomes 484 and 365
                // becomes 364.
                cropWidth -= cropWidth & 3;
                cropHeight -= cropHeight & 3;
                return new Rect(cropWidth, cropHeight, rect.width() - cropWidth, rect.height() - cropHeight);
            } else if (level == 0) {
                return new Rect(0, 0, rect.width(), rect.height());
            }
        } catch (Exception err) {
            // zoom region unavailable
        }

        return null;
    }

    /**
     * Returns early unless the surface is ready and no camera is open or being opened.
     * setUpCameraOutputs must run before configureTransform, because the transform reads
     * mPreviewSize.
     */
    private void initializeCamera(int width, int height) {
        if (!isSurfaceReady || isInitialized || isCameraConfigured) {
            return;
        }

        // releaseCamera has quit the handler thread, so a fresh one is started; because
        // isCameraSwitched is never cleared, this happens on every later call too.
        if(isCameraSwitched) {
            releaseHandlers();
            initializeHandlers();
        }

        if(ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if(cameraManagerErrorListener != null) {
                cameraManagerErrorListener.cannotStartCameraError("Camera Permission not Granted");
            }
            return;
        }

        if (AppUtils.isActivityContextFinishing(context)) {
            return;
        }

        setUpCameraOutputs(width, height);
        configureTransform(width, height);
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if(manager == null) {
            return;
        }
        try {
            // Set before openCamera, so repeated surfaceChanged calls made while the open is
            // pending return early.
            isInitialized = true;
            manager.openCamera(mCameraId, mStateCallback, null);
        } catch (CameraAccessException err) {
            isInitialized = false;
            err.printStackTrace();
            if(cameraManagerErrorListener != null) {
                cameraManagerErrorListener.cannotStartCameraError("Cannot Start Camera");
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    private void initializeHandlers() {
        // Each call starts a new thread whose looper backs mCameraHandler for session and capture
        // callbacks.
        mCameraHandlerThread = new HandlerThread(HANDLER_TAG);
        mCameraHandlerThread.start();
        mCameraHandler = new Handler(mCameraHandlerThread.getLooper());
    }

    /**
     * Clamps to 0 up to (maxZoom - zoomOrig) - 1; with zoomOrig 4 and maxZoom 40, a level of 50
     * becomes 35 and -3 becomes 0.
     */
    private int normalizeZoomLevel(int level) {
        if (level < 0) {
            return 0;
        } else if (level >= maxZoom - zoomOrig) {
            return (int) (maxZoom - zoomOrig) - 1;
        }
        return level;
    }

    private void releaseHandlers() {
        try {
            if (mCameraHandlerThread != null) {
                // quitSafely lets already queued messages run, and join waits for the thread to
                // end before the references are dropped.
                mCameraHandlerThread.quitSafely();
                mCameraHandlerThread.join();

                mCameraHandlerThread = null;
                mCameraHandler = null;
            }
        } catch (InterruptedException err) {
            // interrupted while waiting for the handler thread
        }
    }

    /**
     * First sends one request that cancels any AF trigger with the torch on, then sets mState,
     * then installs a repeating request carrying AF start and AE precapture start. Results from
     * the first request are therefore already handled as STATE_WAITING_PRECAPTURE_FLASH.
     */
    private void runCaptureWithFlash() {
        if (mCameraDevice == null || mPreviewRequestBuilder == null || mCaptureSession == null || !isCameraConfigured) {
            return;
        }
        try {
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            mCaptureSession.capture(mPreviewRequestBuilder.build(), mCaptureCallback, mCameraHandler);

            mState = STATE_WAITING_PRECAPTURE_FLASH;

            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mCaptureCallback, mCameraHandler);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Sends the precapture trigger once; mState is set before the submit so the first result is
     * handled as STATE_WAITING_PRECAPTURE. The trigger key stays on the shared builder.
     */
    private void runPrecaptureSequence() {
        if (mCameraDevice == null || mPreviewRequestBuilder == null || mCaptureSession == null || !isCameraConfigured) {
            return;
        }
        try {
            applyDefaultAutoExposureSetting(mPreviewRequestBuilder);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);

            mState = STATE_WAITING_PRECAPTURE;
            mCaptureSession.capture(mPreviewRequestBuilder.build(), mCaptureCallback, mCameraHandler);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Uses the first camera in the id list that does not face the other way and has a stream map,
     * then returns. setImageAvailableCallback and setSetupDelegate must already have been called.
     */
    private void setUpCameraOutputs(int width, int height) {
        if (AppUtils.isActivityContextFinishing(context)) {
            return;
        }
        Activity activity = (Activity) context;
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if(manager == null) {
            return;
        }
        try {
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);

                // skip cameras facing the other way than requested
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // A camera whose facing is external or unreported passes both checks.
                if (isBackCamera && facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    continue;
                } else if (!isBackCamera && facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    continue;
                }
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) {
                    continue;
                }

                int targetWidth = AppConstants.CAMERA_TARGET_WIDTH;
                int targetHeight = AppConstants.CAMERA_TARGET_HEIGHT;
                if (isAR) {
                    targetWidth = AppConstants.ARCAMERA_RATIO_WIDTH;
                    targetHeight = AppConstants.ARCAMERA_RATIO_HEIGHT;
                }

                Size jpegSize = getNearestSizeInAspectRatio(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), targetWidth, targetHeight);
                if (jpegSize == null) {
                    // Falls back to the smallest JPEG size by area when no size passes the ratio
                    // and size checks.
                    jpegSize = Collections.min(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), new AreaComparator());
                }

                mImageReader = ImageReader.newInstance(jpegSize.getWidth(), jpegSize.getHeight(), ImageFormat.JPEG, IMAGE_READER_MAX);
                // A null handler makes the image callback run on the calling thread's looper.
                mImageReader.setOnImageAvailableListener(imgAvailableCallback, null);

                if (capabilitiesListener != null) {
                    capabilitiesListener.onRetrieveCameraPictureSize(jpegSize);
                }

                // Checking of Screen Orientation
                final Point screenDimensions = DimensionUtils.getScreenDimensions(context);
                int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                // Unboxing a missing orientation throws NullPointerException, which is reported
                // below as Camera2 not supported.
                mSensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                switch (rotation) {
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_180:
                        isLandscape = screenDimensions.x > screenDimensions.y;
                        break;
                    case Surface.ROTATION_90:
                    case Surface.ROTATION_270:
                        isLandscape = screenDimensions.y > screenDimensions.x;
                        break;
                    default:
                        break;
                }
                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                    // Because of this inversion, rotations 90 and 270 end up with isLandscape = x
                    // >= y, the same rule as rotations 0 and 180 except when the two are equal.
                    isLandscape = !isLandscape;
                }

                Size previewSize;
                if (isAR) {
                    // AR uses the view size as the minimum and the screen size as the maximum;
                    // other modes match the JPEG size's ratio instead.
                    previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class),
                            width, height, screenDimensions.x, screenDimensions.y, jpegSize);
                } else {
                    previewSize = getNearestSizeInAspectRatio(Arrays.asList(map.getOutputSizes(SurfaceTexture.class)), jpegSize.getWidth(), jpegSize.getHeight());
                }
                if(previewSize != null) {
                    mPreviewSize = previewSize;
                    // Makes the surface's buffers match the preview stream size.
                    holder.setFixedSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
                }
                Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                flashAvailable = available == null ? false : available;

                // This local shadows the field; the field receives ten times the value, for
                // example 4.0 becomes 40 seek bar steps.
                Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                if(maxZoom == null) {
                    zoomOrig = 0;
                    zoomAvailable = false;
                } else {
                    zoomOrig = maxZoom.floatValue();
                    zoomAvailable = true;
                }
                this.maxZoom = zoomOrig * 10;

                // A null delegate throws here, and it is caught below and reported as Camera2 not
                // supported.
                setupDelegate.setupSeekBar((int) this.maxZoom);

                mCameraId = cameraId;
                if (capabilitiesListener != null) {
                    capabilitiesListener.onCameraCapabilitiesCheck(flashAvailable, zoomAvailable);
                }
                return;
            }
        } catch (NullPointerException err) {
            if (cameraManagerErrorListener != null) {
                cameraManagerErrorListener.cannotStartCameraError("Camera2 API Not Supported");
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Keeps sizes within the maximum whose height equals width*h/w in integer math, so a 4000x3000
     * aspect accepts 1440x1080. Returns the smallest of those that reach the minimum, else the
     * largest smaller one, else the first choice.
     */
    private static Size chooseOptimalSize(Size[] choices, int widthMin, int heightMin, int widthMax, int heightMax, Size aspectRatio) {
        List<Size> bigEnough = new ArrayList<>();
        List<Size> notBigEnough = new ArrayList<>();
        int w = aspectRatio.getWidth();
        int h = aspectRatio.getHeight();

        for (Size option : choices) {
            if (option.getWidth() <= widthMax && option.getHeight() <= heightMax && option.getHeight() == option.getWidth() * h / w) {
                if (option.getWidth() >= widthMin && option.getHeight() >= heightMin) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }

        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new AreaComparator());
        } else if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new AreaComparator());
        } else {
            return choices[0];
        }
    }

    /**
     * Returns true on the first front-facing lens, and false if none exists or the camera service
     * fails.
     */
    public boolean checkIsFrontCameraAvailable() {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if(manager == null) {
            return false;
        }
        try {
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);

                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    return true;
                }
            }
        } catch(Exception err) {
            return false;
        }
        return false;
    }

    /**
     * resetFocusMode must run before createCameraPreviewSession, because the rebuild clears
     * isCameraConfigured and resetFocusMode would then return early. Rebuilding restarts the
     * preview that a non-AR capture stopped.
     */
    public void onListenerImageReceive() {
        resetFocusMode();
        isRVSRetrying = false;
        if(cameraManagerOnFocusListener != null) {
            cameraManagerOnFocusListener.onStopCameraFocus();   // フォーカス終了
        }
        createCameraPreviewSession();
    }

    /**
     * Cancels the forced capture, closes the session, device and reader, resets the capture state,
     * and quits the handler thread last. isCameraOpened is left for onClosed to clear.
     */
    public synchronized void releaseCamera() {
        try {
            isInitialized = false;

            if (mForceCaptureHandler != null) {
                mForceCaptureHandler.removeCallbacksAndMessages(null);;
                mForceCaptureHandler = null;
            }
            // Only a configured session is closed here, and any error from aborting is ignored.
            if (mCaptureSession != null && isCameraConfigured) {
                try {
                    mCaptureSession.abortCaptures();
                    mCaptureSession.stopRepeating();
                } catch(Exception err) {
                    // session may already be closed
                }
                mCaptureSession.close();
                mCaptureSession = null;
                isCameraConfigured = false;
            }
            if (mCameraDevice != null) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
            if (mImageReader != null) {
                // The listener is removed before close, so it is not called for the closed reader.
                mImageReader.setOnImageAvailableListener(null, null);
                mImageReader.close();
                mImageReader = null;
            }

            isFlashFired = false;
            isCapturing = false;
            isPreCapturing = false;
            isRVSRetrying = false;

            forceFocusCount = 0;
            lastResetFocusTime = 0;
            mState = STATE_PREVIEW;

            releaseHandlers();
            resetZoomValues();
        } catch(Exception err) {
            // release failed
        }
    }

    /**
     * Sends one AF cancel trigger on the current crop and returns to STATE_PREVIEW. Without
     * autofocus, only the state and flags are reset.
     */
    public synchronized void resetFocusMode() {
        if (mCameraDevice == null || mPreviewRequestBuilder == null || mCaptureSession == null || !isCameraConfigured) {
            return;
        }
        isCapturing = false;
        isFlashFired = false;

        if (mForceCaptureHandler != null) {
            mForceCaptureHandler.removeCallbacksAndMessages(null);;
        }

        if (!autofocusAvailable) {
            mState = STATE_PREVIEW;
            return;
        }

        try {
            if (zoomRect != null) {
                mPreviewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
            }
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            applyDefaultAutoExposureSetting(mPreviewRequestBuilder);

            mCaptureSession.capture(mPreviewRequestBuilder.build(), mCaptureCallback, mCameraHandler);
            mState = STATE_PREVIEW;
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * The next session then starts unzoomed unless setZoom is called again.
     */
    public void resetZoomValues() {
        zoomLevel = 0;
        zoomRect = null;
    }

    /**
     * Marks the retry after triggering focus; while the flag is set, STATE_WAITING_CAPTURE
     * restarts focus without waiting and forces a capture as soon as AF is not passive-scanning.
     */
    public void rvsRetryFocusMode() {
        if(cameraManagerOnFocusListener != null) {
            cameraManagerOnFocusListener.onFindingCameraFocus();    // フォーカスRETRYの開始
        }
        startFocusMode();
        isRVSRetrying = true;
    }

    /**
     * Returns true whenever the state check passes, whether or not startFocusMode's own guards let
     * it send the trigger.
     */
    public boolean rvsStartFocusMode() {
        // Can start focus mode if state is PREVIEW or PICTURE_TAKEN and is not capturing
        if (!isCapturing && (mState == STATE_PREVIEW || mState == STATE_PICTURE_TAKEN)) {
            startFocusMode();
            return true;
        }
        return false;
    }

    /**
     * Sends no trigger; the next preview result runs the STATE_WAITING_CAPTURE logic using the
     * continuous-AF state.
     */
    public void rvsWaitingCapture() {
        // Can start STATE_WAITING_CAPTURE mode if state is PREVIEW or PICTURE_TAKEN and is not capturing
        if (!isCapturing && (mState == STATE_PREVIEW || mState == STATE_PICTURE_TAKEN)) {
            mState = STATE_WAITING_CAPTURE;
        }
    }

    public void setCameraManagerErrorListener(OnCameraManagerErrorListener cameraManagerErrorListener) {
        this.cameraManagerErrorListener = cameraManagerErrorListener;
    }

    public void setCameraManagerOnFocusListener(OnCameraManagerOnFocusListener cameraManagerOnFocusListener) {
        this.cameraManagerOnFocusListener = cameraManagerOnFocusListener;
    }

    public void setCameraManagerOnPreviewListener(OnCameraManagerOnPreviewListener cameraManagerOnPreviewListener) {
        this.cameraManagerOnPreviewListener = cameraManagerOnPreviewListener;
    }

    public void setCapabilitiesListener(OnCameraCapabilitiesListener listener) {
        capabilitiesListener = listener;
    }

    /**
     * Takes effect only when the chosen camera reports a flash, and is read when a capture starts.
     */
    public void setFlashSetting(boolean isEnabled) {
        isFlashEnabled = isEnabled;
    }

    /**
     * Read only when setUpCameraOutputs creates the reader, so a later call does not change the
     * active reader.
     */
    public void setImageAvailableCallback(ImageReader.OnImageAvailableListener callback) {
        imgAvailableCallback = callback;
    }


    /**
     * Must be set before the surface reports its size, because setUpCameraOutputs calls it
     * unconditionally.
     */
    public void setSetupDelegate(SeekBarSetupDelegate setupDelegate) {
        this.setupDelegate = setupDelegate;
    }

    /**
     * When the session is not ready or the level is out of range, only the clamped level is
     * stored, for createCameraPreviewSession to apply. With zoomOrig 4 and maxZoom 40, levels 0 to
     * 35 are applied now, but level 1 yields no crop.
     */
    public void setZoom(int level) {
        if(!zoomAvailable || !isCameraConfigured || mCameraDevice == null || mPreviewRequestBuilder == null || mCaptureSession == null || level < 0 || (level >= maxZoom - zoomOrig)) {
            this.zoomLevel = normalizeZoomLevel(level);
            return;
        }
        this.zoomLevel = level;

        Rect rect = getZoomRect(zoomLevel);
        if(rect != null) {
			try {
				// zoomRect is updated only after the new repeating request succeeds, so still
				// captures use the crop the preview actually shows.
				mCaptureSession.stopRepeating();
				mPreviewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, rect);
				mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mCaptureCallback, mCameraHandler);
				this.zoomRect = rect;

            } catch (Exception err) {
                // zoom level not applied
            }
        }
    }

    /**
     * With a flash that is both available and enabled, it runs the flash precapture path;
     * otherwise it starts with a focus lock.
     */
    public void startCaptureImage() {
        if (flashAvailable && isFlashEnabled) {
            runCaptureWithFlash();
        } else {
            startFocusMode();
        }
    }

    /**
     * Without autofocus it captures at once. Otherwise it sends one AF start trigger, which stays
     * on the shared builder until resetFocusMode cancels it.
     */
    public synchronized void startFocusMode() {
        if (mCameraDevice == null || mPreviewRequestBuilder == null || mCaptureSession == null || !isCameraConfigured) {
            return;
        }
        if (!autofocusAvailable) {
            mState = STATE_PICTURE_TAKEN;
            captureStillPicture();
            return;
        }
        try {
            // This is how to tell the camera to lock focus.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            // Set before the submit, so the trigger's own results are handled as
            // STATE_WAITING_CAPTURE.
            mState = STATE_WAITING_CAPTURE;

            if (zoomRect != null) {
                mPreviewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
            }
            mCaptureSession.capture(mPreviewRequestBuilder.build(), mCaptureCallback, mCameraHandler);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Leaves the session open and isCameraConfigured true, so the focus and capture methods still
     * pass their guards.
     */
    public synchronized void stopCameraPreview() {
        if(mCaptureSession == null || !isCameraConfigured) {
            return;
        }
        try {
            mCaptureSession.stopRepeating();
        } catch(Exception err) {
            // session may already be closed
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // On Marshmallow and below, a device that has not yet reported onClosed blocks reopening,
        // and an error is reported instead.
        if(AppUtils.isDeviceRunningMarshmallowAndBelow() && isCameraOpened) {
            if(cameraManagerErrorListener != null) {
                cameraManagerErrorListener.cannotStartCameraError("Previous camera state is still closing.");
            }
        } else {
            initializeCamera(width, height);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Starts the handler thread before any camera open, so session callbacks have a looper.
        isSurfaceReady = true;
        initializeHandlers();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag keeps a later surfaceChanged from reopening until the surface is
        // created again.
        isSurfaceReady = false;
        releaseCamera();
    }

    /**
     * Does nothing for the same facing. It needs mPreviewSize from an earlier setup, which it
     * reuses as the target size, and it opens only while the surface is ready.
     */
    public void switchCamera(boolean isBackCamera) {
        if(this.isBackCamera != isBackCamera) {
            releaseCamera();
            this.isBackCamera = isBackCamera;
            isCameraSwitched = true;
            initializeCamera(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        }
    }


}
