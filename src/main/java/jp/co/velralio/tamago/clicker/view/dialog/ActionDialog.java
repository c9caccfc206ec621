/*
 * Presents an action menu for a link as an AlertDialog with buttons to add it to a collection,
 * share it, open it in an external app or download it, and reports each choice to the target
 * fragment through ActionDialogListener. onCreateDialog inflates the layout and reads the argument
 * bundle, then disableActionButtons hides the buttons that do not apply before the click listeners
 * are attached. Taps on the menu buttons go to the View click handler, which tells them apart by
 * resource ID. Dialog buttons, including the answer from the download confirmation, go to the
 * DialogInterface click handler. A target fragment has to be set before the dialog is shown,
 * because onCreateDialog takes its activity from it.
 */
package jp.co.velralio.tamago.clicker.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.controller.db.PageHelper;
import jp.co.velralio.tamago.clicker.controller.download.DownloadMedia;
import jp.co.velralio.tamago.clicker.controller.util.StringUtils;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.link.LinkIntentFactory;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.ui.AlertUtils;
import jp.co.velralio.tamago.clicker.controller.util.url.URLUtils;
import jp.co.velralio.tamago.clicker.model.DisableOption;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDKFileProvider;

public final class ActionDialog extends DialogFragment implements DialogInterface.OnClickListener, View.OnClickListener {

    public static final String TAG = "ActionDialog";

    /**
     * Link types for which the share button is always hidden. The list is filled once in the
     * static block below.
     */
    static final List<Link.LinkType> sShareDisabledlinkTypes;

    /**
     * When true, the share intent gets an empty URL and carries only text. disableActionButtons
     * sets it.
     */
    Boolean isPostTextOnly = false;
    /**
     * Read from the "currentUrl" argument in onCreateDialog. It is used as the shared URL and
     * passed on to CategoryDialog.
     */
    private String currentUrl;

    static {
        sShareDisabledlinkTypes = new ArrayList<>();
        sShareDisabledlinkTypes.add(Link.LinkType.PHONE);
        sShareDisabledlinkTypes.add(Link.LinkType.SMS);
        sShareDisabledlinkTypes.add(Link.LinkType.EMAIL);
        sShareDisabledlinkTypes.add(Link.LinkType.TWEET);
        sShareDisabledlinkTypes.add(Link.LinkType.CAMERA);
    }

    Button addToCollection;
    Button postToSns;
    Button extApp;
    Button download;
    /**
     * Set through setPdfFile. It is read only when the "isPDF" argument is true.
     */
    File pdfFile;
    /**
     * Lets the DialogInterface click handler tell the confirmation's Yes/No buttons apart from
     * this dialog's own Cancel button.
     */
    private AlertDialog confirmDownloadDialog = null;

    /**
     * downloadLink and activity are captured when the confirmation is built, because this fragment
     * is dismissed before the user answers. The positive answer uses these copies instead of
     * reading them from the fragment again.
     */
    private Link downloadLink;
    private Activity activity;

