package jp.co.velralio.tamago.clicker.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;

import jp.co.velralio.tamago.clicker.controller.util.StringUtils;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;

/**
 * Class that manages the displaying of the AlertDialog Component. Class builds an AlertDialog with the given parameters.
 */
public final class HostApplicationDialogManager {
    private static final String TAG = HostApplicationDialogManager.class.getSimpleName();

    /**
     * Interface used for invoking when an alert dialog is hidden
     */
    public interface HideAlertDialogListener {
        /**
         * Method called when alert dialog is hidden
         */
        void onHideAlertDialog();
    }

    /**
     * Dialog parameters are kept statically between ClickerSDK.showAlertDialog and
     * showAlertDialog(Context, ...). hideAlertDialog clears them.
     */
    private static String message;
    private static String title;
    /**
     * Listener used for firing when an alert dialog is hidden
     */
    private static HideAlertDialogListener hideAlertDialogListener;

    private static String positiveButtonText;
    private static String negativeButtonText;
    private static DialogInterface.OnClickListener positiveButtonListener;
    private static DialogInterface.OnClickListener negativeButtonListener;
    /**
     * The shown alert dialog
     */
    private static AlertDialog alertDialog;

    /**
     * Whether a dialog is waiting to be shown
     */
    private static boolean shouldShowDialog;

    private HostApplicationDialogManager() {}

    /**
     * Method which returns an alertDialog static instance
     * @return instance of AlertDialog
     */
    public static AlertDialog getAlertDialog() {
        return alertDialog;
    }

    /**
     * Method which handles the adding the buttons
     * @param builder AlertDialog builder
     */
    private static void handleBuilderButtons(AlertDialog.Builder builder, String cancelBtnString, String okBtnString) {
        // Rules: with no texts and no listeners, only a neutral OK button is shown, and it just
        // closes the dialog. A listener without text gets the default OK or Cancel label. Text
        // without a listener gives a button that only closes the dialog. For example, positive
        // text "Yes" alone gives a single "Yes" button.
        boolean shouldDisplayNegativeButton = StringUtils.isValidString(negativeButtonText);
        boolean shouldDisplayPositiveButton = StringUtils.isValidString(positiveButtonText);
        boolean negativeButtonListenerExists = (negativeButtonListener != null);
        boolean positiveButtonListenerExists = (positiveButtonListener != null);
        if (!shouldDisplayNegativeButton && !shouldDisplayPositiveButton && !negativeButtonListenerExists && !positiveButtonListenerExists) {
            builder.setNeutralButton(okBtnString, null);
            return;
        }
        if (positiveButtonListenerExists) {
            final String btnText = shouldDisplayPositiveButton ? positiveButtonText : okBtnString;
            builder.setPositiveButton(btnText, positiveButtonListener);
        } else if (shouldDisplayPositiveButton){
            builder.setPositiveButton(positiveButtonText, null);
        }

        if (negativeButtonListenerExists) {
            //When alert dialog is canceled, the behaviour of negative button is triggered
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // The static field is read when the cancel happens, not when the builder was
                    // set up.
                    negativeButtonListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            });

