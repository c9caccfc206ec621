package jp.co.velralio.tamago.clicker.sdk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.Button;

import jp.co.velralio.tamago.clicker.controller.util.StringUtils;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;

/**
 * All state is static, so only one progress dialog is tracked app-wide. A show call made while it
 * is showing updates that dialog instead of creating another.
 */
public class ProgressDialogManager {

    private static final String TAG = "ProgressDialogManager";

    private static HideProgressDialogListener sHideProgressDialogListener;

    private static ProgressDialog sProgressDialog;

    private static DialogInterface.OnClickListener sProgressDialogOnCancelListener;

    public static boolean isDialogFromShortUrl = false;

    /**
     * Hides the progress dialog
     */
    public static synchronized void clearProgressDialogOnly() {
        // The first dismiss runs only when the dialog's activity isn't finishing. The second runs
        // whenever the dialog still reports showing.
        if (sProgressDialog != null && !AppUtils.isActivityContextFinishing(sProgressDialog.getContext())) {
            sProgressDialog.dismiss();
        }
        if (sProgressDialog != null) {
            if (sProgressDialog.isShowing()) {
                sProgressDialog.dismiss();
            }
        }
        // The reference and the short-URL flag are reset even when nothing was dismissed.
        sProgressDialog = null;
        isDialogFromShortUrl = false;
    }

    public static ProgressDialog getProgressDialog() {
        return sProgressDialog;
    }

    /**
     * Hides the progress dialog and performs listener.
     */
    public static void hideProgressDialog() {
        // If there is no progress dialog, do not proceed
        // Return if dialog is launched from Short URL
        if (ProgressDialogManager.isDialogFromShortUrl || sProgressDialog == null) {
            // While a short-URL dialog is up, this does nothing and both listeners stay set; only
            // clearProgressDialogOnly removes that dialog.
            return;
        }

        clearProgressDialogOnly();
        sProgressDialogOnCancelListener = null;

        if (sHideProgressDialogListener != null) {
            sHideProgressDialogListener.onHideProgressDialog();
            // One-shot: the listener runs once per hide and must be set again for the next dialog.
            sHideProgressDialogListener = null;
        }
    }

    /**
     * Sets the hide progress dialog listener
     *
     * @param listener called once the progress dialog is hidden
     */
    public static void setHideProgressDialogListener(HideProgressDialogListener listener) {
        sHideProgressDialogListener = listener;
    }

    /**
     * Sets the progress dialog
     *
     * @param progressDialog the dialog to manage
     */
    public static void setProgressDialog(ProgressDialog progressDialog) {
        sProgressDialog = progressDialog;
    }

    /**
     * Sets the progress dialog on cancel listener
     *
     * @param listener called when the dialog is cancelled or its cancel button is pressed
     */
    public static void setProgressDialogOnCancelListener(DialogInterface.OnClickListener listener) {
        sProgressDialogOnCancelListener = listener;
    }

    /**
     * Shows the progress dialog
     *
     * @param context        Current context
     * @param title        Title of the Message
     * @param message        Message of the dialog
     * @param cancelButtonId        Text of the cancel button
     */
    public static void showProgressDialog(Context context, String title, String message, String cancelButtonId) {
        // Return if context is null or if context is finishing
        if (context == null || AppUtils.isActivityContextFinishing(context)) {
            return;
        }

        // Nothing is shown when both title and message are invalid; one valid value is enough.
        if (!StringUtils.isValidString(title) && !StringUtils.isValidString(message)) {
            return;
        }

        // Check if cancelButtonId is valid
        if (!StringUtils.isValidString(cancelButtonId)) {
            cancelButtonId = context.getString(ResourceUtils.getResourceId(context, "zclicker_ids_lbl_cancel", ResourceType.STRING));
        }

        // Clear a dialog shown for a short URL when a new title is given, to avoid duplicate dialogs
        if (isDialogFromShortUrl && StringUtils.isValidString(title)) {
            // A short-URL dialog is replaced only when a title is given. A message-only call
            // updates it in place if it is showing.
            clearProgressDialogOnly();
        }

        // Check if progress dialog is already showing
        if (sProgressDialog != null && sProgressDialog.isShowing()) {
            // Update progress dialog values
            sProgressDialog.setTitle(title);
            sProgressDialog.setMessage(message);

            // The cancel listener is read when a cancel happens, not when the dialog is set up. A
            // cancel is forwarded as a negative-button click.
            sProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (sProgressDialogOnCancelListener != null) {
                        sProgressDialogOnCancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                }
            });

            sProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelButtonId, sProgressDialogOnCancelListener);
            // Update the negative button text and redraw it
            final Button btnNegative = sProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            // getButton is non-null here because the dialog is already showing; the existing
            // button view gets the new label too.
            btnNegative.setText(cancelButtonId);
            btnNegative.invalidate();
        } else {
            // Create new progress dialog
            if (AppUtils.isDeviceRunningPieAndAbove()) {
                // On Pie and above, the styled dialog's window wraps its content.
                sProgressDialog = new ProgressDialog(context, ResourceUtils.getResourceId(context, "zclicker_AlertStyle", ResourceType.STYLE));
                sProgressDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                sProgressDialog = new ProgressDialog(context);
            }
            // Back cancels the dialog, but touching outside does not.
            sProgressDialog.setCancelable(true);
            sProgressDialog.setCanceledOnTouchOutside(false);
            sProgressDialog.setIndeterminate(true);

            // Update progress dialog values
            sProgressDialog.setTitle(title);
            sProgressDialog.setMessage(message);

            sProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelButtonId, sProgressDialogOnCancelListener);

            // Every dismissal of the tracked dialog, including a cancel, goes through
            // hideProgressDialog, so listeners and static state are reset.
            sProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Hide progress dialog
                    if (dialog == sProgressDialog) {
                        hideProgressDialog();
                    }
                }
            });

            sProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (sProgressDialogOnCancelListener != null) {
                        sProgressDialogOnCancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                }
            });

            // Show the progress dialog
            if (!AppUtils.isActivityContextFinishing(context)) {
                sProgressDialog.show();
            }
        }
    }

    /**
     * Callback for hiding progress dialog
     */
    public interface HideProgressDialogListener {
        void onHideProgressDialog();
    }
}
