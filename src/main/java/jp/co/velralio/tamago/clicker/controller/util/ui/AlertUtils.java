package jp.co.velralio.tamago.clicker.controller.util.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.velralio.tamago.clicker.controller.util.StringUtils;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;

/**
 * Custom AlertDialog Utility class.
 */
public final class AlertUtils {
    private static final String TAG = "AlertUtils";
    private static final int INVALID_RESOURCE_ID = 0;

    /**
     * Checks whether the requested permissions can still be asked for directly.
     *
     * @param permissions list of permissions requested
     * @param activity Reference to calling Activity that will perform our result check.
     * @return boolean
     * False if the storage permission is not granted and no rationale should be shown, true otherwise.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static boolean checkStorageRequestPermissionRationale(String[] permissions, final Activity activity) {
        for (String permission : permissions) {
            if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                    !activity.shouldShowRequestPermissionRationale(permission) &&
                    (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for multiple permission.
     *
     * @param permissions list of permissions requested
     * @param ReqCode     The request code related to this permission request.
     * @param rationaleMessage If not null or empty is the message to be shown in error dialog
     * @param activity    The activity requesting the permission.
     * @param clickListener OnClickListener for button actions
     * @param dialogCancelListener OnCancelListener for alert dialog
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void askMultiplePermission(final String[] permissions, final int ReqCode, String rationaleMessage, final Activity activity,
                                       final DialogInterface.OnClickListener clickListener,
                                       final DialogInterface.OnCancelListener dialogCancelListener) {
        if (AppUtils.isDeviceRunningMarshmallowAndAbove()) {
            if (checkStorageRequestPermissionRationale(permissions, activity) ||
                    null == rationaleMessage || rationaleMessage.isEmpty()) {
                activity.requestPermissions(permissions, ReqCode);
            } else {
                // Provide an additional rationale to the user once more.
                showErrorDialog(activity, clickListener, dialogCancelListener, rationaleMessage);
            }
        }
    }



    /**
     * Asks for a permission.
     *
     * @param permission The permission requested.
     * @param ReqCode    The request code related to this permission request.
     * @param rationaleMessage If not null or empty is the message to be shown in error dialog
     * @param activity   The activity requesting the permission.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void askPermission(final String permission, final int ReqCode, String rationaleMessage, final Activity activity) {

        askPermission(permission, ReqCode, rationaleMessage,activity, null, null);
    }

    /**
     * Asks for a permission.
     *
     * @param permission The permission requested.
     * @param ReqCode    The request code related to this permission request.
     * @param rationaleMessage If not null or empty is the message to be shown in error dialog
     * @param activity   The activity requesting the permission.
     * @param clickListener OnClickListener for button actions
     * @param dialogCancelListener OnCancelListener for alert dialog
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void askPermission(final String permission, final int ReqCode, String rationaleMessage,
                                     final Activity activity, final DialogInterface.OnClickListener clickListener,
                                     final DialogInterface.OnCancelListener dialogCancelListener) {
        if (AppUtils.isDeviceRunningMarshmallowAndAbove()) {
            if (activity.shouldShowRequestPermissionRationale(permission) ||
                    null == rationaleMessage || rationaleMessage.isEmpty()) {
                activity.requestPermissions(new String[] { permission }, ReqCode);
            } else {
                // Provide an additional rationale to the user once more.
                showErrorDialog(activity, clickListener, dialogCancelListener, rationaleMessage);
            }
        }
    }

    /**
     * Centers the message text of the given AlertDialog.
     *
     * @param dialogBuilder the shown AlertDialog
     */
    private static void centerAlertMessage(final AlertDialog dialogBuilder) {
        TextView alertMessage = (TextView) dialogBuilder.findViewById(android.R.id.message);
        alertMessage.setGravity(Gravity.CENTER);
    }

