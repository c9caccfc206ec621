/*
 * Shows an error dialog whose title and message are chosen by exact match on the error string
 * passed to newInstance. Except for the invalid-server-response case, the displayed message text
 * is also recorded in the RVSErrorReporter singleton. The OK button and a cancel both notify the
 * target fragment through onCloseDialog.
 */
package jp.co.velralio.tamago.clicker.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.DialogFragment;

import jp.co.velralio.tamago.clicker.controller.rvs.RVSErrorReportInfo;
import jp.co.velralio.tamago.clicker.controller.rvs.RVSErrorReporter;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;

public final class ProcessErrorDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public static final String TAG = "ProcessErrorDialog";

    private static final String KEY_ERROR = "error";

    /**
     * Null when there are no arguments; null matches no case and falls to the generic server
     * error.
     */
    private String exceptionMsg;

    public static ProcessErrorDialog newInstance(String errorString) {
        ProcessErrorDialog dialog = new ProcessErrorDialog();

        Bundle args = new Bundle();
        args.putString(KEY_ERROR, errorString);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        ProcessErrorDialogListener listener = (ProcessErrorDialogListener) getTargetFragment();

        if (listener != null) {
            listener.onCloseDialog();
        }

        super.onCancel(dialog);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ProcessErrorDialogListener listener = (ProcessErrorDialogListener) getTargetFragment();

        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                if (listener != null) {
                    listener.onCloseDialog();
                }
                break;

            case DialogInterface.BUTTON_POSITIVE:
                if (listener != null) {
                    listener.onSendReport();
                }
                break;
        }

        dialog.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        if (args != null) {
            exceptionMsg = args.getString(KEY_ERROR);
        }

        AlertDialog.Builder errBuilder = null;
        LayoutInflater inflater = null;
        View layout = null;

        FragmentActivity act = getActivity();
        inflater = LayoutInflater.from(act);
        layout = inflater.inflate(ResourceUtils.getResourceId(getActivity(), "zclicker_dialog_error", ResourceType.LAYOUT), null);
        TextView errTitle = (TextView) layout.findViewById(ResourceUtils
                .getResourceId(getActivity(), "zclicker_errorTitle", ResourceType.VIEW));
        TextView errMsg = (TextView) layout.findViewById(
                ResourceUtils.getResourceId(getActivity(), "zclicker_errorMessage", ResourceType.VIEW));

        if (AppUtils.isDeviceRunningPieAndAbove()) {
            errBuilder = new AlertDialog.Builder(act,
                    ResourceUtils.getResourceId(act, "zclicker_AlertStyle", ResourceType.STYLE));
        } else {
            errBuilder = new AlertDialog.Builder(act);
        }

        errBuilder.setView(layout);
        // Routes a cancel to onCancel here, which in turn notifies the listener.
        errBuilder.setOnCancelListener(this);

        // This case sets detection-failure texts and skips the reporter; every other string goes
        // through the chain below and is reported.
        if ("invalid response from rvs server".equals(exceptionMsg)) {
            errTitle.setText(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_title_detection_failed", ResourceType.STRING));
            errMsg.setText(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_recog_error_msg", ResourceType.STRING));
        } else {
            int resId;
            // Each known string picks its own message under the server-error title. For example,
            // "no uuid found" hides the title and shows only the message. Unmatched strings get
            // the generic server-error message.
            if ("clickersdk is expired".equals(exceptionMsg)) {
                errTitle.setText(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_title_server_error", ResourceType.STRING));
                resId = ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_clickersdk_expired_error_msg", ResourceType.STRING);
            } else if ("clickersdk is out of range".equals(exceptionMsg)) {
                errTitle.setText(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_title_server_error", ResourceType.STRING));
                resId = ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_clickersdk_version_out_of_range_error_msg", ResourceType.STRING);
            } else if ("incorrect application name".equals(exceptionMsg)) {
                errTitle.setText(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_title_server_error", ResourceType.STRING));
                resId = ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_appname_incorrect_error_msg", ResourceType.STRING);
            } else if ("no uuid found".equals(exceptionMsg)) {
                errTitle.setVisibility(View.GONE);
                resId = ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_uuid_error_msg", ResourceType.STRING);
            } else {
                errTitle.setText(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_title_server_error", ResourceType.STRING));
                resId = ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_server_error_msg", ResourceType.STRING);
            }

            errMsg.setText(resId);
            // The text stored is the localised message, not the original error string.
            RVSErrorReporter.getInstance(act).putInfo(RVSErrorReportInfo.ERROR_MESSAGE, act.getString(resId));
        }

        errBuilder.setNegativeButton(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_ok", ResourceType.STRING), this);

        AlertDialog errDialog = errBuilder.create();
        // Touches outside do not cancel, so the user must tap OK or cancel, and either path calls
        // onCloseDialog.
        errDialog.setCanceledOnTouchOutside(false);

        if (AppUtils.isDeviceRunningPieAndAbove()) {
            errDialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }

        return errDialog;
    }

    /**
     * Implemented by the target fragment; a fragment without it cannot be used as the target,
     * because the casts are unchecked.
     */
    public interface ProcessErrorDialogListener {
        void onCloseDialog();

        void onSendReport();
    }

}
