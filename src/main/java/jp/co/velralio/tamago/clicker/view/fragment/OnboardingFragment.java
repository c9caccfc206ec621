package jp.co.velralio.tamago.clicker.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.velralio.tamago.clicker.controller.util.StringUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.CustomizableSettingsUtils;
import jp.co.velralio.tamago.clicker.view.WebDisplayActivity;

/**
 * A single onboarding page with a description, an optional privacy policy link and an optional
 * action button. It is configured only through the arguments set by newInstance.
 */
public class OnboardingFragment extends Fragment {
    private static final String TAG = "OnboardingFragment";

    protected static final String ONBOARDING_FRAGMENT_LAYOUT_ID = "zclicker_fragment_onboarding";

    protected static final String DESCRIPTION_TEXT_VIEW_ID = "zclicker_onboarding_text";

    protected static final String ACTION_BUTTON_VIEW_ID = "zclicker_onboarding_btn";

    protected static final String DESCRIPTION_URL_VIEW_ID = "zclicker_onboarding_url_text";

    private String descriptionStringId;
    private String buttonTextStringId;
    private String buttonBroadcastManagerId;
    private String urlLinkStringId;
    private Button actionButton;
    /**
     * Decided in initDescriptionTextView and read in initActionButton. It is false while a privacy
     * link is shown and only turned on by the result from the privacy screen. It is true when no
     * link is shown.
     */
    private boolean shouldButtonEnabled = false;

    /**
     * Factory method which creates a new instance of this fragment class and
     * passes the data which is used to populate this fragment.
     *
     * @param descriptionStringId
     *            the identifier of text string resource representing the
     *            onboarding text.
     * @param buttonTextStringId
     *            the identifier of text string resource representing the
     *            onboarding screen button. When this parameter value
     *            represents an invalid value, the button is hidden.
     * @param buttonBroadcastManagerId
     *            the broadcast manager identifier part which the button may be
     *            associated with. When this parameter value represents invalid
     *            value, the button is hidden.
     * @param urlLinkStringId
     *            the identifier of text string resource representing the
     *            privacy policy link. When this parameter value represents an
     *            invalid value, the link is hidden.
     * @return an instance of this onboarding fragment containing the specified
     *         values, null if the description string identifier is invalid
     */
    public static OnboardingFragment newInstance(String descriptionStringId, String buttonTextStringId,
            String buttonBroadcastManagerId, String urlLinkStringId) {

        OnboardingFragment onboardingFragment = new OnboardingFragment();

        Bundle bundle = new Bundle();
        // Only the description id is validated here. The other ids are stored as given, and
        // whether the button and link appear is decided when the view is built. Callers must
        // handle the null returned for an invalid description.
        if (StringUtils.isValidString(descriptionStringId)) {
            bundle.putString("description_text", descriptionStringId);
            bundle.putString("button_text", buttonTextStringId);
            bundle.putString("button_broadcast_manager_id", buttonBroadcastManagerId);
            bundle.putString("url_link_text", urlLinkStringId);
            onboardingFragment.setArguments(bundle);
        } else {
            onboardingFragment = null;
        }

        return onboardingFragment;

    }

    /**
     * Performs initialisation of the action button UI properties.
     *
     * @param context
     *            the activity in which this UI components reside.
     * @param fragmentLayout
     *            the main layout of this fragment containing the views to be
     *            initialised.
     */
    protected void initActionButton(final Context context, View fragmentLayout) {
        actionButton = (Button) fragmentLayout.findViewById(ResourceUtils.getResourceId(context,
                ACTION_BUTTON_VIEW_ID, ResourceType.VIEW));

        // When the button is hidden, shouldButtonEnabled has no visible effect.
        if (shouldShowButton()) {
            actionButton.setText(context.getString(ResourceUtils.getResourceId(context, buttonTextStringId,
                    ResourceType.STRING)));
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button text id is only used for the label. The broadcast action is the
                    // configured id itself, and LocalBroadcastManager delivers it only inside this
                    // app's process.
                    Intent intent = new Intent(buttonBroadcastManagerId);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            });