    /**
     * Creates the AlertDialog object that contains the passed in parameters.
     *
     * @param context                Activity context.
     * @param clickListener          OnClickListener.
     * @param dialogCancelListener   onCancelListener
     * @param title       Alert's dialog title
     * @param message                Alert's dialog message.
     * @param buttonPositiveMessage  Alert's dialog button positive text message (Optional).
     * @param buttonNeutralMessage   Alert's dialog button negative text message (Optional).
     * @return Returns the newly created AlertDialog object or null if an error was
     * encountered.
     */
    public static AlertDialog createAlertDialog(final Context context,
                                                final DialogInterface.OnClickListener clickListener,
                                                final DialogInterface.OnCancelListener dialogCancelListener,
                                                final String title,
                                                final String message,
                                                final int buttonPositiveMessage,
                                                final int buttonNeutralMessage) {
        if (null == context || null == message || AppUtils.isActivityContextFinishing(context)) {
            return null;
        }

        // If device is running Pie and above use the custom alert style
        AlertDialog.Builder dialogBuilder;
        if (AppUtils.isDeviceRunningPieAndAbove()) {
            dialogBuilder = new AlertDialog.Builder(context,
                    ResourceUtils.getResourceId(context, "zclicker_AlertStyle", ResourceType.STYLE));
        } else {
            dialogBuilder = new AlertDialog.Builder(context);
        }

        if (StringUtils.isValidString(title)) {
            dialogBuilder.setTitle(title);
        }

        dialogBuilder.setMessage(message);

        // Creates buttons based on provided value
        if (0 < buttonPositiveMessage) {
            dialogBuilder.setPositiveButton(buttonPositiveMessage, clickListener);
        }

        if (0 < buttonNeutralMessage) {
            dialogBuilder.setNegativeButton(buttonNeutralMessage, clickListener);
        }

        final AlertDialog alert = dialogBuilder.create();

        // Determines if an AlertDialog should cancel whenever the user touches outside of the constructed dialog.
        alert.setCanceledOnTouchOutside(false);

        // Registers a cancelListener if provided
        if (null != dialogCancelListener) {
            alert.setOnCancelListener(dialogCancelListener);
        }
        if (AppUtils.isDeviceRunningPieAndAbove()) {
            alert.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        return alert;
    }


    /**
     * Creates the alert dialog with an OK button.
     *
     * @param context              Activity context.
     * @param clickListener        Listener for button click actions.
     * @param dialogCancelListener Listener for dialog cancel actions.
     * @param message              The message to show in the dialog box.
     * @return Returns the newly created error dialog object or null if an error was
     * encountered.
     */
    public static AlertDialog createErrorDialog(final Context context,
                                                final DialogInterface.OnClickListener clickListener,
                                                final DialogInterface.OnCancelListener dialogCancelListener,
                                                String message) {
        return createAlertDialog(context,
                clickListener,
                dialogCancelListener,
                null,
                message,
                0,
                ResourceUtils.getResourceId(context, "zclicker_ids_lbl_ok", ResourceType.STRING));
    }

    /**
     * Creates the alert dialog with positive and cancel buttons.
     *
     * @param context              Activity context.
     * @param clickListener        Listener for button click actions.
     * @param dialogCancelListener Listener for dialog cancel actions.
     * @param message              The message to show in the dialog box.
     * @param buttonPositiveId     OPTIONAL : resource id for positive button text
     * @return Returns the newly created error dialog object or null if an error was
     * encountered.
     */
    public static AlertDialog createErrorDialog(final Context context,
                                                final DialogInterface.OnClickListener clickListener,
                                                final DialogInterface.OnCancelListener dialogCancelListener,
                                                final String message,
                                                final int buttonPositiveId) {
        return createAlertDialog(context,
                clickListener,
                dialogCancelListener,
                null,
                message,
                buttonPositiveId,
                ResourceUtils.getResourceId(context, "zclicker_ids_lbl_cancel", ResourceType.STRING));
    }

    /**
     * Creates the alert dialog with positive and negative buttons.
     *
     * @param context              Activity context.
     * @param clickListener        Listener for button click actions.
     * @param dialogCancelListener Listener for dialog cancel actions.
     * @param message              The message to show in the dialog box.
     * @param buttonPositiveId     OPTIONAL : resource id for positive button text
     * @param buttonNegativeId     OPTIONAL : resource id for negative button text
     * @return Returns the newly created error dialog object or null if an error was
     * encountered.
     */
    public static AlertDialog createErrorDialog(final Context context,
                                                final DialogInterface.OnClickListener clickListener,
                                                final DialogInterface.OnCancelListener dialogCancelListener,
                                                String message,
                                                final int buttonPositiveId,
                                                final int buttonNegativeId) {
        return createAlertDialog(context,
                clickListener,
                dialogCancelListener,
                null,
                message,
                buttonPositiveId,
                buttonNegativeId);
    }

    /**
     * Creates the progress dialog with an optional negative button.
     *
     * @param context               Activity context.
     * @param clickListener         Listener for button click actions for the progress dialog.
     * @param dialogCancelListener  Listener for dialog cancel actions.
     * @param progressTitleId       The resource name of the title for the progress dialog
     * @param progressSubtitleId    The resource name of the subtitle for the progress dialog
     * @param progressCancelBtnId   The resource name of the cancel button for the progress dialog
     * @return Returns the newly created progress dialog object or null if an error was
     * encountered.
     */
    public static ProgressDialog createProgressDialog(final Context context,
                                                    final DialogInterface.OnClickListener clickListener,
                                                    final DialogInterface.OnCancelListener dialogCancelListener,
                                                    final String progressTitleId,
                                                    final String progressSubtitleId,
                                                    final String progressCancelBtnId) {
        if (null == context || AppUtils.isActivityContextFinishing(context)) {
            return null;
        }

        ProgressDialog progressDialog;

        if (AppUtils.isDeviceRunningPieAndAbove()) {
            progressDialog = new ProgressDialog(context,
                    ResourceUtils.getResourceId(context, "zclicker_AlertStyle", ResourceType.STYLE));
            progressDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        } else {
            progressDialog = new ProgressDialog(context);
        }

        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.setIndeterminate(false);
        int progressString;

        if (null != progressTitleId) {
            progressString = ResourceUtils.getResourceId(context, progressTitleId, ResourceType.STRING);

            if (0 < progressString) {
                progressDialog.setTitle(context.getString(progressString));
            }
        }

        if (null != progressSubtitleId) {
            progressString = ResourceUtils.getResourceId(context, progressSubtitleId, ResourceType.STRING);

            if (0 < progressString) {
                progressDialog.setMessage(context.getString(progressString));
            }
        }

        if (null != progressCancelBtnId) {
            progressString = ResourceUtils.getResourceId(context, progressCancelBtnId, ResourceType.STRING);

            if (0 < progressString) {
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(progressString), clickListener);
            }
        }

        if (null != dialogCancelListener) {
            progressDialog.setOnCancelListener(dialogCancelListener);
        }

        return progressDialog;
    }

