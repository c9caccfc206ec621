/*
 * Shows a photo picked from the gallery under an overlay frame bitmap and a date stamp, and saves
 * the three merged as a JPEG. createDisplayView binds the views it inherits from the base fragment
 * and starts ChangeDisplayTask. On first creation the task gets the argument Uri. After a restore
 * it gets null and reloads the copy kept in internal storage as tempGalleryImage.png. The task
 * decodes off the UI thread and copies a new Uri's file to that temp name, then on the UI thread
 * sets the bitmaps, enables saving, sizes the preview and draws the date. saveOutput calls
 * createMergedImage, which redraws the photo with the view's current zoom and pan, then the frame
 * and the date, onto a white canvas sized from the camera output size.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;

import jp.co.velralio.tamago.clicker.controller.util.ar.ARUtils;
import jp.co.velralio.tamago.clicker.controller.util.image.ImageUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.InternalDataUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.ui.AlertUtils;
import jp.co.velralio.tamago.clicker.debug.DebugKey;
import jp.co.velralio.tamago.clicker.debug.DebugTrace;
import jp.co.velralio.tamago.clicker.view.ARViewerActivity;
import jp.co.velralio.tamago.clicker.view.base.ARViewerBaseFragment;
import jp.co.velralio.tamago.clicker.view.custom.ZoomableImageView;

/**
 * Fragment class for displaying a gallery photo merged with the AR frame.
 */
public class ARViewerGalleryFragment extends ARViewerBaseFragment {

    private static final String TAG = ARViewerGalleryFragment.class.getSimpleName();

    /**
     * Argument key for the photo to show; when the stored value is not a Uri, nothing is loaded on
     * first creation and saving stays disabled.
     */
    public static final String KEY_GALLERY_IMAGE_URI = "key_gallery_image_uri";

    private ZoomableImageView galleryImageView;
    private ImageView frameImageView;
    private ImageView dateImage;
    /**
     * Set to true only in applyResult, when the frame bitmap has equal sides; nothing here sets it
     * back to false. Both the on-screen date stamp and the merged output size read it.
     */
    private boolean isSquare;
    /**
     * Read from the activity intent's "ar_url" extra, falling back to "none", and passed to
     * ARUtils.drawDateText for both the preview stamp and the merged image.
     */
    private String urlAR;


    @Override
    public View createDisplayView(LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                ResourceUtils.getResourceId(getActivity(),
                        "zclicker_fragment_arviewer_gallery", ResourceType.LAYOUT),
                container, false);

        galleryImageView = (ZoomableImageView) rootView.findViewById(
                ResourceUtils.getResourceId(getActivity(),
                        "zclicker_argallery_movableImage", ResourceType.VIEW));

        frameImageView = (ImageView) rootView.findViewById(
                ResourceUtils.getResourceId(getActivity(),
                        "zclicker_argallery_frameImage", ResourceType.VIEW));


        containerLayer =  (FrameLayout)rootView.findViewById(
                ResourceUtils.getResourceId(getActivity(),
                        "zclicker_argallery_container", ResourceType.VIEW));

        buttonsBar = (LinearLayout)rootView.findViewById(
                ResourceUtils.getResourceId(getActivity(),
                        "zclicker_argallery_buttonsbar", ResourceType.VIEW));

        progressLayer = (FrameLayout)rootView.findViewById(
                ResourceUtils.getResourceId(getActivity(),
                        "zclicker_argallery_progress_layout", ResourceType.VIEW));

        displayLayer = (FrameLayout)rootView.findViewById(
                ResourceUtils.getResourceId(getActivity(),
                        "zclicker_argallery_display", ResourceType.VIEW));

        dateImage = (ImageView) rootView.findViewById(
                ResourceUtils.getResourceId(getActivity(),
                        "zclicker_argallery_dateImage", ResourceType.VIEW));


        retakeButton = (ImageButton) rootView.findViewById(
                ResourceUtils.getResourceId(getActivity(),
                        "zclicker_argallery_retake", ResourceType.VIEW));

