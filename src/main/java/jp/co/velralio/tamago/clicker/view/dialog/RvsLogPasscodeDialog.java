/*
 * Asks for a passcode of up to four characters and hands the result to the target fragment, which
 * must implement RvsLogPasscodeDialogListener. onCreateDialog builds the field and registers the
 * fragment as its text watcher and as the show listener. The OK button stays enabled only while
 * the field is non-empty; this is checked when the dialog is shown and after each edit. A button
 * press hides the keyboard, then calls onSubmitPasscode or onCancel. The fragment is retained
 * across configuration changes, and onDestroyView clears the dismiss message so a rotation does
 * not close it.
 */
package jp.co.velralio.tamago.clicker.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;

/**
 * This class implements dialog to input the rvsLog passcode.<br>
 */
public final class RvsLogPasscodeDialog extends DialogFragment
      implements DialogInterface.OnClickListener, DialogInterface.OnShowListener, TextWatcher
{
   public static final String TAG  = RvsLogPasscodeDialog.class.getSimpleName();

   static final String KEY_PASSCODE_INPUT = "textInput";

   /**
    * Assigned in onCreateDialog; onClick and enablePositiveButton use it without a null check.
    */
   EditText  passcodeText;

    /**
     * Kept so enablePositiveButton can reach the OK button.
     */
    AlertDialog dialog = null;

    public interface RvsLogPasscodeDialogListener
   {
      /**
       * Call when "Cancel" button of the rvs passcode input dialog was clicked.
       */
      public void onCancel();

      /**
       * Call when "OK" button of the rvs passcode input dialog was clicked.<br>
       *
       * @param input inputted passcode
       */
      public void onSubmitPasscode(String input);
   }

   /**
    * Get currently inputted passcode
    */
   public final String getPasscodeText()
   {
      // Returns null until onCreateDialog has found the field.
      return passcodeText == null ? null :
         passcodeText.getText().toString();
   }

   public static RvsLogPasscodeDialog newInstance()
   {
      return new RvsLogPasscodeDialog();
   }

   // Called when "OK" or "Cancel" button is clicked.
   @Override
   public final void onClick(DialogInterface dialog, int whichButton)
   {
      // The cast throws if the target does not implement RvsLogPasscodeDialogListener; a null
      // target means no callback, but the keyboard is still hidden.
      final RvsLogPasscodeDialogListener listener =  (RvsLogPasscodeDialogListener) getTargetFragment();
      // The window forces the keyboard visible, so it has to be hidden here before the dialog
      // closes.
      final InputMethodManager imManager = (InputMethodManager) getContext().getSystemService(
            Context.INPUT_METHOD_SERVICE);

      // hide virtual keyboard
      imManager.hideSoftInputFromWindow(passcodeText.getWindowToken(), 0);

      switch (whichButton) {
         case DialogInterface.BUTTON_POSITIVE:
            if (listener != null) {
               listener.onSubmitPasscode(getPasscodeText());
            }
            break;
         case DialogInterface.BUTTON_NEGATIVE:
            if (listener != null) {
               listener.onCancel();
            }
            break;
      }

   }

   @Override
   public final void onCreate(Bundle savedInstanceState)
   {
      // supports screen rotation
      setRetainInstance(true);
      // setRetainInstance is called before super.onCreate so that retention applies from this
      // first creation.
      super.onCreate(savedInstanceState);
   }

   @Override
   public final Dialog onCreateDialog(Bundle savedInstanceState)
   {
      // newInstance sets no arguments, so this stays null unless arguments are supplied some other
      // way.
      String inputText = null;
      if (getArguments() != null) {
         inputText = getArguments().getString(KEY_PASSCODE_INPUT);
      }
      // A target fragment must be set before the dialog is built, or this dereference fails.
      final FragmentActivity activity = getTargetFragment().getActivity();
      final AlertDialog.Builder builder;
      if(AppUtils.isDeviceRunningPieAndAbove()) {
         builder = new AlertDialog.Builder(activity,
                 ResourceUtils.getResourceId(activity, "zclicker_AlertStyle", ResourceType.STYLE));
      }else{
         builder = new AlertDialog.Builder(activity);
      }
      final LayoutInflater inflater = LayoutInflater.from(activity);
      final View v = inflater.inflate(ResourceUtils.getResourceId(getActivity(), "zclicker_dialog_rvslogpasscode",
              ResourceType.LAYOUT), null);

      passcodeText = v.findViewById(ResourceUtils.getResourceId(getActivity(), "zclicker_passcodeText",
              ResourceType.VIEW));
      // Limits the passcode to four characters; longer input or prefill is cut to the first four.
      InputFilter lengthFilter = new InputFilter.LengthFilter(4);
      InputFilter[] inputFilters = {lengthFilter};
      passcodeText.setFilters(inputFilters);

      if (inputText != null) {
         // Prefilling happens before the watcher is added, so it does not call
         // enablePositiveButton while dialog is still null.
         passcodeText.setText("");
         passcodeText.append(inputText);
      }
      passcodeText.addTextChangedListener(this);
      builder.setView(v);
      builder.setTitle(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_msg_log_capture_passcode_input",
              ResourceType.STRING));
      builder.setPositiveButton(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_ok",
              ResourceType.STRING), this);
      builder.setNegativeButton(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_cancel",
              ResourceType.STRING), this);

      dialog = builder.create();
      dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
      // The OK button can only be reached once the dialog is shown, so its first enabled state is
      // set in onShow.
      dialog.setOnShowListener(this);
      dialog.setCanceledOnTouchOutside(false);

      if(AppUtils.isDeviceRunningPieAndAbove()) {
         dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
      }

      return dialog;
   }

   @Override
   public final void onDestroyView()
   {
      // supports screen rotation
      if (getDialog() != null && getRetainInstance()) {
         // Without a dismiss message, destroying the view during rotation does not dismiss the
         // retained fragment's dialog.
         getDialog().setDismissMessage(null);
      }
      super.onDestroyView();
   }

   @Override public final void afterTextChanged(Editable s)
   {
      return;
   }

   @Override public final void beforeTextChanged(CharSequence s, int start, int count, int before)
   {
      return;
   }

   @Override
   public final void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
   }

   @Override public final void onTextChanged(CharSequence s, int start, int before, int count)
   {
      enablePositiveButton();
   }

   private void enablePositiveButton()
   {
      // The check uses the raw text without trimming, so a single space still enables OK.
      if (passcodeText.getText().toString().isEmpty()) {
         dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
      } else {
         dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
      }
   }

   @Override
   public final void onShow(DialogInterface dialog)
   {
      // Sets the state the user first sees: an empty field shows a disabled OK button.
      enablePositiveButton();
   }
}