    /**
     * Only ever sets visibility to GONE or turns on text-only sharing, so a later check can never
     * undo an earlier one. For example, an SMS link hides the share button at once and skips the
     * URL checks. A link whose currentUrl is invalid and cannot be opened keeps the button but
     * shares text only. A "facebook" disable option with a valid option switches to text only, and
     * it also hides the button when that option is null.
     */
    private void disableActionButtons(Link link) {

        if (sShareDisabledlinkTypes.contains(link.getType())) {
            postToSns.setVisibility(View.GONE);
        } else if (!URLUtils.isValidUrl(currentUrl)) {
            Fragment targetFragment = getTargetFragment();
            // This throws if no target fragment is set. The target's activity decides whether the
            // URL can be opened.
            if (!URLUtils.canOpenUrl(targetFragment.getActivity(), currentUrl)) {
                isPostTextOnly = true;
            }
        }

        List<DisableOption> disableOptions = link.getDisableOptions();
        if (disableOptions != null) {
            for (DisableOption disableOption : disableOptions) {
                if ("collection".equals(disableOption.getDisableType())) {
                    addToCollection.setVisibility(View.GONE);
                } else if ("facebook".equals(disableOption.getDisableType())) {
                    if (disableOption.isValidOption()) {
                        isPostTextOnly = true;
                        if (disableOption.getOption() == null) {
                            postToSns.setVisibility(View.GONE);
                        }
                    }
                } else if ("external".equals(disableOption.getDisableType())) {
                    extApp.setVisibility(View.GONE);
                }
            }
        }

        // The share button is hidden whenever the URL carries pass info or the settings turn
        // sharing off, whatever the checks above decided.
        if (link.hasPassInfoInUrl(getContext())) {
            postToSns.setVisibility(View.GONE);
        }

        if (!ActionDialogUtils.isPostToSNSEnabled(getActivity())) {
            postToSns.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Buttons of the download confirmation are handled first. Yes starts DownloadMedia on the
        // stored link's URL, and No only closes the confirmation.
        if (dialog.equals(this.confirmDownloadDialog)) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    dialog.dismiss();
                    DownloadMedia download = new DownloadMedia(activity);
                    download.setDownloadLink(downloadLink);
                    download.startDownload(downloadLink.getUrl());
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
                default:
                    break;
            }
        } else if (which == DialogInterface.BUTTON_NEGATIVE
                && getTargetFragment() instanceof ActionDialogListener) {
            ((ActionDialogListener) getTargetFragment()).onCancel();
        }
    }

    @Override
    public void onClick(View view) {
        // Button IDs are looked up by resource name on every tap and compared one by one. The
        // listener stays null when the target does not implement the interface, and the actions
        // still run.
        Link link = getArguments().getParcelable("link");
        ActionDialogListener listener = null;
        if (getTargetFragment() instanceof ActionDialogListener) {
            listener = (ActionDialogListener) getTargetFragment();
        }
        if (view.getId() == ResourceUtils.getResourceId(getActivity(),
                "zclicker_actionAddToCollectionButton", ResourceType.VIEW)) {

            // CategoryDialog gets the same target fragment, so its results reach the fragment that
            // opened this menu.
            CategoryDialog categoryDialog = CategoryDialog.newInstance(link, currentUrl);
            categoryDialog.setTargetFragment(getTargetFragment(), 0);
            categoryDialog.show(getFragmentManager(), CategoryDialog.TAG);
            if (listener != null) {
                listener.onAddToCollection();
            }
            dismiss();
        } else if (view.getId() == ResourceUtils.getResourceId(getActivity(),
                "zclicker_actionPostToSnsButton", ResourceType.VIEW)) {
            // The shared text is the page text when it exists, otherwise the link's localized
            // title. Carets are then turned into line breaks.
            String text = PageHelper.getText(getActivity(), link.getPageId());
            if (text == null || text.isEmpty()) {
                text = link.getLocalizedTitle();
            }
            text = StringUtils.formatCaretWithNewLine(text);

            String url = isPostTextOnly ? "" : currentUrl;

            LinkIntentFactory intentAgent = new LinkIntentFactory(getActivity());
            Intent shareIntent = intentAgent.createSharePostIntent(url, text);

            // If no app can take the share intent, a toast is shown. The listener is still
            // notified and the menu is still dismissed.
            try {
                startActivity(shareIntent);
            } catch (ActivityNotFoundException e) {
                AlertUtils.displayToast(getActivity(), getString(
                        ResourceUtils.getResourceId(getActivity(),
                                "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING)));
            }
            if (listener != null) {
                listener.onPostToSns();
            }
            dismiss();
        } else if (view.getId() == ResourceUtils.getResourceId(getActivity(),
                "zclicker_actionOpenExtAppButton", ResourceType.VIEW)) {

            Intent intent = null;
            // The PDF branch is taken only when the argument says PDF and a file was set.
            // Otherwise a VIEW intent on the "externalUrl" argument is used.
            if (getArguments().getBoolean("isPDF") && pdfFile != null) {
                intent = ClickerSDKFileProvider.createIntentForExternalApp(getActivity(), pdfFile, "application/pdf");
            } else {
                String externalUrl = getArguments().getString("externalUrl");
                intent = new Intent(Intent.ACTION_VIEW);
                Uri data = Uri.parse(externalUrl);
                intent.setData(data);
            }

            if (intent != null) {
                // Failure to find an app is ignored silently. onOpenInExternalApp is still called.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // no app can handle the intent
                }
                if (listener != null) {
                    listener.onOpenInExternalApp();
                }

            }

            dismiss();

        } else if (view.getId() == ResourceUtils.getResourceId(getActivity(),
                "zclicker_actionDownloadButton", ResourceType.VIEW)) {
            // This menu is closed first, and a separate confirmation dialog replaces it. Its
            // Yes/No answer comes back to onClick(DialogInterface, int).
            dismiss();
            AlertDialog.Builder builder = null;

            if (AppUtils.isDeviceRunningPieAndAbove()) {
                final int alertStyle = ResourceUtils.getResourceId(getActivity(),
                        "zclicker_AlertStyle", ResourceType.STYLE);
                builder = new AlertDialog.Builder(getActivity(), alertStyle);
            } else {
                builder = new AlertDialog.Builder(getActivity());
            }
            builder.setMessage(getString(
                    ResourceUtils.getResourceId(getActivity(),
                            "zclicker_ids_conf_download",ResourceType.STRING)));
            builder.setPositiveButton(ResourceUtils.getResourceId(getActivity(),
                      "zclicker_ids_lbl_yes", ResourceType.STRING),this);
            builder.setNegativeButton(ResourceUtils.getResourceId(getActivity(),
                      "zclicker_ids_lbl_no", ResourceType.STRING),this);
            // Closes a previous confirmation so that only one is ever showing.
            if (this.confirmDownloadDialog != null) {
                this.confirmDownloadDialog.dismiss();
            }
            this.downloadLink = link;
            this.activity = getActivity();
            this.confirmDownloadDialog = builder.create();
            // The confirmation cannot be closed by tapping outside it, so only Yes or No ends it.
            this.confirmDownloadDialog.setCanceledOnTouchOutside(false);
            if (AppUtils.isDeviceRunningPieAndAbove()) {
                this.confirmDownloadDialog.getWindow().setLayout(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            this.confirmDownloadDialog.show();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The builder uses the target fragment's activity, while resource lookups below use this
        // fragment's activity.
        FragmentActivity activity = getTargetFragment().getActivity();
        AlertDialog.Builder builder = null;

        if (AppUtils.isDeviceRunningPieAndAbove()) {
            final int alertStyle = ResourceUtils.getResourceId(activity,
                    "zclicker_AlertStyle", ResourceType.STYLE);
            builder = new AlertDialog.Builder(activity, alertStyle);
        } else {
            builder = new AlertDialog.Builder(activity);
        }

        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(ResourceUtils.getResourceId(getActivity(),
                 "zclicker_dialog_action", ResourceType.LAYOUT), null);
        // The buttons are looked up by resource name because IDs are resolved at run time.
        addToCollection = (Button) view.findViewById(
                ResourceUtils.getResourceId(getActivity(),
                        "zclicker_actionAddToCollectionButton", ResourceType.VIEW));
        postToSns = (Button) view.findViewById(
                ResourceUtils.getResourceId(getActivity(),
                        "zclicker_actionPostToSnsButton", ResourceType.VIEW));
        extApp = (Button) view.findViewById(
                ResourceUtils.getResourceId(getActivity(),
                        "zclicker_actionOpenExtAppButton", ResourceType.VIEW));
        download = (Button) view.findViewById(
                ResourceUtils.getResourceId(getActivity(),
                        "zclicker_actionDownloadButton", ResourceType.VIEW));

        Bundle args = getArguments();
        if (args != null) {
            // A bookmarked link relabels the add button as editing its collection.
            final boolean isBookmarked = args.getBoolean("isBookmarked", false);
            if (isBookmarked) {
                addToCollection.setText(ResourceUtils.getResourceId(getActivity(),
                        "zclicker_ids_lbl_title_edit_collection", ResourceType.STRING));
            }

            final boolean isExtAppEnabled = args.getBoolean("isExtAppEnabled");
            // The external-app button is only ever made visible here. Without the flag, its layout
            // visibility stands.
            if (isExtAppEnabled) {
                extApp.setVisibility(View.VISIBLE);
            }
            // This has to be assigned before disableActionButtons runs, because that method
            // validates this URL.
            currentUrl = args.getString("currentUrl");
            Link link = args.getParcelable("link");
            if (link != null) {
                disableActionButtons(link);
                // The download button is hidden whenever a link argument is present.
                download.setVisibility(View.GONE);
            }
        }
        addToCollection.setOnClickListener(this);
        postToSns.setOnClickListener(this);
        extApp.setOnClickListener(this);

        // Cancel goes to onClick(DialogInterface, int), which forwards onCancel to the target.
        builder.setNegativeButton(ResourceUtils.getResourceId(getActivity(),
                "zclicker_ids_lbl_cancel", ResourceType.STRING),this);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // On Pie and above the window is sized to wrap its content, matching the styled builder
        // above.
        if (AppUtils.isDeviceRunningPieAndAbove()) {
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    /**
     * When this is null, or the "isPDF" argument is false, the external-app button opens
     * "externalUrl" instead.
     */
    public void setPdfFile(File pdfFile) {
        this.pdfFile = pdfFile;
    }

    /**
     * Callbacks to the target fragment. Each action callback fires after the action is started,
     * and onCancel fires only from the Cancel button.
     */
    public interface ActionDialogListener {
        void onAddToCollection();
        void onPostToSns();
        void onOpenInExternalApp();
        void onCancel();
    }
}