            final String btnText = shouldDisplayNegativeButton ? negativeButtonText : cancelBtnString;
            builder.setNegativeButton(btnText, negativeButtonListener);
        } else if (shouldDisplayNegativeButton){
            builder.setNegativeButton(negativeButtonText, null);
        }

    }

    /**
     * Method which hides the AlertDialog if is displayed
     */
    public static void hideAlertDialog() {
        // Acts only on a dialog that is still showing. After a user dismissal, the stored
        // parameters and hide listener remain.
        boolean shouldHideDialog = ((alertDialog != null) && alertDialog.isShowing());

        if (shouldHideDialog) {
            alertDialog.dismiss();

            alertDialog = null;

            //Dialog was closed so all parameters should be cleared
            title = null;
            message = null;
            negativeButtonText = null;
            positiveButtonText = null;
            negativeButtonListener = null;
            positiveButtonListener = null;

            if (hideAlertDialogListener != null) {
                hideAlertDialogListener.onHideAlertDialog();
                // The hide listener fires at most once and must be set again for the next dialog.
                hideAlertDialogListener = null;
            }
        }
    }

    /**
     * Method which sets a listener used for firing when an alert dialog is hidden
     * @param listener the listener called when the alert dialog is hidden
     */
    public static void setHideAlertDialogListener(HideAlertDialogListener listener) {
        hideAlertDialogListener = listener;
    }


    /**
     * Sets the alert Dialog's message
     *
     * @param message The Dialog's message
     */
    public static void setMessage(String message) {
        HostApplicationDialogManager.message = message;
    }

    /**
     * Sets the alert Dialog's negative On-Click listener
     *
     * @param negativeButtonListener On-Click listener for negative button
     */
    public static void setNegativeButtonListener(DialogInterface.OnClickListener negativeButtonListener) {
        HostApplicationDialogManager.negativeButtonListener = negativeButtonListener;
    }

    /**
     * Sets the alert Dialog's negative button text
     *
     * @param text The text of the Dialog's negative button
     */
    public static void setNegativeButtonText(String text) {
        negativeButtonText = text;
    }

    /**
     * Sets the alert Dialog's positive On-Click listener
     *
     * @param positiveButtonListener On-Click listener for positive button
     */
    public static void setPositiveButtonListener(DialogInterface.OnClickListener positiveButtonListener) {
        HostApplicationDialogManager.positiveButtonListener = positiveButtonListener;
    }

    /**
     * Sets the alert Dialog's positive button text
     *
     * @param text The text of the Dialog's positive button
     */
    public static void setPositiveButtonText(String text) {
        positiveButtonText = text;
    }

    /**
     * Sets the alert Dialog shouldShowDialog flag
     *
     * @param shouldShow The rise of this flag signals a dialog display event
     */
    public static void setShouldShowDialog(boolean shouldShow) {
        shouldShowDialog = shouldShow;
    }

    /**
     * Sets the alert Dialog's title
     *
     * @param title The Dialog's title
     */
    public static void setTitle(String title) {
        HostApplicationDialogManager.title = title;
    }

    /**
     * Gets the alert Dialog's shouldShowDialog flag
     *
     * @return alert Dialog's shouldShowDialog flag
     */
    public static boolean shouldShowDialog() {
        return shouldShowDialog;
    }

    /**
     * Method which handles the alert Dialog show
     *
     * @param context The context in which an alert Dialog should be displayed
     * @param dismissListener Listener set on the dialog when it is dismissed, can be null
     */
    public static void showAlertDialog(Context context, DialogInterface.OnDismissListener dismissListener) {
        //Used shouldShowDialog to handle a pending dialog show
        //Should also check if the dialog is already shown to avoid Window leaks
        if (shouldShowDialog && (alertDialog == null || !alertDialog.isShowing())) {

            //If both are null or empty don't show this dialog
            if (!StringUtils.isValidString(title) && !StringUtils.isValidString(message)) {
                // Returning here leaves shouldShowDialog set, so the dialog stays pending for a
                // later call.
                return;
            }

            if (context == null) {
                // A null context also leaves the dialog pending rather than discarding it.
                return;
            }


            //Build the Dialog
            AlertDialog.Builder builder = null;
            // The style and the button labels below are resolved by resource name, so those
            // resource names must exist in the app.
            if (AppUtils.isDeviceRunningPieAndAbove()) {
                // handle the pie implementation
                int alertStyle = ResourceUtils.getResourceId(context, "zclicker_AlertStyle", ResourceType.STYLE);
                builder = new AlertDialog.Builder(context, alertStyle);
            } else {
                builder = new AlertDialog.Builder(context);
            }
            builder.setTitle(title);
            builder.setMessage(message);

            String cancelBtnText = context.getString(ResourceUtils.getResourceId(context, "zclicker_ids_lbl_cancel", ResourceType.STRING));
            String okBtnText = context.getString(ResourceUtils.getResourceId(context, "zclicker_ids_lbl_ok", ResourceType.STRING));

            handleBuilderButtons(builder, cancelBtnText, okBtnText);

            AlertDialog alertDialog = builder.create();

            //Handle size for pie implementation
            if (AppUtils.isDeviceRunningPieAndAbove()) {
                // setLayout is applied after create(), once the dialog's window is available.
                alertDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }
            //Prevent alert dialog from closing when click occurs outside the dialog
            alertDialog.setCanceledOnTouchOutside(false);
            //Now we can finally show the dialog
            alertDialog.show();

            if (dismissListener != null) {
                // The dismiss listener is set after show(), which still works because it is only
                // consulted when the dialog is dismissed.
                alertDialog.setOnDismissListener(dismissListener);
            }

            //Updating data
            HostApplicationDialogManager.alertDialog = alertDialog;
            // The pending flag is cleared only after a dialog has actually been shown, so later
            // calls do not show it again.
            shouldShowDialog = false;
        }
    }
}
