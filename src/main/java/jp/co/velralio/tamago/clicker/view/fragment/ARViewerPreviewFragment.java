/*
 * Shows the captured picture kept in internal storage as tempOutputImage.jpg and copies it out on
 * save. createDisplayView binds the views inherited from the base fragment, decodes that file
 * downsampled to the screen limit, and sizes the preview from the picture's height-to-width ratio.
 * saveOutput copies the same file to external storage under the activity's file name. onCreate
 * logs a labelled DebugTrace event and onResume logs the matching plain event.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;

import jp.co.velralio.tamago.clicker.controller.util.image.ImageUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.InternalDataUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.debug.DebugKey;
import jp.co.velralio.tamago.clicker.debug.DebugTrace;
import jp.co.velralio.tamago.clicker.view.ARViewerActivity;
import jp.co.velralio.tamago.clicker.view.base.ARViewerBaseFragment;

/**
 * Fragment class for displaying a preview of the captured picture.
 */
public class ARViewerPreviewFragment extends ARViewerBaseFragment {


    private ImageView capturedImage;

    @Override
    public View createDisplayView(LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                ResourceUtils.getResourceId(getActivity(),
                        "zclicker_fragment_arviewer_preview", ResourceType.LAYOUT),
                container, false);

        capturedImage = (ImageView) rootView.findViewById(
                ResourceUtils.getResourceId(getActivity(),
                        "zclicker_capturedImage", ResourceType.VIEW));

        containerLayer = (FrameLayout)rootView.findViewById(
                ResourceUtils.getResourceId(getActivity(),
                        "zclicker_arpreview_container", ResourceType.VIEW));

        buttonsBar = (LinearLayout)rootView.findViewById(
                ResourceUtils.getResourceId(getActivity(),
                        "zclicker_arpreview_buttonsbar", ResourceType.VIEW));

        progressLayer = (FrameLayout)rootView.findViewById(
                ResourceUtils.getResourceId(getActivity(),
                        "zclicker_arpreview_progress_layout", ResourceType.VIEW));

        displayLayer = (FrameLayout)rootView.findViewById(
                ResourceUtils.getResourceId(getActivity(),
                        "zclicker_arviewer_display", ResourceType.VIEW));

        retakeButton = (ImageButton) rootView.findViewById(
                ResourceUtils.getResourceId(getActivity(),
                        "zclicker_arpreview_retake", ResourceType.VIEW));

        saveButton = (ImageButton) rootView.findViewById(
                ResourceUtils.getResourceId(getActivity(),
                        "zclicker_arpreview_save", ResourceType.VIEW));

        Bitmap previewBitmap;

        File outputFile = InternalDataUtils
                .getTempImageFile(getActivity(), "tempOutputImage.jpg");

        Point size = ((ARViewerActivity) getActivity()).getScreenLimit();
        // The sample size comes from ImageUtils.getBitmapSampleSize against the screen limit. At 1
        // the file is decoded at full size. Otherwise BitmapFactory's inSampleSize shrinks each
        // side, e.g. 2 halves width and height, leaving a quarter of the pixels.
        int sampleSize = ImageUtils.getBitmapSampleSize(outputFile, size.x, size.y);
        if (sampleSize == 1) {
            previewBitmap = BitmapFactory.decodeFile(outputFile.getAbsolutePath());
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;

            previewBitmap = BitmapFactory.decodeFile(outputFile.getAbsolutePath(), options);
        }
        // When decoding fails the image and the preview size are left at the layout's defaults.
        // The ratio is height over width from the real picture, e.g. 3024 wide by 4032 tall gives
        // about 1.333. The gallery fragment uses fixed values for the same call instead.
        if (previewBitmap != null && previewBitmap.getWidth() > 0) {
            float ratio = (float) previewBitmap.getHeight() / (float) previewBitmap.getWidth();
            capturedImage.setImageBitmap(previewBitmap);
            adjustImagePreview(ratio);
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with the plain logEvent in onResume under the same key, the same way the gallery
        // fragment pairs a labelled call with a plain one.
        DebugTrace.logEventWithLabel(getActivity(), DebugKey.LINK_HANDLER_ARVIEWER_PREVIEW,
                "Displaying AR Viewer - Preview");
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugTrace.logEvent(getActivity(), DebugKey.LINK_HANDLER_ARVIEWER_PREVIEW);
    }

    @Override
    public String saveOutput() {
        DebugTrace.logEventWithLabel(getActivity(), DebugKey.LINK_HANDLER_ARVIEWER_SAVE,
                "AR Viewer - Saving Image");
        // The saved image is the internal temp file itself, copied under the activity's file name;
        // the result of the copy is returned to the caller.
        return InternalDataUtils.copyInternalImageToExternal(getActivity()
                , "tempOutputImage.jpg", ((ARViewerActivity) getActivity()).getFileName());

    }
}
