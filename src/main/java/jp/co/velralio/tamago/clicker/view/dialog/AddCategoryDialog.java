/*
 * Asks for a new category name, limits the input to 32 characters and keeps Save disabled while
 * the trimmed text is empty. On Save it stores the name through CategoryHelper and reports the
 * outcome. Results and cancellation go to the target fragment cast to AddCategoryDialogListener,
 * so a target of another type makes the cast throw. The instance is retained across configuration
 * changes, and onDestroyView clears the dismiss message so the retained dialog survives view
 * recreation. Both the show listener and the text watcher route to enablePositiveButton.
 */
package jp.co.velralio.tamago.clicker.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.DialogFragment;

import java.util.List;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.controller.db.CategoryHelper;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ExternalDataUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.ui.AlertUtils;

public final class AddCategoryDialog extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnShowListener, TextWatcher {

    public static final String TAG = "AddCategoryDialog";

    /**
     * Argument key for text used to prefill the name field.
     */
    static final String KEY_CATEGORY_INPUT = "textInput";
    static final String KEY_CATEGORIES = "categories";
    List<String> categories;
    EditText categoryText;

    /**
     * Kept so enablePositiveButton can reach the positive button. It is assigned in
     * onCreateDialog.
     */
    AlertDialog dialog = null;

    /**
     * A null input leaves the arguments unset, and onCreateDialog then treats the prefill as null.
     */
    public static AddCategoryDialog newInstance(String textInput) {
        AddCategoryDialog dialog = new AddCategoryDialog();

        if (textInput != null) {
            Bundle bundle = new Bundle();
            bundle.putString(KEY_CATEGORY_INPUT, textInput);
            dialog.setArguments(bundle);
        }

        return dialog;
    }

    /**
     * The button is enabled only when the trimmed text is non-empty. For example, "   " trims to
     * "" and Save stays disabled. The first call comes from onShow, because the AlertDialog's
     * buttons exist only once it is shown.
     */
    private void enablePositiveButton() {

        boolean isEmpty = false;

        String trimmedCategoryName = CategoryHelper.trimString(categoryText.getText().toString());
        if (trimmedCategoryName.equals("")) {
            isEmpty = true;
        }

        if (isEmpty) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        } else {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        }
    }

    /**
     * Returns null before onCreateDialog has inflated the field.
     */
    public String getCategoryText() {
        if (categoryText == null) {
            return null;
        }
        return categoryText.getText().toString();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        AddCategoryDialogListener listener = (AddCategoryDialogListener) getTargetFragment();
        if (listener != null) {
            listener.onCancel();
        }
        super.onCancel(dialog);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                String categoryName = getCategoryText();

                // The name is trimmed again here, and an empty result closes the dialog without
                // saving.
                categoryName = CategoryHelper.trimString(categoryName);
                if (categoryName == null || categoryName.isEmpty()) {
                    break;
                }
                long ret = CategoryHelper.saveCategory(getActivity(), categoryName);
                // A return value of -1 means the save failed. The toast then depends on free local
                // storage: below the threshold it reports no disk space, otherwise a database
                // write error.
                if (ret != -1) {
                    AddCategoryDialogListener listener =
                            (AddCategoryDialogListener) getTargetFragment();
                    if (listener != null) {
                        listener.onAddNewCategory(categoryName);
                    }
                } else {
                    if (ExternalDataUtils.remainingLocalStorage() < AppConstants.CONST_LOW_STORAGE_THRESHOLD) { // 1M
                        AlertUtils.displayToast(getActivity(), getString(
                                ResourceUtils.getResourceId(getActivity(),
                                        "zclicker_ids_err_msg_no_disk_space", ResourceType.STRING)));
                    } else {
                        AlertUtils.displayToast(getActivity(), getString(
                                ResourceUtils.getResourceId(getActivity(),
                                        "zclicker_ids_err_msg_cannot_write_db", ResourceType.STRING)));
                    }
                }
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                AddCategoryDialogListener listener = (AddCategoryDialogListener) getTargetFragment();
                if (listener != null) {
                    listener.onCancel();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Retaining the instance keeps the typed text and the dialog across rotation. This pairs
        // with onDestroyView below.
        setRetainInstance(true);

        super.onCreate(savedInstanceState);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String categoryInput;
        if (getArguments() != null) {
            categoryInput = getArguments().getString(KEY_CATEGORY_INPUT);
        } else {
            categoryInput = null;
        }

        // This throws if no target fragment is set, because the builder needs its activity.
        FragmentActivity activity = getTargetFragment().getActivity();
        AlertDialog.Builder builder = null;
        if (AppUtils.isDeviceRunningPieAndAbove()) {
            final int alertStyle = ResourceUtils.getResourceId(activity, "zclicker_AlertStyle", ResourceType.STYLE);
            builder = new AlertDialog.Builder(activity, alertStyle);
        } else {
            builder = new AlertDialog.Builder(activity);
        }

        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(ResourceUtils.getResourceId(getActivity(), "zclicker_dialog_addcategory", ResourceType.LAYOUT), null);
        categoryText = (EditText) view.findViewById(ResourceUtils.getResourceId(getActivity(), "zclicker_categoryText", ResourceType.VIEW));

        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(32);
        categoryText.setFilters(FilterArray);

        // The field is filled before the text watcher is attached, so this does not call
        // enablePositiveButton while the dialog's buttons do not exist yet.
        if (categoryInput != null) {
            categoryText.setText("");
            categoryText.append(categoryInput);
        }
        categoryText.addTextChangedListener(this);

        builder.setView(view);
        builder.setTitle(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_title_new_category", ResourceType.STRING));
        builder.setMessage(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_enter_new_category", ResourceType.STRING));
        builder.setPositiveButton(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_save_bookmark_action", ResourceType.STRING), this);
        builder.setNegativeButton(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_cancel", ResourceType.STRING), this);
        dialog = builder.create();
        // Show the keyboard as soon as the dialog appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // The show listener sets the initial Save state for the prefilled or empty text.
        dialog.setOnShowListener(this);
        dialog.setCanceledOnTouchOutside(false);
        if (AppUtils.isDeviceRunningPieAndAbove()) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    @Override
    public void onDestroyView() {
        // Without clearing the dismiss message, a retained dialog would be dismissed when its view
        // is torn down on rotation.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        enablePositiveButton();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The Save state is re-evaluated after every edit.
        enablePositiveButton();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Callbacks the target fragment must implement. onAddNewCategory receives the trimmed name
     * only after a successful save.
     */
    public interface AddCategoryDialogListener {
        void onAddNewCategory(String category);

        void onCancel();
    }
}