        saveButton = (ImageButton) rootView.findViewById(
                ResourceUtils.getResourceId(getActivity(),
                        "zclicker_argallery_save", ResourceType.VIEW));
        // Enabled only in applyResult after a load succeeds, so saving needs a displayed gallery
        // image.
        saveButton.setEnabled(false);

        // A restored fragment passes null, which makes the task read tempGalleryImage.png. That
        // file is written only by an earlier successful load from a real Uri.
        if (savedInstanceState == null) {
            if (getArguments() != null && (getArguments().getParcelable(KEY_GALLERY_IMAGE_URI)
                    instanceof Uri)) {
                Uri uri = getArguments().getParcelable(KEY_GALLERY_IMAGE_URI);
                changeImageDisplay(uri);
            }
        } else {
            // Restored state: reload from the temp gallery image
            changeImageDisplay(null);
        }

        ImageButton selectButton = (ImageButton) rootView.findViewById(
                ResourceUtils.getResourceId(getActivity(),
                        "zclicker_argallery_select", ResourceType.VIEW));
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ARViewerActivity)getActivity()).openGallery();
            }
        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugTrace.logEventWithLabel(getActivity(), DebugKey.LINK_HANDLER_ARVIEWER_GALLERY,
                "Displaying AR Viewer - Gallery");
        Bundle bundle = getActivity().getIntent().getExtras();
        urlAR = bundle.getString("ar_url", "none");
    }

    /**
     * Handle the event for touching retake button depends on current state.
     */
    @Override
    public void onRetakeButtonClicked() {
        // With no photo shown yet, retake just closes the fragment; once a photo is displayed it
        // asks for confirmation first.
        if (!galleryImageView.isImageDisplayed()) {
            closeFragment();
        } else {
            showConfirmationAlert(false);
        }
    }

    /**
     * Display new gallery photo selected from Gallery.
     *
     * @param uri Uri of Gallery photo.
     */
    public void changeImageDisplay(Uri uri) {
        // isTaskRunning stays true and the progress layer stays visible until applyResult
        // finishes. Passing isImageDisplayed() as skipFrame makes a second pick keep the frame
        // bitmap and preview ratio already on screen.
        isTaskRunning = true;
        progressLayer.setVisibility(View.VISIBLE);
        new ChangeDisplayTask(galleryImageView.isImageDisplayed()).execute(uri);
    }

    /**
     * Async Task class to change display of Gallery photo.
     */
    class ChangeDisplayTask extends AsyncTask<Uri, Integer, Boolean> {

        /**
         * When true, the frame is not fetched or replaced and the preview ratio is not recomputed.
         */
        private final boolean skipFrame;
        /**
         * Written in doInBackground and read in applyResult on the UI thread, which the AsyncTask
         * order guarantees.
         */
        Bitmap galleryBitmap;
        Bitmap frameBitmap;

        public ChangeDisplayTask(boolean skipFrame) {
            super();
            this.skipFrame = skipFrame;
        }

        /**
         * Decodes at the display size divided by inSampleSize. On OutOfMemoryError it retries with
         * the divisor doubled: 1, 2, 4, 8, and then 16 fails the guard and returns null. Example
         * for a 1080x1920 limit: 1080x1920, then 540x960, 270x480, 135x240, then null.
         */
        private Bitmap loadSampledBitmap(Uri uri, int displayWidth, int displayHeight,
                                         int inSampleSize) {
            if (displayWidth <= 0 || displayHeight <= 0 || inSampleSize <= 0 ||
                    inSampleSize > 8) {
                return null;
            }

            Bitmap originalBitmap = null;
            try {
                // A null Uri means the photo is reloaded from the temp copy; a missing file ends
                // the load with null.
                if (uri == null) {
                    File outputFile = InternalDataUtils.getTempImageFile(getActivity(),
                            "tempGalleryImage.png");
                    if (outputFile == null || !outputFile.exists()) {
                        return null;
                    }

                    originalBitmap = ImageUtils.getBitmap(outputFile.getAbsolutePath(),
                            displayWidth / inSampleSize, displayHeight / inSampleSize);
                } else {
                    originalBitmap = ImageUtils.getBitmap(getActivity(), uri,
                            displayWidth / inSampleSize, displayHeight / inSampleSize);
                }

                // For the temp-file path the Uri passed to orientation correction is null.
                return ImageUtils.applyOrientationCorrection(getActivity(), originalBitmap, uri);
            } catch (OutOfMemoryError e) {
                // Retry with a smaller image
                return loadSampledBitmap(uri, displayWidth, displayHeight, inSampleSize * 2);
            }
        }

        @Override
        protected Boolean doInBackground(Uri... inputs) {

            // execute(uri) with a null Uri still sends a one-element array holding null, so that
            // reload case gets past this check.
            if (inputs == null || inputs.length == 0) {
                return false;
            }

            // The screen limit bounds the decode size of both the frame and the photo.
            Point size = ((ARViewerActivity) getActivity()).getScreenLimit();

            // The frame is fetched only when no photo was shown before, and a missing frame fails
            // the whole load.
            if (!skipFrame) {
                frameBitmap = ((ARViewerActivity) getActivity()).getFrameBitmap(size.x, size.y, false, 1);

                if (frameBitmap == null) {
                    return false;
                }
            }

            galleryBitmap = loadSampledBitmap(inputs[0], size.x, size.y, 1);

            // On success a new Uri's file is copied to tempGalleryImage.png, so a restore and the
            // merge can reread it. A null input already came from that file and needs no copy, and
            // a failed copy fails the load.
            if (galleryBitmap == null) {
                return false;
            } else {
                // Save the specified picture into internal storage.
                return inputs[0] == null || InternalDataUtils.copyUriFileToInternal(getActivity(),
                        inputs[0], "tempGalleryImage.png");
            }
        }

        /**
         * Runs on the UI thread via onPostExecute.
         */
        protected void applyResult(Boolean result) {
            super.onPostExecute(result);

            progressLayer.setVisibility(View.GONE);

            // On failure only a toast is shown; the image views keep what they showed before and
            // the save button is left as it was.
            if (result) {
                galleryImageView.resetZoom();
                galleryImageView.setImageBitmap(galleryBitmap);
                galleryImageView.setBackgroundColor(Color.WHITE);
                if (!skipFrame) {
                    frameImageView.setImageBitmap(frameBitmap);
                }
                saveButton.setEnabled(true);
            } else {
                AlertUtils.displayToast(getActivity(), getString(
                        ResourceUtils.getResourceId(getActivity(),
                                "zclicker_ids_err_msg_failed_to_generate_image",
                                ResourceType.STRING)));
            }

            // Keep the aspect ratio when an image was already displayed
            if (!skipFrame) {
                // Align the display ratio
                float ratio = 0.75f;
                // The preview ratio is 0.75 when the frame is landscape or missing, 1.0 for a
                // square frame (which also sets isSquare), and 4/3 for a portrait frame. Example:
                // a 1080x1440 frame is narrower than tall but not square, so the ratio is 4/3. The
                // value goes to the base class's adjustImagePreview.
                if (frameBitmap != null && frameBitmap.getWidth() <= frameBitmap.getHeight()) {

                    if (frameBitmap.getWidth() == frameBitmap.getHeight()) {
                        ratio = 1.0f;
                        isSquare = true;
                    } else {
                        ratio = 4.0f / 3.0f;
                    }
                }
                adjustImagePreview(ratio);
            }

            // Posted to the view's queue so it runs after the current UI pass, once
            // adjustImagePreview has set the display layer's layout params.
            dateImage.post(new Runnable() {
                @Override
                public void run() {
                    // The stamp size starts from the camera output size. Its sides are swapped
                    // when the display layer is wider than tall, or set to the shorter side in
                    // square mode. Example: 3024x4032 in square mode gives 3024x3024. The stamp is
                    // drawn even after a failed load.
                    Point size = ((ARViewerActivity) getActivity()).getCameraOutputSize();
                    int width = size.x;
                    int height = size.y;
                    // Horizontal Scaling
                    if (displayLayer.getLayoutParams().width > displayLayer.getLayoutParams().height) {
                        width = size.y;
                        height = size.x;
                    }
                    // Square Mode
                    else if (isSquare) {
                        width = height = Math.min(size.x, size.y);
                    }
                    // Draw timestamp
                    Bitmap dateBitmap = ARUtils.drawDateText(null, width, height, urlAR, getContext());
                    dateImage.setImageBitmap(dateBitmap);
                }
            });

            // Cleared only after the result is applied, so a second change cannot overlap this
            // one.
            isTaskRunning = false;
            DebugTrace.logEvent(getActivity(), DebugKey.LINK_HANDLER_ARVIEWER_GALLERY);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            applyResult(result);
        }
    }

    @Override
    public String saveOutput() {
        // Builds the merged image at the full camera output size (reduceScale 1). It then writes a
        // JPEG into a folder under the public Pictures directory named after the app's label, and
        // returns what InternalDataUtils.saveImage returns.
        DebugTrace.logEventWithLabel(getActivity(), DebugKey.LINK_HANDLER_ARVIEWER_GALLERYMERGE,
                "AR Viewer - Gallery Merge");
        Bitmap mergedBitmap = createMergedImage(1,
                ((ARViewerActivity) getActivity()).getCameraOutputSize());
        DebugTrace.logEvent(getActivity(), DebugKey.LINK_HANDLER_ARVIEWER_GALLERYMERGE);
        DebugTrace.logEventWithLabel(getActivity(), DebugKey.LINK_HANDLER_ARVIEWER_SAVE,
                "AR Viewer - Saving Image");
        File savedDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File appDir = new File(savedDir, getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager()).toString());
        // Creates the app's Pictures subfolder when it does not exist yet.
        appDir.mkdirs();
        return InternalDataUtils.saveImage(getActivity(), mergedBitmap, ((ARViewerActivity) getActivity())
                        .getFileName(), appDir.getAbsolutePath(),
                Bitmap.CompressFormat.JPEG);
    }

    /**
     * Create an image bitmap merging the gallery photo with the frame and the date stamp.
     * The output image size is based on the camera's output image size.
     *
     * @param reduceScale Image scale divide by this number.
     * @param size Size of image to be output.
     * @return New bitmap to be output.
     */
    private Bitmap createMergedImage(int reduceScale, Point size) {
        // reduceScale must be 1 to 8. Out-of-memory retries double it, 1, 2, 4, 8, and then 16
        // returns null.
        if (reduceScale <= 0 || reduceScale > 8 || size == null) {
            return null;
        }

        Bitmap mergedBitmap = null;
        try {

            int outputWidth = size.x / reduceScale;
            int outputHeight = size.y / reduceScale;

            // Square mode widens the shorter side to the longer one, e.g. 3024x4032 becomes
            // 4032x4032.
            if (isSquare) {
                if (outputWidth < outputHeight) {
                    outputWidth = outputHeight;
                } else {
                    outputHeight = outputWidth;
                }
            }

            // The frame is requested within a square bound of the longer output side; this call
            // takes three arguments, unlike the four-argument call in the task.
            int borderSize = Math.max(outputWidth, outputHeight);
            if (getActivity() == null) {
                return null;
            }
            // When the returned frame is landscape, the output takes the camera size with its
            // sides swapped (3024x4032 becomes 4032x3024), which replaces the square adjustment.
            Bitmap frameBitmap = ((ARViewerActivity) getActivity()).getFrameBitmap(borderSize, borderSize, false);

            // Landscape frame: swap output width and height
            if (frameBitmap != null && frameBitmap.getWidth() > frameBitmap.getHeight()) {
                outputHeight = size.x / reduceScale;
                outputWidth = size.y / reduceScale;
            }

            // The white fill shows wherever the panned photo does not cover the canvas.
            mergedBitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
            Canvas combinedCanvas = new Canvas(mergedBitmap);
            combinedCanvas.drawColor(Color.WHITE);

            // The temp copy must exist even when the displayed bitmap is used; without it no image
            // is produced.
            File outputFile = InternalDataUtils
                    .getTempImageFile(getActivity(), "tempGalleryImage.png");
            if (outputFile == null || !outputFile.exists()) {
                return null;
            }

            Bitmap originalBitmap;
            // Prefers the bitmap already shown. When that is null, the temp file is decoded at the
            // output size and orientation-corrected with the activity's gallery Uri.
            BitmapDrawable drawable = (BitmapDrawable) galleryImageView.getDrawable();
            originalBitmap = drawable.getBitmap();

            if (originalBitmap == null) {
                originalBitmap = ImageUtils.getBitmap(outputFile.getAbsolutePath(),
                        outputWidth, outputHeight);

                originalBitmap = ImageUtils.applyOrientationCorrection(getActivity(), originalBitmap,
                        ((ARViewerActivity) getActivity()).getGalleryImageUri());
            }
            if (originalBitmap == null) {
                return null;
            }

            // Taking the larger axis scale makes the photo cover the whole output before the
            // view's zoom is applied. Example: for 4032x4032 output and a 1080x1440 photo, xScale
            // is about 3.733 and yScale 2.8, so at zoom 1 the photo is drawn at about 4032x5376.
            // The pan is the view's translate ratios times the scaled photo size.
            float scale;
            float xScale = outputWidth / (float) originalBitmap.getWidth();
            float yScale = outputHeight / (float) originalBitmap.getHeight();

            scale = Math.max(xScale, yScale);

            Matrix matrix = new Matrix();
            scale *= galleryImageView.getCurrentZoom();
            matrix.postScale(scale, scale);

            float xTrans = galleryImageView.getTranslateRatioX() * originalBitmap.getWidth() * scale;
            float yTrans = galleryImageView.getTranslateRatioY() * originalBitmap.getHeight() * scale;

            matrix.postTranslate(xTrans, yTrans);
            combinedCanvas.drawBitmap(originalBitmap, matrix, null);
            // Only a bitmap decoded here is recycled; the view's bitmap is still on screen.
            if (originalBitmap != drawable.getBitmap()) {
                originalBitmap.recycle();
            }

            // The frame uses the smaller scale so it fits inside the output, and is centred.
            // Example: a 1000x1333 frame in 3024x4032 gets scale 3.024 and sits about 0.5 px down.
            if (frameBitmap != null) {
                float frameXScale = outputWidth / (float) frameBitmap.getWidth();
                float frameYScale = outputHeight / (float) frameBitmap.getHeight();
                scale = Math.min(frameXScale, frameYScale);

                Matrix frameMatrix = new Matrix();
                frameMatrix.postScale(scale, scale);

                float frameXTrans = (outputWidth - scale * frameBitmap.getWidth()) / 2;
                float frameYTrans = (outputHeight - scale * frameBitmap.getHeight()) / 2;
                frameMatrix.postTranslate(frameXTrans, frameYTrans);

                combinedCanvas.drawBitmap(frameBitmap, frameMatrix, null);
                frameBitmap.recycle();
            }

            // The date is drawn last so it lies above both the photo and the frame.
            ARUtils.drawDateText(combinedCanvas, outputWidth, outputHeight, urlAR, getContext());
        } catch (OutOfMemoryError e) {
            // Retry with a smaller image
            if (mergedBitmap != null) {
                // The partial canvas bitmap is freed before retrying at half the size.
                mergedBitmap.recycle();
            }
            return this.createMergedImage(reduceScale * 2, size);
        }

        return mergedBitmap;
    }
}
