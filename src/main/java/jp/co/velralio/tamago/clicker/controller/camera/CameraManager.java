/*
 * Drives an android.hardware.Camera from a SurfaceView's lifecycle. When the surface is created it
 * opens the front or back camera. When the surface changes it sets picture and preview size,
 * rotation, JPEG quality and focus, starts the preview, and resizes the view for the chosen scale
 * type. When the surface is destroyed it releases the camera. The camera handle and the inPreview,
 * cameraConfigured and takingPicture flags are shared across these callbacks and gate capture,
 * zoom and flash. Listeners and the preview callback are read while the camera opens, so they must
 * be registered before the surface is created.
 */
package jp.co.velralio.tamago.clicker.controller.camera;

import static android.hardware.Camera.Parameters.FOCUS_MODE_AUTO;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.os.Build;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.controller.util.ui.DimensionUtils;
import jp.co.velralio.tamago.clicker.view.custom.SeekBarSetupDelegate;

/**
 * Registers itself as the holder's callback, so the surface lifecycle opens, configures and
 * releases the camera. It is also the AutoFocusCallback used by captureImage, so a finished focus
 * pass triggers the shot.
 */
public class CameraManager implements AutoFocusCallback,
		SurfaceHolder.Callback {
	
	public interface OnCameraManagerErrorListener {
		void cannotStartCameraError(String msg);
	}
	
	public interface OnCameraCapabilitiesListener {
		void onCameraCapabilitiesCheck(boolean hasFlash, boolean hasZoom);
		void onRetrieveCameraPictureSize(Camera.Size pictureSize);
	}

	/**
	 * FILL leaves the view's layout params untouched in surfaceChanged. FIT_XY and CROP_CENTER
	 * resize the view to the preview's aspect ratio and center it.
	 */
	public static enum ScaleType {FILL, FIT_XY, CROP_CENTER};
	
	final static String TAG = CameraManager.class.getSimpleName();

	Context context;
	/**
	 * Set by startPreview and cleared by releaseCamera; captureImage and releaseCamera check it.
	 */
	private boolean inPreview = false;
	/**
	 * Gates startPreview; it stays false until configureCamera succeeds and is reset on release.
	 */
	private boolean cameraConfigured = false;
	/**
	 * Blocks a second capture until startPreview runs again.
	 */
	private boolean takingPicture = false;
	/**
	 * Comes from the capabilities check in initializeCamera when a capabilities listener exists,
	 * otherwise from configureCamera; getMaxZoom, setZoom and the seek-bar setup all depend on it.
	 */
	private boolean isZoomSupported = false;
	
	SurfaceView surface;
	SurfaceHolder holder;
	
	Camera camera;
	PictureCallback listener;
	CameraInfo info;
	
	boolean autofocusAvailable;
	/**
	 * True only in AR mode on devices reporting the flash feature, so flash is never offered
	 * outside AR.
	 */
	private boolean flashAvailable;
	// Configurable params
	boolean autofocusEnabled;
	ScaleType scaleType;
	int pictureQuality;
	boolean useDefaultParams;
	/**
	 * Computed in initializeCamera from display rotation and screen size, then used by the resize
	 * math in surfaceChanged.
	 */
	boolean landscape;
	
	OnCameraManagerErrorListener cameraManagerErrorListener = null;
	SeekBarSetupDelegate setupDelegate = null;
	PreviewCallback prevCallback = null;
	
	/** Whether the camera is used in AR mode */
	boolean isAR = false;
	private final boolean isBackCamera;
	private OnCameraCapabilitiesListener capabilitiesListener = null;
	
	/**
	 * Counts takePicture calls for the current capture, so that onAutoFocus shoots at most once
	 * per captureImage call.
	 */
	private int takePictureCount = 0;
	

	/**
	 * Used to manage the camera and all camera parameters
	 * 
	 * @param context
	 *            The context of the application
	 * @param surface
	 *            The surface to be used for the preview of the camera
	 * @param autofocusEnabled
	 *            Whether to enable autofocus
	 * @param scaleType
	 *            How the image is scaled/cropped at runtime
	 * @param pictureQuality
	 *            The picture quality (0-100) to use for the camera
	 * @param useDefaultParams
	 *            Whether to use standard camera properties (picture-width,
	 *            picture-height, and zoom)
	 */
	public CameraManager(Context context, SurfaceView surface, boolean autofocusEnabled, ScaleType scaleType,
			int pictureQuality, boolean useDefaultParams) {
		// Defaults to non-AR mode with the back-facing camera.
		this(context, surface, autofocusEnabled, scaleType, pictureQuality, useDefaultParams, false, true);
	}
	
	/**
	 * Used to manage the camera and all camera parameters
	 * @param context           The context of the application
	 * @param surface           The surface to be used for the preview of the camera
	 * @param autofocusEnabled  Whether to enable autofocus
	 * @param scaleType         How the image is scaled/cropped at runtime
	 * @param pictureQuality    The picture quality (0-100) to use for the camera
	 * @param useDefaultParams  Whether to use standard camera properties (picture-width, picture-height, and zoom)
	 * @param isAR              Whether the camera is used in AR mode
	 * @param bCamera           A tag for switching front and back.
	 *                          if     bCamera = true,then a back camera
	 *                          else   bCamera = false,then a front camera
	 */
	public CameraManager(Context context, SurfaceView surface, boolean autofocusEnabled,
			             ScaleType scaleType, int pictureQuality, boolean useDefaultParams,
			             boolean isAR, boolean bCamera) {
		this.context = context;
		
		this.surface = surface;
		this.autofocusEnabled = autofocusEnabled;
		this.scaleType = scaleType;
		this.pictureQuality = pictureQuality;
		this.useDefaultParams = useDefaultParams;

		// Hooks the surface lifecycle; nothing opens the camera until the holder reports
		// surfaceCreated.
		this.holder = this.surface.getHolder();
		this.holder.addCallback(this);
		// The context must be an Activity, because it is cast here and again wherever the window
		// manager is needed.
		this.autofocusAvailable = ((Activity) context).getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);	
		this.flashAvailable = isAR && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
		this.isAR = isAR;
		this.isBackCamera = bCamera;

		this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	/**
	 * The first value is true only when flash is available (AR only), mode is non-null and the
	 * camera lists mode among its supported flash modes. The second value is the camera's own zoom
	 * support, independent of flash. Requires an open camera.
	 */
	private Pair<Boolean, Boolean> checkFlashAndZoomSupport(String mode) {
		boolean hasFlash = false;
		final Camera.Parameters parameters = this.camera.getParameters();
		
		if (this.flashAvailable) {
			if (mode != null) {
				List<String> flashModes = parameters.getSupportedFlashModes();
				if (flashModes != null) {
					if (flashModes.contains(mode)) {
						hasFlash = true;
					}
				}
			}
		}
		
		boolean hasZoom = parameters.isZoomSupported();
		
		return new Pair<Boolean, Boolean>(hasFlash, hasZoom);
	}

	/**
	 * Needs both an open camera and a surface. The holder is attached first, so a failure there
	 * reports an error and leaves cameraConfigured false, which keeps startPreview from running.
	 * With useDefaultParams the whole parameter block is skipped and the camera keeps its own
	 * settings.
	 */
	private void configureCamera(int width, int height) {
		if ((this.camera != null) && (this.holder.getSurface() != null)) {
			this.cameraConfigured = false;
		
			try {
				this.camera.setPreviewDisplay(this.holder);
			} catch (IOException e) {
				if (cameraManagerErrorListener != null) {
					cameraManagerErrorListener.cannotStartCameraError("Cannot Set Preview Display");
				}
				return;
			}
		
			if (this.useDefaultParams) {
				this.cameraConfigured = true;
			}
			
			if (!this.cameraConfigured) {
				Parameters parameters = this.camera.getParameters();
				parameters.setJpegQuality(this.pictureQuality);

				// Target size comes from AppConstants and differs between AR and normal mode.
				int picWidth = isAR ? AppConstants.ARCAMERA_RATIO_WIDTH : AppConstants.CAMERA_TARGET_WIDTH;
				int picHeight = isAR ? AppConstants.ARCAMERA_RATIO_HEIGHT : AppConstants.CAMERA_TARGET_HEIGHT;
				//get picture size
				Camera.Size pictureSize = getNearestSizeInAspectRatio(parameters.getSupportedPictureSizes(), picWidth, picHeight);
				if (pictureSize != null) {
					parameters.setPictureSize(pictureSize.width, pictureSize.height);

					if (this.capabilitiesListener != null) {
						this.capabilitiesListener.onRetrieveCameraPictureSize(pictureSize);
					}
				}

				// Matches the preview's aspect ratio to the chosen picture size; if no picture
				// size was found, it falls back to the target size.
				Camera.Size previewSize = getNearestSizeInAspectRatio(parameters.getSupportedPreviewSizes(),
						pictureSize != null ? pictureSize.width : picWidth, pictureSize != null ? pictureSize.height : picHeight);
				if (previewSize != null) {
					parameters.setPreviewSize(previewSize.width, previewSize.height);
				}
				
				WindowManager manager = ((Activity) this.context).getWindowManager();
				
				int rot = manager.getDefaultDisplay().getRotation();
				int rotation = getRotationDegrees(rot);
				// Rotates the saved JPEG against the display. For example, sensor orientation 90
				// with the display at 0 gives 90; with the display at 90 it gives (90-90+360)%360
				// = 0.
				parameters.setRotation((this.info.orientation - rotation + 360) % 360);
				
				// When a capabilities listener exists, isZoomSupported was already set in
				// initializeCamera.
				if (this.capabilitiesListener == null) {
					//サポートしているかだけを取得(zoomのみ)
					this.isZoomSupported = parameters.isZoomSupported();
				}
				
				setFocusMode(parameters);
				// Nothing above takes effect until this call, so any new parameter change must
				// come before it.
				this.camera.setParameters(parameters);
				this.cameraConfigured = true;
			}
		}
	}
	
	/**
	 * 指定した縦横比に最も近いサイズを候補から選ぶ。
	 * @param list   候補サイズ
	 * @param width  基準の幅
	 * @param height 基準の高さ
	 * @return 選ばれたサイズ (候補が無い場合は null)
	 */
	private Camera.Size getNearestSizeInAspectRatio(List<Camera.Size> list, int width, int height) {
		// The target ratio is max/min of the inputs, so 1280x720 and 720x1280 both target about
		// 1.778. The first candidate is taken outright and later ones replace it only with a
		// closer ratio. On an equal ratio, non-AR prefers the width nearest max(width,height) and
		// AR prefers the larger area. Outside AR, any pick wider than 2*width or taller than
		// 2*height is refused. With target 1280x720, 1920x1080 passes (1920<=2560, 1080<=1440),
		// but with 720x1280 it fails (1920>1440). An empty list returns null.
		Camera.Size ret = null;

		float targetAspectRatio = (float) Math.max(width, height) / Math.min(width, height);
		// Holds the aspect ratio of the current pick; it is 0 until one is chosen.
		float optimum = 0;	// 最適値

		for (Camera.Size size : list) {
			float currentAspectRatio = (float) size.width / size.height;

			boolean change = false;
			if (ret == null) {
				change = true;
			}
			else {
				float ratioDifference = Math.abs(currentAspectRatio - targetAspectRatio);
				float currentDifference = Math.abs(optimum - targetAspectRatio);

				// aspect比較
				if (ratioDifference < currentDifference) {
					change = true;
				}
				// aspect比較[一致した場合、AR以外は幅の近い方、ARは解像度の大きい方を優先]
				if (ratioDifference == currentDifference) {
					if (!this.isAR) {
						if (Math.abs(size.width - Math.max(width,height)) < Math.abs(ret.width - Math.max(width,height))) {
							change = true;
						}
					}
					else {
						if ((size.width * size.height) > (ret.width * ret.height)) {
							change = true;
						}
					}
				}
			}

			// AR以外では基準サイズの2倍を超えるサイズを除外
			if (!this.isAR) {
				if (change) {
					if (size.width <= (width * 2) && size.height <= (height * 2)) {
						change = true;
					}
					else {
						change = false;
					}
				}
			}

			if (change) {
				ret = size;
				optimum = currentAspectRatio;
			}
		}

		return ret;
	}
	
	/**
	 * Unknown rotation constants fall through to 0 degrees.
	 */
	private int getRotationDegrees(int rot) {
		switch (rot) {
		case Surface.ROTATION_0:
		default:
			return 0;
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		}
	}
	
	/**
	 * Opens the first camera facing the requested direction. If none matches, the camera stays
	 * null and "Cannot Locate Camera" is reported, so later surface callbacks skip configuration.
	 * A RuntimeException from opening or querying is reported as "Cannot Start Camera".
	 */
	private void initializeCamera() {
		try {
			this.info = new CameraInfo();
			
			int cameraFacing = isBackCamera ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			int cameraId = -1;
			boolean bFound = false;
			
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, this.info);
				
				if (this.info.facing == cameraFacing) {
					cameraId = i;
					bFound = true;
					break;
				}
			}
			
			this.camera = !bFound ? null : Camera.open(cameraId);

			
			if (this.camera == null) {
				if (this.cameraManagerErrorListener != null) {
					this.cameraManagerErrorListener.cannotStartCameraError("Cannot Locate Camera");
				}
				return;
			}
			
			if (this.capabilitiesListener != null) {
				// The flash check asks specifically for the "on" mode.
				Pair<Boolean, Boolean> cameraCapabilities = this.checkFlashAndZoomSupport("on");
				this.isZoomSupported = cameraCapabilities.second;
				this.capabilitiesListener.onCameraCapabilitiesCheck(cameraCapabilities.first, cameraCapabilities.second);
			}
			
			int rot = ((Activity) this.context).getWindowManager().getDefaultDisplay().getRotation();
			int rotation = getRotationDegrees(rot);
			int displayOrientation = 0;
			if (isBackCamera) {
				// Back camera: sensor 90 with the display at 0 gives 90.
				displayOrientation = (info.orientation - rotation + 360) % 360;
			} else {
				// Front camera, where the preview is mirrored: sensor 270 with the display at 0
				// gives (360-270)%360 = 90.
				displayOrientation = (360 - (info.orientation + rotation ) % 360) % 360;
			}

			this.camera.setDisplayOrientation(displayOrientation);
			// Only a callback set before the camera opens is attached here; one set later waits
			// for the next surfaceCreated.
			if (this.prevCallback != null) {
				this.camera.setPreviewCallback(prevCallback);
			}

			Point dimension = DimensionUtils.getScreenDimensions(context);
			// For example, ROTATION_90 with x=1920 and y=1080 takes the else branch (false), and
			// the flip below makes it true.
			if (rot == Surface.ROTATION_0 || rot == Surface.ROTATION_180) {
				landscape = dimension.x > dimension.y;
			} else {
				landscape = dimension.y > dimension.x;
			}
			if (rot == Surface.ROTATION_90 || rot == Surface.ROTATION_270) {
				landscape = !landscape;
			}

		} catch (RuntimeException e) {
			if (cameraManagerErrorListener != null) {
				cameraManagerErrorListener.cannotStartCameraError("Cannot Start Camera");
			}
		}
	}

	/**
	 * Only edits the given Parameters; the caller must apply them with setParameters.
	 * Continuous-picture focus is preferred on API 14 and above, continuous-video is the fallback,
	 * and the mode is left unchanged if neither is supported.
	 */
	@SuppressLint("InlinedApi")
	private void setFocusMode(Camera.Parameters parameters) {
		if (this.autofocusAvailable && this.autofocusEnabled) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				} else if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				}
			} else {
				if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				}
			}
		}
	}
	
	/***
	 * Captures an image. Note that the image is NOT saved by default and will
	 * call a callback function for the user to retrieve the image at runtime
	 * 
	 * @param listener
	 *            An implementation of a listener to be called for the image to
	 *            be captured
	 */
	public void captureImage(PictureCallback listener) {
		// Ignored unless previewing and idle. On the autofocus path the picture is taken in
		// onAutoFocus. On the direct path the count is raised first, so a stray focus callback
		// cannot shoot again. takingPicture stays true until startPreview is called again.
		if (this.inPreview && !this.takingPicture) {
			this.takePictureCount = 0;
			this.takingPicture = true;
			this.listener = listener;
			if (this.autofocusEnabled && this.autofocusAvailable) {
				this.camera.autoFocus(this);
			} else {
				this.takePictureCount++;
				camera.takePicture(null, null, listener);
			}

		}
	}
	
	/**
	 * 前方カメラがあるかを判定
	 * @return 前方カメラの有無
	 */
	public boolean checkIsFrontCameraAvailable() {
		// Works without an open camera, since it only reads static camera info.
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
		    Camera.getCameraInfo(i, info);
		    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
		       return true;
		    }
		}
		return false;
	}
	
	public int getMaxZoom() {
		// Returns 0 when no camera is open or zoom is unsupported.
		return this.camera != null && this.isZoomSupported ? this.camera.getParameters().getMaxZoom() : 0;
	}
	
	public int getOrientation() {
		return this.info != null ? this.info.orientation : 0;
	}
	
	/**
	 * Switches the camera to auto focus before focusing; resetFocusMode puts the continuous mode
	 * back. If autofocus is unusable, the callback runs synchronously with false, and the camera
	 * argument may be null.
	 */
	public void invokeAutofocus(AutoFocusCallback callback) {
		if ((this.camera != null) && this.autofocusEnabled && this.autofocusAvailable) {
			final Parameters parameters = this.camera.getParameters();
			
			if (parameters.getFocusMode() != FOCUS_MODE_AUTO) {
				parameters.setFocusMode(FOCUS_MODE_AUTO);
				this.camera.setParameters(parameters);
			}
			
			this.camera.autoFocus(callback);
		} else {
			callback.onAutoFocus(false, this.camera);
		}
	}
	
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		// The success flag is ignored, so the picture is taken even when focusing fails.
		if(this.takePictureCount == 0){
			this.takePictureCount++;
			camera.takePicture(null, null, this.listener);	
		}
	}
	
	/***
	 * Releases the camera after all operations are complete
	 */
	public void releaseCamera() {
		// Preview is stopped only if it was running, and the preview callback is cleared before
		// release. All flags are reset, so the next surfaceCreated starts from an unconfigured
		// state.
		if (this.camera != null) {
			if (this.inPreview) {
				this.camera.stopPreview();
			}
			this.cameraConfigured = false;
			this.camera.setPreviewCallback(null);
			this.camera.release();
			this.camera = null;
			this.inPreview = false;
			this.takingPicture = false;
		}
	}
	
	/**
	 * Restores the continuous focus mode set by setFocusMode and cancels any pending auto focus
	 * unless the resulting mode is auto.
	 */
	public void resetFocusMode() {
		if (this.camera != null) {
			final Parameters parameters = this.camera.getParameters();
			setFocusMode(parameters);
			
			if (this.autofocusEnabled && this.autofocusAvailable && parameters.getFocusMode().equals(FOCUS_MODE_AUTO) == false) {
				this.camera.cancelAutoFocus();
			}
			
			this.camera.setParameters(parameters);
		}
	}
	
	public void setCameraManagerErrorListener(OnCameraManagerErrorListener listener) {
		this.cameraManagerErrorListener = listener;
	}
	
	public void setCapabilitiesListener(OnCameraCapabilitiesListener listener) {
		this.capabilitiesListener = listener;
	}
	
	public void setFlash(boolean enabled) {
		// Requires an open camera. The flash mode changes only when the requested mode is
		// supported, which needs AR mode, but the parameters are written back in every case.
		final Parameters parameters = this.camera.getParameters();
		
		if (enabled && checkFlashAndZoomSupport("on").first) {
			parameters.setFlashMode("on");
		} else if (!enabled && checkFlashAndZoomSupport("off").first) {
			parameters.setFlashMode("off");
		}
		
		this.camera.setParameters(parameters);
	}
	
	
	public void setPreviewCallback(PreviewCallback cb) {
		this.prevCallback = cb;
	}
	
	public void setSetupDelegate(SeekBarSetupDelegate setupDelegate) {
		this.setupDelegate = setupDelegate;
	}
	
	public void setZoom(int zoom) {
		// Accepts only 0 to max zoom with zoom supported; a rejected setParameters is swallowed
		// and the zoom stays where it was.
		if ((this.camera != null) && (zoom >= 0) && (zoom <= this.camera.getParameters().getMaxZoom()) && this.isZoomSupported) {
			final Parameters parameters = this.camera.getParameters();
			parameters.setZoom(zoom);
			try {
				this.camera.setParameters(parameters);
			} catch (RuntimeException e) {
				// ズームの設定に失敗した場合は無視する
			}
		}
	}

	public void startPreview() {
		// Does nothing until configureCamera has succeeded, and an error is reported through the
		// listener instead of being thrown.
		if (this.cameraConfigured && (this.camera != null)) {
			try {
				this.camera.startPreview();
				this.inPreview = true;
				this.takingPicture = false;
			} catch (Exception e) {
				if (this.cameraManagerErrorListener != null) {
					this.cameraManagerErrorListener.cannotStartCameraError("Error Starting Preview");
				}
			}
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (this.camera != null) {
			// Order matters: configure, then start the preview, then read the applied preview size
			// for the seek bar and layout.
			configureCamera(width, height);
			startPreview();
			
			if (this.isZoomSupported && this.setupDelegate != null) {
				this.setupDelegate.setupSeekBar(camera.getParameters().getMaxZoom());
			}

			// Landscape CROP_CENTER example: surface 1920x1200 (1.6) against preview 1920x1080
			// (about 1.78). 1.6 is not greater, so the view is sized by height: the ratio is
			// 1200/1080, giving width 2133 and height 1200, and the sides are cropped.
			if (this.scaleType != ScaleType.FILL) {
				int previewWidth = this.camera.getParameters().getPreviewSize().width;
				int previewHeight = this.camera.getParameters().getPreviewSize().height;
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)this.surface.getLayoutParams();
				float currentRatio = (float) width / (float) height;
				float previewRatio = (float) previewWidth / (float) previewHeight;
				boolean resizeToPreviewWidth;
				if (this.scaleType == ScaleType.CROP_CENTER) {
					if (landscape) {
						resizeToPreviewWidth = currentRatio > previewRatio;
					} else {
						resizeToPreviewWidth = true;
					}
				} else if (this.scaleType == ScaleType.FIT_XY) {
					if (landscape) {
						resizeToPreviewWidth = currentRatio < previewRatio;
					} else {
						resizeToPreviewWidth = currentRatio < (1.0f / previewRatio);
					}
				} else {
					resizeToPreviewWidth = false;
				}
				
				if (landscape) {
					if (resizeToPreviewWidth) {
						// calculate new width
						params.width = width;
						// calculate new height using calculated width
						float resizeRatio = (float)width / (float)previewWidth;
						params.height = (int)((float)previewHeight * resizeRatio);
					} else {
						// calculate new width using calculated height
						float resizeRatio = (float)height / (float)previewHeight;
						params.width = (int)((float)previewWidth * resizeRatio);
						// calculate new height
						params.height = height;
					}
				} else {
					// in portrait the preview is rotated, so its width maps to the surface height
					if (resizeToPreviewWidth) {
						// calculate new width
						params.width = width;
						// calculate new height using calculated width
						float resizeRatio = (float)width / (float)previewHeight;
						params.height = (int)((float)previewWidth * resizeRatio);
					} else {
						// calculate new width using calculated height
						float resizeRatio = (float)height / (float)previewWidth;
						params.width = (int)((float)previewHeight * resizeRatio);
						// calculate new height
						params.height = height;
					}
				}
				
				// Centers the view in its parent. The 2133-wide example in a 1920-wide parent gets
				// leftMargin (1920-2133)/2 = -106. FIT_XY sets only the left margin.
				int offsetX = (((ViewGroup) surface.getParent()).getWidth()-params.width)/2;
				int offsetY = (((ViewGroup) surface.getParent()).getHeight()-params.height)/2;
				params.leftMargin = offsetX;
				if (this.scaleType != ScaleType.FIT_XY)
					params.topMargin = offsetY;
				this.surface.setLayoutParams(params);
				
			}
		}
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// startPreview does nothing here because cameraConfigured is still false; the preview
		// actually starts from surfaceChanged.
		initializeCamera();
		startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Releasing here frees the camera whenever the view goes away.
		releaseCamera();
	}
	
	/**
	 * Steps one level up; setZoom re-checks the range and zoom support.
	 */
	public void zoomIn() {
		if (this.camera != null) {
			final Parameters parameters = this.camera.getParameters();
			int zoomLevel = parameters.getZoom()+1;
			if (zoomLevel <= parameters.getMaxZoom()) {
				setZoom(zoomLevel);
			}
		}
	}
	
	/**
	 * Steps one level down, never below 0.
	 */
	public void zoomOut() {
		if (this.camera != null) {
			final Parameters parameters = this.camera.getParameters();
			int zoomLevel = parameters.getZoom()-1;
			if (zoomLevel >= 0) {
				setZoom(zoomLevel);
			}
		}
	}

}
