/*
 * Abstract base fragment that previews a produced image with retake and save buttons, saves it on
 * a background task, then offers to share it. Subclasses build the layout in createDisplayView and
 * must assign the buttons, bars and layers there, because onCreateView attaches listeners right
 * after; saveOutput does the actual write and returns a path. Saving runs from the save button
 * through the storage permission check (API 23+), saveAndShareImage, SaveImageTask, a result
 * dialog, shareImage and the chooser, whose return lands in onActivityResult and closes the
 * fragment. The isTaskRunning flag suppresses retake and discard confirmations while a save is in
 * progress, and error or cancel answers on dialogs close the fragment and delete its temporary
 * images.
 */
package jp.co.velralio.tamago.clicker.view.base;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.controller.util.StringUtils;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.InternalDataUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.SharedPreferencesUtils;
import jp.co.velralio.tamago.clicker.controller.util.ui.AlertUtils;
import jp.co.velralio.tamago.clicker.debug.DebugKey;
import jp.co.velralio.tamago.clicker.debug.DebugTrace;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDKFileProvider;
import jp.co.velralio.tamago.clicker.view.ARViewerActivity;

public abstract class ARViewerBaseFragment extends Fragment {
    private static final String TAG = ARViewerBaseFragment.class.getSimpleName();

    /**
     * Only compared in onActivityResult: returning from the share chooser with any result code
     * closes the fragment.
     */
    private static final int REQUEST_CODE_SHARE = 257;

    /**
     * Assigned by the subclass in createDisplayView; a null here makes onCreateView throw when the
     * listener is attached.
     */
    public ImageButton saveButton;
    protected ImageButton retakeButton;

    protected LinearLayout buttonsBar;
    public FrameLayout displayLayer;
    protected FrameLayout containerLayer;
    public FrameLayout progressLayer;

    /**
     * Created at most once per fragment instance and never reset, so repeated saveAndShareImage
     * calls cannot start a second save.
     */
    private SaveImageTask saveImageTask;
    /**
     * Set when a save starts and cleared only when the user answers or cancels the "image saved"
     * dialog; while true, showConfirmationAlert does nothing.
     */
    public boolean isTaskRunning;
    /**
     * Written on the background thread by SaveImageTask, read on the main thread by shareImage
     * after onPostExecute, then reset to null.
     */
    private String filePath;

    protected abstract View createDisplayView(LayoutInflater inflater, ViewGroup container,
                                              Bundle savedInstanceState);
    /**
     * Runs on the AsyncTask worker thread; a result that StringUtils.isValidString rejects is
     * treated as a failed save.
     */
    protected abstract String saveOutput();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentLayout = createDisplayView(inflater, container, savedInstanceState);