            actionButton.setVisibility(View.VISIBLE);
            actionButton.setEnabled(this.shouldButtonEnabled);
        } else {
            actionButton.setVisibility(View.GONE);
        }
    }

    /**
     * Performs initialisation of the description label UI properties.
     *
     * @param context
     *            the activity in which this UI components reside.
     * @param fragmentLayout
     *            the main layout of this fragment containing the views to be
     *            initialised.
     */
    protected void initDescriptionTextView(Context context, View fragmentLayout) {
        TextView descriptionText =
                (TextView) fragmentLayout.findViewById(ResourceUtils.getResourceId(context,
                        DESCRIPTION_TEXT_VIEW_ID, ResourceType.VIEW));

        TextView descriptionUrlText =
                (TextView) fragmentLayout.findViewById(ResourceUtils.getResourceId(context,
                        DESCRIPTION_URL_VIEW_ID, ResourceType.VIEW));

        if (StringUtils.isValidString(descriptionStringId)) {
            descriptionText.setText(context.getString(ResourceUtils.getResourceId(context, descriptionStringId,
                    ResourceType.STRING)));
            descriptionText.setVisibility(View.VISIBLE);
        } else {
            descriptionText.setVisibility(View.GONE);
        }

        if (StringUtils.isValidString(urlLinkStringId)) {
            descriptionUrlText.setText(context.getString(ResourceUtils.getResourceId(context, urlLinkStringId,
                    ResourceType.STRING)));
            descriptionUrlText.setVisibility(View.VISIBLE);
            descriptionUrlText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The URL is read from the raw settings each time the link is clicked, with
                    // about:blank passed as the fallback value.
                    String url = CustomizableSettingsUtils.getCustomizableString((String)ResourceUtils.readRawResource(getActivity(),
                            "zclicker_settings"),
                            "PrivacyPolicyURL", "about:blank");

                    Intent privacyPolicyIntent = new Intent(getActivity(), WebDisplayActivity.class);
                    privacyPolicyIntent.setData(Uri.parse(url));
                    privacyPolicyIntent.putExtra("KEY_CUSTOM_TITLE",
                            getString(ResourceUtils.getResourceId(getActivity(),
                                    "zclicker_ids_lbl_privacy_policy",
                                    ResourceType.STRING)));
                    privacyPolicyIntent.putExtra("KEY_ENABLE_WEBVIEW_FULLSCREEN", false);
                    // This passes the button's current enabled state to the privacy screen.
                    privacyPolicyIntent.putExtra("EXTRA_KEY_ENABLE_DONE", shouldButtonEnabled);
                    privacyPolicyIntent.putExtra("EXTRA_KEY_FROM_PRIVACY_POLICY", true);
                    // Request code 1 must match the check in onActivityResult, or the result is
                    // ignored.
                    startActivityForResult(privacyPolicyIntent, 1);
                }
            });
            // Showing the link keeps the button disabled until the privacy screen reports
            // acceptance.
            shouldButtonEnabled = false;
        } else {
            shouldButtonEnabled = true;
            descriptionUrlText.setVisibility(View.GONE);
        }
    }

    /**
     * Initialises the UI variables used for customising this fragment.
     */
    protected void initUIVariables() {
        Bundle bundle = getArguments();

        if (bundle != null) {
            this.descriptionStringId = bundle.getString("description_text");
            this.buttonTextStringId = bundle.getString("button_text");
            this.buttonBroadcastManagerId = bundle.getString("button_broadcast_manager_id");
            this.urlLinkStringId = bundle.getString("url_link_text");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1048577: result code returned when the privacy policy screen reports acceptance
        if (requestCode == 1 && resultCode == 1048577 && data != null) {
            if (actionButton != null ) {
                // A missing extra yields false, which disables the button. This only happens once
                // the view has been built and actionButton is set.
                shouldButtonEnabled = data.getBooleanExtra("EXTRA_KEY_ENABLE_ACCEPT", false);
                actionButton.setEnabled(shouldButtonEnabled);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read before super.onCreate. This works because newInstance sets them
        // before the fragment is added, and fragment arguments are kept when the fragment is
        // recreated.
        initUIVariables();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View onboardingFragmentLayout =
                inflater.inflate(
                        ResourceUtils.getResourceId(getActivity(), ONBOARDING_FRAGMENT_LAYOUT_ID,
                                ResourceType.LAYOUT), container, false);

        Context context = getActivity();
        // The order matters: the description step sets shouldButtonEnabled, which initActionButton
        // then applies to the button.
        this.initDescriptionTextView(context, onboardingFragmentLayout);
        this.initActionButton(context, onboardingFragmentLayout);

        return onboardingFragmentLayout;
    }

    /**
     * Checks whether the action button should be shown.
     *
     * @return true when the action button should be visible, false otherwise.
     */
    protected boolean shouldShowButton() {
        // Both ids are needed. A label without an action, or an action without a label, hides the
        // button.
        return StringUtils.isValidString(buttonTextStringId)
                && StringUtils.isValidString(buttonBroadcastManagerId);
    }
}
