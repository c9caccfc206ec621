/*
 * Shows a dialog for renaming one category and reports a successful rename to the target fragment,
 * which must implement RenameDialogListener. newInstance stores the current name in the arguments.
 * onCreateDialog reads it back, prefills a 32-character field with it, and routes both buttons to
 * onClick. While the user types, onTextChanged turns the OK button on or off from the trimmed
 * text. On OK, a changed, non-blank name goes to CategoryHelper.renameCategory. A result of -2
 * shows an error dialog, -1 shows a toast, and any other result calls onRenameCategory.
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
import android.view.WindowManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.controller.db.CategoryHelper;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ExternalDataUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.ui.AlertUtils;

public final class RenameCategoryDialog extends DialogFragment implements DialogInterface.OnClickListener, TextWatcher
{
   public static final String TAG = RenameCategoryDialog.class.getSimpleName();

   static final String KEY_NAME = "categoryName";

   /**
    * Original name read from the arguments; it stays null when newInstance got a null or empty
    * name, because no arguments are set then.
    */
   String    categoryName;
   EditText  categoryText;
   /**
    * Kept so onTextChanged can reach the OK button; assigned only in onCreateDialog.
    */
   AlertDialog dialog = null;

   public interface RenameDialogListener
   {
      public void onRenameCategory(String newName);
   }

   /**
    * Returns null until onCreateDialog has found the text field.
    */
   private String getCategoryText()
   {
      return categoryText == null ? null :
         categoryText.getText().toString();
   }

   public static RenameCategoryDialog newInstance(String name)
   {
      RenameCategoryDialog dialog = new RenameCategoryDialog();
      // A null or empty name leaves the arguments unset, so the title is formatted with null and
      // the field starts empty.
      if ((name != null) && !name.isEmpty()) {
         Bundle bundle = new Bundle();
         bundle.putString(KEY_NAME, name);

         dialog.setArguments(bundle);
      }
      return dialog;
   }

   // Called when "OK" or "Cancel" button is clicked.
   @Override
   public final void onClick(DialogInterface dialog, int which)
   {
      switch (which) {
         case DialogInterface.BUTTON_POSITIVE:
            String newName = CategoryHelper.trimString(getCategoryText());

            // Blank input, or a name equal to the old one, skips the rename and fires no callback.
            if (newName != null && !newName.isEmpty() && !newName.equals(categoryName)) {
               int result = CategoryHelper.renameCategory(getActivity(), categoryName, newName);
               // Result -2 shows a modal error built from the duplicate-category message;
               // DismissClickListener closes it.
               if( result == -2 ){   //Error dialog
                  AlertUtils.showErrorDialog(
                          getActivity(),
                          new DismissClickListener(),
                          null,
                          getString(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_err_msg_duplicate_category",
                                  ResourceType.STRING)));
               }else if(result == -1 ){   //Error Toast

                  // Result -1 picks its toast by free local storage: below
                  // AppConstants.CONST_LOW_STORAGE_THRESHOLD it reports no disk space, otherwise a
                  // database write failure.
                  if (ExternalDataUtils.remainingLocalStorage() < AppConstants.CONST_LOW_STORAGE_THRESHOLD) {
                     AlertUtils.displayToast(getActivity(), getString(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_err_msg_no_disk_space",
                             ResourceType.STRING)));
                  } else {
                     AlertUtils.displayToast(getActivity(), getString(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_err_msg_cannot_write_db",
                             ResourceType.STRING)));
                  }

               }else{
                  // The cast throws if the target fragment does not implement
                  // RenameDialogListener; a null target just skips the callback.
                  final RenameDialogListener listener = (RenameDialogListener) getTargetFragment();
                  if (listener != null)
                     listener.onRenameCategory(newName);
               }
            }
            break;
         case DialogInterface.BUTTON_NEGATIVE:
            // do nothing.
            break;
      }

   }

   @Override
   public final Dialog onCreateDialog(Bundle savedInstanceState)
   {
      if (getArguments() != null) {
         categoryName = getArguments().getString(KEY_NAME);
      }
      // A target fragment must be set before the dialog is built, or this dereference fails.
      final FragmentActivity activity = getTargetFragment().getActivity();
      final AlertDialog.Builder builder;
      // On Pie and above the app's alert style is applied, and the window is later sized to wrap
      // its content.
      if(AppUtils.isDeviceRunningPieAndAbove()) {
         builder = new AlertDialog.Builder(activity,
                 ResourceUtils.getResourceId(activity, "zclicker_AlertStyle", ResourceType.STYLE));
      }else{
         builder = new AlertDialog.Builder(activity);
      }

      final LayoutInflater inflater = LayoutInflater.from(activity);
      final View v = inflater.inflate(ResourceUtils.getResourceId(getActivity(), "zclicker_dialog_renamecategory",
              ResourceType.LAYOUT), null);

      categoryText = v.findViewById(ResourceUtils.getResourceId(getActivity(), "zclicker_categoryName",
              ResourceType.VIEW));
      InputFilter lengthFilter = new InputFilter.LengthFilter(32);
      InputFilter[] inputFilters = {lengthFilter};
      categoryText.setFilters(inputFilters);
      if (categoryName != null) {
         categoryText.setText(categoryName);
         // Puts the cursor after the old name, e.g. "Work" gives selection 4.
         categoryText.setSelection(categoryName.length());
      }
      // The watcher is added after setText, so prefilling does not call onTextChanged while dialog
      // is still null.
      categoryText.addTextChangedListener(this);
      builder.setView(v);
      String title = getString(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_title_rename_category",
              ResourceType.STRING));
      // The title resource is a format string that takes the old name.
      builder.setTitle(String.format(title, categoryName));
      builder.setPositiveButton(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_save_bookmark_action",
              ResourceType.STRING), this);
      builder.setNegativeButton(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_cancel",
              ResourceType.STRING), this);

      dialog = builder.create();
      dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
      // Touches outside are ignored, so only the two buttons close the dialog.
      dialog.setCanceledOnTouchOutside(false);

      if(AppUtils.isDeviceRunningPieAndAbove()) {
         dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
      }

      return dialog;
   }

   @Override public final void beforeTextChanged(CharSequence s, int start, int count, int after)
   {
      return;
   }

   /**
    * The OK button changes only on edits, so with an empty prefill it starts enabled; onClick's
    * blank check covers that case.
    */
   @Override public final void onTextChanged(CharSequence s, int start, int before, int count)
   {
      //When save category name is blank, set false
      final String targetName = CategoryHelper.trimString(getCategoryText());

      if ( targetName == null || targetName.equals("")) {
         dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
      } else {
         dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
      }
   }

   @Override
   public final void afterTextChanged(Editable s) { return; }

   /**
    * Closes the error dialog it is attached to; the rename dialog itself is not affected.
    */
   class DismissClickListener implements DialogInterface.OnClickListener {
      private DismissClickListener() {}

      @Override
      public void onClick(DialogInterface dialog, int which) {
         dialog.dismiss();
      }
   }
}