        // Retake does not close directly: it asks for confirmation first, and only a positive
        // answer closes the fragment.
        retakeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRetakeButtonClicked();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSaveButtonClicked();
            }
        });

        return fragmentLayout;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is ignored, so both completing and backing out of the share chooser end
        // the preview.
        if (requestCode == REQUEST_CODE_SHARE) {
            closeFragment();
        }
    }

    /**
     * Creates a new fragment transaction to remove the current fragment
     * and deletes the temporary images.
     */
    protected void closeFragment() {
        // Delete the temporary images.
        InternalDataUtils.deleteTempImageFile(getActivity(), "tempOutputImage.jpg");
        InternalDataUtils.deleteTempImageFile(getActivity(), "tempGalleryImage.png");

        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.beginTransaction().remove(this).commit();
            // Runs the removal immediately instead of leaving it queued, so the fragment is gone
            // when closeFragment returns.
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * Check if the storage write permission is granted. If not, request permission.
     *
     * @param activity current activity.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void askSaveStoragePermission(Activity activity) {
        // checkSelfPermission exists only from API 23, which is why this method is marked for M
        // and only called after the version check in onSaveButtonClicked.
        boolean isPermissionGranted = (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        if (isPermissionGranted) {
            saveAndShareImage();
        } else {
            SharedPreferences pref = SharedPreferencesUtils.getSharedPref(activity);

            // True only when the key has been stored and holds true; an absent key gives false and
            // the message stays null.
            boolean shouldShowRationale = ((pref.contains("pref_should_show_storage_rationale")) && (pref.getBoolean("pref_should_show_storage_rationale", true)));
            String appName = ResourceUtils.getShortAppName(activity);
            String message = null;
            if (shouldShowRationale) {
                message = getString(ResourceUtils.getResourceId(activity, "zclicker_ids_err_msg_write_external_storage_permission_not_granted_save_image", ResourceType.STRING), appName);
            }
            // Both dialog listeners passed here close the fragment, whether the user clicks or
            // cancels.
            AlertUtils.askPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    AppConstants.WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE,
                    message, activity, new ErrorOnClickListener(), new ErrorOnCancelListener());
        }
    }

    /**
     * Called when the save button is pressed.
     */
    private void onSaveButtonClicked() {
        // Below API 23 the storage permission is granted at install time, so the save starts
        // directly.
        if (AppUtils.isDeviceRunningMarshmallowAndAbove()) {
            askSaveStoragePermission(getActivity());
        } else {
            saveAndShareImage();
        }
    }

    /**
     * Called when the retake button is pressed.
     */
    protected void onRetakeButtonClicked() {
        showConfirmationAlert(false);
    }

    /**
     * Updates the layout to show the preview.
     *
     * @param mediaAspectRatio image aspect ratio
     */
    public void adjustImagePreview(final float mediaAspectRatio) {
        // Posting defers the calculation to a later message on this thread's looper, so the
        // container and bar sizes are read after the views have been laid out rather than during
        // this call.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Ratios are height over width; the branch depends on whether the media is flatter
                // or taller than the container. Example: container 1080x1920 gives about 1.78;
                // media at 0.75 takes the first branch with view 1080x810.
                float containerAspectRatio = (float) containerLayer.getHeight() / containerLayer.getWidth();
                if (mediaAspectRatio < containerAspectRatio) { // width to match in full screen, height determined by media aspect ratio
                    int viewHeight = (int) (containerLayer.getWidth() * mediaAspectRatio);
                    int viewWidth = containerLayer.getWidth();
                    ViewGroup.MarginLayoutParams paramsView = (ViewGroup.MarginLayoutParams) displayLayer.getLayoutParams();

                    // Positive when the image plus the button bar is taller than the container.
                    // Continuing the example with a 200 px bar: 200 + 810 - 1920 = -910, so no
                    // shrinking and the image gets a top margin of 455.
                    int dx = buttonsBar.getHeight() + viewHeight - containerLayer.getHeight();
                    paramsView.height = viewHeight;
                    paramsView.width = viewWidth;

                    if (dx > 0) {
                        int saveButtonHeight = saveButton.getHeight();
                        ViewGroup.LayoutParams buttonsBarParams = buttonsBar.getLayoutParams();
                        // The bar takes exactly the height left under the image, so image and bar
                        // together fill the container.
                        buttonsBarParams.height = containerLayer.getHeight() - viewHeight;
                        buttonsBar.setLayoutParams(buttonsBarParams);

                        // When the shrunken bar is no taller than the save button, vertical
                        // padding is removed so the button still fits.
                        if (buttonsBarParams.height <= saveButtonHeight) {
                            buttonsBar.setPadding(buttonsBar.getPaddingLeft(), 0, buttonsBar.getPaddingRight(), 0); // no top/bottom padding
                        }
                    } else if (dx < 0) {
                        paramsView.topMargin = Math.abs(dx) / 2;
                    }

                    displayLayer.setLayoutParams(paramsView);
                } else if (mediaAspectRatio > containerAspectRatio) { // height to match in full screen, width determined by media aspect ratio
                    int viewHeight = containerLayer.getHeight();
                    int viewWidth = (int) (containerLayer.getHeight() / mediaAspectRatio);
                    ViewGroup.MarginLayoutParams paramsView = (ViewGroup.MarginLayoutParams) displayLayer.getLayoutParams();

                    paramsView.height = viewHeight;
                    paramsView.width = viewWidth;
                    int dx = containerLayer.getWidth() - viewWidth;

                    displayLayer.setLayoutParams(paramsView);
                    if (dx > 0) {
                        paramsView.leftMargin = dx / 2;
                    }
                }

                // The bar is shown in every case, including equal ratios, once sizing has been
                // applied.
                buttonsBar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Display an alert that the app needs access to storage.
     */
    public void showSavePermissionErrorDialog() {
        AlertUtils.showErrorDialog(getActivity(), new ErrorOnClickListener(), new ErrorOnCancelListener(),
                getString(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_msg_storage_permission_save_image", ResourceType.STRING)));
    }

    /**
     * Save the current image output and shares it.
     * Can be called only once
     */
    public void saveAndShareImage() {
        // The progress layer is shown on every call, even when the single save task already
        // exists.
        isTaskRunning = true;
        progressLayer.setVisibility(View.VISIBLE);

        if (saveImageTask == null) {
            saveImageTask = new SaveImageTask();
            saveImageTask.execute();
        }
    }

    /**
     * Displays an alert before reset or exiting.
     *
     * @param closeActivity whether confirming closes the activity instead of the fragment
     */
    public void showConfirmationAlert(boolean closeActivity) {
        // Ignored while a save is running, so retake or discard cannot close the fragment
        // mid-save.
        if (!isTaskRunning) {
            if (closeActivity) {
                AlertUtils.showErrorDialog(getActivity(), new CloseActivityOnClickListener(), null, getString(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_conf_discard_image", ResourceType.STRING)),
                        ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_ok", ResourceType.STRING), ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_cancel", ResourceType.STRING));
            } else {
                AlertUtils.showErrorDialog(getActivity(), new RetakeConfirmListener(), null, getString(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_conf_retake", ResourceType.STRING)),
                        ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_ok", ResourceType.STRING), ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_cancel", ResourceType.STRING));
            }
        }
    }

    /**
     * Called when an image has been saved, to share it with an external app.
     */
    public void shareImage() {
        // With an invalid path nothing is shared and the fragment stays open, but the path is
        // still cleared below.
        if (StringUtils.isValidString(filePath)) {
            File file = new File(filePath);
            try {
                Intent intent = ClickerSDKFileProvider.createShareIntentForExternalApp(getActivity(), file, "image/jpeg");
                Intent shareIntent = Intent.createChooser(intent, null);
                startActivityForResult(shareIntent, REQUEST_CODE_SHARE);
            } catch (ActivityNotFoundException e) {
                // No application is able to share the file.
            }
        }
        filePath = null;
    }

    /**
     * Valid confirmation.
     */
    class RetakeConfirmListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button closes; the negative button just dismisses the dialog.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                closeFragment();
            }
        }
    }

    /**
     * Invalid confirmation.
     */
    public class ErrorOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Closes on any button, since the dialog reports an error that ends the preview.
            closeFragment();
        }
    }

    /**
     * Error cancelation.
     */
    public class ErrorOnCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            closeFragment();
        }
    }

    /**
     * Start the sharing option, whether this succeed or not, user did try to save the image.
     */
    class ShareOnClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Cleared before sharing so that confirmations work again once the save dialog is
            // answered.
            isTaskRunning = false;
            shareImage();
        }
    }

    /**
     * Start the sharing option, whether this succeed or not, user did try to save the image.
     */
    class ShareOnCancelListener implements DialogInterface.OnCancelListener {

        @Override
        public void onCancel(DialogInterface dialog) {
            isTaskRunning = false;
            shareImage();
        }
    }

    class CloseActivityOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button acts; the host activity must be an ARViewerActivity,
            // otherwise the cast throws.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                ((ARViewerActivity) getActivity()).closeActivity();
            }
        }
    }

    /**
     * Async task responsible to save the media in background.
     */
    class SaveImageTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on the worker thread; the path is kept in the fragment so shareImage can use it
            // after the dialog.
            filePath = ARViewerBaseFragment.this.saveOutput();
            return StringUtils.isValidString(filePath);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // The progress layer is hidden before either result dialog appears.
            progressLayer.setVisibility(View.GONE);

            // On success the saved dialog leads to sharing whether it is clicked or cancelled; on
            // failure the error dialog closes the fragment either way.
            if (success) {
                AlertUtils.showErrorDialog(getActivity(), new ShareOnClickListener(), new ShareOnCancelListener(),
                        getString(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_msg_image_saved", ResourceType.STRING)));
            } else {
                AlertUtils.showErrorDialog(getActivity(), new ErrorOnClickListener(), new ErrorOnCancelListener(),
                        getString(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_err_msg_failed_to_save_image", ResourceType.STRING)));
            }
            // The trace is recorded after both outcomes.
            DebugTrace.trace(getActivity(), DebugKey.LINK_HANDLER_ARVIEWER_SAVE);
        }
    }
}