    /**
     * Displays a Toast notification message.
     *
     * @param context Activity context.
     * @param message Message to be displayed in the toast notification.
     */
    public static void displayToast(final Context context, final String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows an alert dialog with an OK button.
     *
     * @param context              Activity context.
     * @param clickListener        Listener for button click actions.
     * @param dialogCancelListener Listener for dialog cancel actions.
     * @param message              The message to show in the dialog box.
     */
    public static void showErrorDialog(final Context context,
                                       final DialogInterface.OnClickListener clickListener,
                                       final DialogInterface.OnCancelListener dialogCancelListener,
                                       String message) {
        AlertDialog alertDialog = createErrorDialog(context,
                clickListener,
                dialogCancelListener,
                message);

        if (null != alertDialog) {
            alertDialog.show();
            centerAlertMessage(alertDialog);
        }
    }

    /**
     * Shows an alert dialog with positive and cancel buttons.
     *
     * @param context              Activity context.
     * @param clickListener        Listener for button click actions.
     * @param dialogCancelListener Listener for dialog cancel actions.
     * @param message              The message to show in the dialog box.
     * @param buttonPositiveId     OPTIONAL : resource id for positive button text
     */
    public static void showErrorDialog(final Context context,
                                       final DialogInterface.OnClickListener clickListener,
                                       final DialogInterface.OnCancelListener dialogCancelListener,
                                       String message,
                                       final int buttonPositiveId) {
        AlertDialog alertDialog = createErrorDialog(context,
                clickListener,
                dialogCancelListener,
                message,
                buttonPositiveId);

        if (null != alertDialog) {
            alertDialog.show();
            centerAlertMessage(alertDialog);
        }
    }

    /**
     * Shows an alert dialog with positive and negative buttons.
     *
     * @param context              Activity context.
     * @param clickListener        Listener for button click actions.
     * @param dialogCancelListener Listener for dialog cancel actions.
     * @param message              The message to show in the dialog box.
     * @param buttonPositiveId     OPTIONAL : resource id for positive button text
     * @param buttonNegativeId     OPTIONAL : resource id for negative button text
     */
    public static void showErrorDialog(final Context context,
                                       final DialogInterface.OnClickListener clickListener,
                                       final DialogInterface.OnCancelListener dialogCancelListener,
                                       String message,
                                       final int buttonPositiveId,
                                       final int buttonNegativeId) {
        AlertDialog alertDialog = createErrorDialog(context,
                clickListener,
                dialogCancelListener,
                message,
                buttonPositiveId,
                buttonNegativeId);

        if (null != alertDialog) {
            alertDialog.show();
            centerAlertMessage(alertDialog);
        }
    }

    /**
     * Shows an SDK error alert dialog, with an OK button unless it can be cancelled via back key.
     *
     * @param context                  Activity context.
     * @param title                    The title to show in the dialog box.
     * @param message                  The message to show in the dialog box.
     * @param canBeCancelledViaBackKey Indicates whether the dialog to show can be cancelled via back/cancel key or not.
     * @param dismissListener          Listener for dialog dismiss actions.
     */
    public static void showSDKErrorDialog(final Context context,
                                          final String title,
                                          final String message,
                                          boolean canBeCancelledViaBackKey,
                                          final DialogInterface.OnDismissListener dismissListener) {
        AlertDialog alertDialog = createAlertDialog(context,
                null,
                null,
                title,
                message,
                INVALID_RESOURCE_ID,
                (canBeCancelledViaBackKey ? INVALID_RESOURCE_ID :
                        ResourceUtils.getResourceId(context, "zclicker_ids_lbl_ok", ResourceType.STRING)));
        if (null != alertDialog) {
            if (null != dismissListener) {
                alertDialog.setOnDismissListener(dismissListener);
            }
            alertDialog.show();
            centerAlertMessage(alertDialog);
        }
    }


}
