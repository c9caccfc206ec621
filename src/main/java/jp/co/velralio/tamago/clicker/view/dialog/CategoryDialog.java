/*
 * Lets the user file a link under a category, add a new category, or remove the link's category.
 * onCreate reads the link and current URL from the arguments. onCreateDialog fills a spinner from
 * the stored categories and wires the add, bookmark and unbookmark buttons to onClick. Saves and
 * removals go through LinkCategoryHelper, and the result is reported to the target fragment
 * through CategoryDialogListener. A child AddCategoryDialog reports back through onAddNewCategory
 * or onCancel. Whether that child is open is tracked in hasAddCatDialog and kept across recreation
 * with its typed text.
 */
package jp.co.velralio.tamago.clicker.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.controller.db.CategoryHelper;
import jp.co.velralio.tamago.clicker.controller.db.LinkCategoryHelper;
import jp.co.velralio.tamago.clicker.controller.util.StringUtils;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ExternalDataUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.ui.AlertUtils;
import jp.co.velralio.tamago.clicker.model.Category;
import jp.co.velralio.tamago.clicker.model.Link;

public final class CategoryDialog extends DialogFragment implements
        DialogInterface.OnClickListener, View.OnClickListener, AddCategoryDialog.AddCategoryDialogListener {

    private static final String KEY_CATEGORY_TEXT = "categoryText";

    private static final String KEY_HAS_DIALOG = "hasAddCatDialog";

    static final String KEY_LINK = "link";

    public static final String TAG = "CategoryDialog";

    private static final String KEY_CURRENTURL = "currentUrl";

    /**
     * Parent of the spinner; onDestroy detaches the spinner from it.
     */
    LinearLayout layout;

    Spinner categorySpinner;

    ImageButton addButton;

    Button bookmarkButton;

    Button unbookmarkButton;

    /**
     * Link being categorised, read from the arguments in onCreate; its category and saved URL are
     * updated in place after a save or removal.
     */
    Link link;

    /**
     * Null when newInstance was given no valid URL, since the key is then never written.
     */
    private String currentUrl;

    /**
     * Adapter over categories, so adding to that list and calling notifyDataSetChanged updates the
     * spinner directly.
     */
    ArrayAdapter<String> listAdapter;

    /**
     * Names shown in the spinner, filled in onCreateDialog with empty names skipped; new names are
     * appended by onAddNewCategory.
     */
    List<String> categories;

    AddCategoryDialog addCatDialog;

    /**
     * True while the add-category dialog is open; onStart uses it to avoid opening a second one,
     * and it is saved across recreation.
     */
    boolean hasAddCatDialog;

    // Only on Pie and above is this dialog hidden while the add-category dialog is shown.
    private void hideDialog(boolean value) {
        if (AppUtils.isDeviceRunningPieAndAbove() && getDialog() != null) {
            if (value)
                getDialog().hide();
            else
                getDialog().show();
        }
    }

    /**
     * Returns null when link is null, so callers must check the result.
     */
    public static CategoryDialog newInstance(Link link, String currentUrl) {
        CategoryDialog dialog = null;

        if (link != null) {
            dialog = new CategoryDialog();

            Bundle args = new Bundle();
            args.putParcelable(KEY_LINK, link);
            if(StringUtils.isValidString(currentUrl))
                args.putString(KEY_CURRENTURL, currentUrl);

            dialog.setArguments(args);
        }

        return dialog;
    }

    /**
     * Hides this dialog first, then shows the child with this fragment as its target so its
     * callbacks come back to onAddNewCategory or onCancel.
     */
    private void showAddCategoryDialog(String editText) {
        hideDialog(true);
        addCatDialog = AddCategoryDialog.newInstance(editText);
        addCatDialog.setTargetFragment(this, 0);
        addCatDialog.show(getFragmentManager(), AddCategoryDialog.TAG);
    }

    /**
     * The null checks allow calls before onCreateDialog has bound the views.
     */
    public void enableCategorySelection(boolean enable) {
        if (categorySpinner != null)
            categorySpinner.setEnabled(enable);
        if (bookmarkButton != null)
            bookmarkButton.setEnabled(enable);
    }

    @Override
    public void onAddNewCategory(String categoryName) {
        hideDialog(false);
        hasAddCatDialog = false;
        int position = -1;

        for (int counter = 0; counter < categories.size(); counter++) {
            if (categories.get(counter).equalsIgnoreCase(categoryName)) {
                position = counter;
                break;
            }
        }

        if (position == -1) {
            categories.add(categoryName);
            listAdapter.notifyDataSetChanged();
            position = listAdapter.getPosition(categoryName);
        }

        categorySpinner.setSelection(position);

        // Re-enabled here because the controls were disabled if the list started out empty.
        enableCategorySelection(true);
    }

    @Override
    public void onCancel() {
        hideDialog(false);
        hasAddCatDialog = false;

        if (categories == null || categories.isEmpty()) {
            dismiss();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        CategoryDialogListener listener = null;
        if (!(getTargetFragment() instanceof CategoryDialogListener)) {
            return;
        }

        listener = (CategoryDialogListener) getTargetFragment();

        String cat = "";

        if (categorySpinner.getSelectedItem() != null)
            cat = categorySpinner.getSelectedItem().toString();

        FragmentActivity act = getActivity();
        Dialog catDialog = getDialog();

        if (v.getId() == ResourceUtils.getResourceId(getActivity(), "zclicker_addIcon", ResourceType.VIEW)) {
            showAddCategoryDialog(null);
            hasAddCatDialog = true;
        }
        else if (v.getId() == ResourceUtils.getResourceId(getActivity(), "zclicker_bookmarkButton", ResourceType.VIEW)) {
            // Confirmation is needed only when the link already has a category and its original
            // URL differs from the current one. The original URL is the saved URL if valid, else
            // the link URL. For example, saved "a" with current "b" goes to
            // onDisplayConfirmationAlert and nothing is written here.
            boolean shouldDisplayConfirmation = false;

            if (link.hasCategory()) {
                String originalUrl = StringUtils.isValidString(link.getSavedUrl()) ? link.getSavedUrl() : link.getUrl();
                shouldDisplayConfirmation = !(originalUrl.equals(currentUrl));
            }

            String logMsg = String
                    .format("shouldDisplayConfirmation: %b, hasCategory: %b, currentUrl: %s, originalUrl: %s, savedUrl: %s",
                            shouldDisplayConfirmation, link.hasCategory(), currentUrl, link.getUrl(), link.getSavedUrl());

            if(shouldDisplayConfirmation) {
                listener.onDisplayConfirmationAlert(cat, currentUrl);
                if (catDialog != null) {
                    getDialog().dismiss();
                }
            } else if (LinkCategoryHelper.saveLinkCategory(act, cat, link, currentUrl)) {
                link.setCategory(cat);
                link.setSavedUrl(currentUrl);
                listener.onSaveCategoryLink(link, cat);
                if (catDialog != null) {
                    getDialog().dismiss();
                }
            } else {
                // Less than 1 MB of local storage left
                if(ExternalDataUtils.remainingLocalStorage() < AppConstants.CONST_LOW_STORAGE_THRESHOLD) {
                    AlertUtils.displayToast(
                            getActivity(), getString(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_err_msg_no_disk_space", ResourceType.STRING)));
                } else {
                    AlertUtils.displayToast(
                            getActivity(), getString(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_err_msg_cannot_write_db", ResourceType.STRING)));
                }
            }
        }
        else if (v.getId() == ResourceUtils.getResourceId(getActivity(), "zclicker_unbookmarkButton", ResourceType.VIEW)) {
            // Clears both the category and the saved URL, so a later bookmark on this link goes
            // straight to the save path.
            LinkCategoryHelper.deleteLinkCategory(act, link);
            link.setCategory(null);
            link.setSavedUrl(null);
            listener.onRemoveCategoryLink(link, null);

            if (catDialog != null) {
                getDialog().dismiss();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle savedBundle = getArguments();
        link = savedBundle.getParcelable(KEY_LINK);
        currentUrl = savedBundle.getString(KEY_CURRENTURL);

        if (savedInstanceState != null) {
            hasAddCatDialog = savedInstanceState.getBoolean(KEY_HAS_DIALOG);

            if (hasAddCatDialog) {
                AddCategoryDialog addCategoryDialog = (AddCategoryDialog) getFragmentManager()
                        .findFragmentByTag(AddCategoryDialog.TAG);

                if (addCategoryDialog != null) {
                    addCategoryDialog.dismiss();
                }

                String editedText = savedInstanceState.getString(KEY_CATEGORY_TEXT);
                showAddCategoryDialog(editedText);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity act = getActivity();
        AlertDialog.Builder menuBuilder = null;

        if (AppUtils.isDeviceRunningPieAndAbove()) {
            menuBuilder = new AlertDialog.Builder(act,
                    ResourceUtils.getResourceId(act, "zclicker_AlertStyle", ResourceType.STYLE));
        } else {
            menuBuilder = new AlertDialog.Builder(act);
        }

        LayoutInflater inflater = LayoutInflater.from(act);
        View retView = inflater.inflate(
                ResourceUtils.getResourceId(getActivity(), "zclicker_dialog_setcategory", ResourceType.LAYOUT), null);

        layout = (LinearLayout) retView.findViewById(ResourceUtils.getResourceId(getActivity(), "zclicker_spinnerLayout", ResourceType.VIEW));
        categorySpinner = (Spinner) retView.findViewById(ResourceUtils.getResourceId(getActivity(), "zclicker_categoryList", ResourceType.VIEW));
        categories = new ArrayList<String>();
        List<Category> catObjects = CategoryHelper.getCategories(act);

        if (catObjects != null) {
            for (Category cat : catObjects) {
                if (!cat.getName().isEmpty())
                    categories.add(cat.getName());
            }
        }

        listAdapter = new ArrayAdapter<String>(getActivity(),
                ResourceUtils.getResourceId(getActivity(), "zclicker_dialog_category_spinner_item", ResourceType.LAYOUT), categories) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View rowView = super.getDropDownView(position, convertView, parent);
                CheckedTextView rowText = (CheckedTextView) rowView;
                rowText.setTextColor(androidx.core.content.ContextCompat.getColor(getActivity(), ResourceUtils.getResourceId(getActivity(), "zclicker_adaptive_foreground", ResourceType.COLOR)));
                rowText.setBackgroundColor(androidx.core.content.ContextCompat.getColor(
                        getActivity(), ResourceUtils.getResourceId(getActivity(), "zclicker_webtab_bg_color", ResourceType.COLOR)));

                return rowView;
            }
        };

        listAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        addButton = (ImageButton) retView.findViewById(ResourceUtils.getResourceId(getActivity(), "zclicker_addIcon", ResourceType.VIEW));
        addButton.setOnClickListener(this);

        categorySpinner.setAdapter(listAdapter);

        if (link.hasCategory()) {
            categorySpinner.setSelection(listAdapter.getPosition(link.getCategory()));
        } else {
            categorySpinner.setSelection(categories.size() - 1);
        }

        bookmarkButton = (Button) retView.findViewById(ResourceUtils.getResourceId(getActivity(), "zclicker_bookmarkButton", ResourceType.VIEW));
        bookmarkButton.setOnClickListener(this);

        unbookmarkButton = (Button) retView.findViewById(ResourceUtils.getResourceId(getActivity(), "zclicker_unbookmarkButton", ResourceType.VIEW));
        unbookmarkButton.setOnClickListener(this);

        if (!link.hasCategory()) {
            unbookmarkButton.setEnabled(false);
        }

        // With no categories, the spinner and bookmark button stay disabled until onAddNewCategory
        // adds one.
        if (categorySpinner.getCount() <= 0) {
            enableCategorySelection(false);
        }

        menuBuilder.setView(retView);
        menuBuilder.setTitle(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_title_collection", ResourceType.STRING));
        menuBuilder.setNegativeButton(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_cancel", ResourceType.STRING), this);

        AlertDialog catDialog = menuBuilder.create();
        // Touches outside do not cancel, so the dialog closes only through its buttons or a
        // cancel.
        catDialog.setCanceledOnTouchOutside(false);

        if (AppUtils.isDeviceRunningPieAndAbove()) {
            catDialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }

        return catDialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        layout.removeView(categorySpinner);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(KEY_HAS_DIALOG, hasAddCatDialog);

        if (addCatDialog != null) {
            outState.putString(KEY_CATEGORY_TEXT, addCatDialog.getCategoryText());
        }
    }

    @Override
    public void onStart() {

        super.onStart();
        if (categories == null || (categories.isEmpty() && !hasAddCatDialog)) {
            showAddCategoryDialog(null);
            hasAddCatDialog = true;
        }
    }

    /**
     * Implemented by the target fragment; every callback is sent from onClick(View).
     */
    public interface CategoryDialogListener {

        void onRemoveCategoryLink(Link link, String category);

        void onSaveCategoryLink(Link link, String category);

        void onDisplayConfirmationAlert(String cat, String Url);
    }
}
