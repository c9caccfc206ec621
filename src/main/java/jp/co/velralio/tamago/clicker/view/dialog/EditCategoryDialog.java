/*
 * Shows a dialog titled with a category name, offering rename, delete and cancel. The name comes
 * from the arguments set by newInstance. The rename or delete choice is forwarded to the target
 * fragment through EditCategoryDialogListener, and the dialog then closes. The target fragment
 * must be set before showing, since onCreateDialog takes its activity from it.
 */
package jp.co.velralio.tamago.clicker.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.DialogFragment;

import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;

public final class EditCategoryDialog extends DialogFragment implements
        DialogInterface.OnClickListener, View.OnClickListener {

    public static final String TAG = "EditCategoryDialog";

    static final String KEY_NAME = "categoryName";

    /**
     * Read from the arguments in onCreateDialog; stays null when newInstance got a null or empty
     * name.
     */
    String categoryName;

    /**
     * Set in onCreateDialog and dismissed by onClick(View), so that method relies on the dialog
     * having been created.
     */
    AlertDialog editDialog = null;

    /**
     * A null or empty name leaves the dialog without arguments, and the title is then formatted
     * with null.
     */
    public static EditCategoryDialog newInstance(String name) {
        EditCategoryDialog dialog = new EditCategoryDialog();

        if (name != null && !name.isEmpty()) {
            Bundle args = new Bundle();
            args.putString(KEY_NAME, name);
            dialog.setArguments(args);
        }

        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        EditCategoryDialogListener listener = null;
        if (getTargetFragment() instanceof EditCategoryDialogListener) {
            listener = (EditCategoryDialogListener) getTargetFragment();
        }

        if (v.getId() == ResourceUtils.getResourceId(getActivity(), "zclicker_renameButton", ResourceType.VIEW)) {
            if (listener != null) {
                listener.onRename(categoryName);
            }
        }
        else if (v.getId() == ResourceUtils.getResourceId(getActivity(), "zclicker_deleteButton", ResourceType.VIEW)) {
            if (listener != null) {
                listener.onDelete(categoryName);
            }
        }

        editDialog.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null)
            categoryName = getArguments().getString(KEY_NAME);
        FragmentActivity act = getTargetFragment().getActivity();
        AlertDialog.Builder menuBuilder = null;

        if (AppUtils.isDeviceRunningPieAndAbove()) {
            menuBuilder = new AlertDialog.Builder(act,
                    ResourceUtils.getResourceId(act, "zclicker_AlertStyle", ResourceType.STYLE));
        } else {
            menuBuilder = new AlertDialog.Builder(act);
        }

        LayoutInflater inflater = LayoutInflater.from(act);

        View retView = inflater.inflate(ResourceUtils.getResourceId(getActivity(), "zclicker_dialog_editcategory", ResourceType.LAYOUT), null);
        Button renameButton = (Button) retView.findViewById(ResourceUtils.getResourceId(getActivity(), "zclicker_renameButton", ResourceType.VIEW));
        renameButton.setOnClickListener(this);
        Button deleteButton = (Button) retView.findViewById(ResourceUtils.getResourceId(getActivity(), "zclicker_deleteButton", ResourceType.VIEW));
        deleteButton.setOnClickListener(this);
        menuBuilder.setView(retView);
        // The title string resource is treated as a format pattern with the category name as its
        // argument.
        menuBuilder.setTitle(String.format(getString(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_title_edit_category", ResourceType.STRING)), categoryName));
        menuBuilder.setNegativeButton(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_cancel", ResourceType.STRING), this);
        editDialog = menuBuilder.create();
        // Touches outside do not cancel; only the buttons or a cancel close it.
        editDialog.setCanceledOnTouchOutside(false);

        if (AppUtils.isDeviceRunningPieAndAbove()) {
            editDialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }

        return editDialog;
    }

    /**
     * Both callbacks receive the name this dialog was created with.
     */
    public interface EditCategoryDialogListener {
        void onDelete(String category);

        void onRename(String category);
    }

}
