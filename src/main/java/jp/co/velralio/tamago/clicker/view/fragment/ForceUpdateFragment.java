/*
 * Drives the update prompt shown by the splash activity. It starts with a progress bar until
 * shouldUpdate is called. shouldUpdate then replaces it with a message, an install button and,
 * only in OPTIONAL mode, a later button. The mode must be set through setUpdateMode before state
 * is saved; it is stored by enum ordinal and restored in onCreate. The install button opens the
 * app's store listing, and the later button hands control back through SplashActivity.onEnd, so
 * the host must be a SplashActivity.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import jp.co.velralio.tamago.clicker.AppConstants.ForceUpdateMode;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.SharedPreferencesUtils;
import jp.co.velralio.tamago.clicker.view.SplashActivity;

public final class ForceUpdateFragment extends Fragment implements View.OnClickListener {

    /**
     * Must run after onCreateView has set the views. The progress bar is hidden before the
     * activity check, so it is gone even when the method returns early.
     */
    public final void shouldUpdate() {
        progressBar.setVisibility(View.GONE);

        FragmentActivity activity = getActivity();
        if (activity == null || AppUtils.isActivityContextFinishing(activity)) {
            return;
        }

        // The store name is given to getString as its format argument. The outer String.format has
        // no arguments of its own.
        String msg = String.format(getString(ResourceUtils.getResourceId(getActivity(), "zclicker_msg_app_needs_update",
                ResourceType.STRING), "Play Store"));
        // This is a pixel size, which is why it is applied with COMPLEX_UNIT_PX below.
        int txtSize = getResources().getDimensionPixelSize(ResourceUtils.getResourceId(getActivity(),
                "zclicker_force_update_label_size", ResourceType.DIMENSION));
        int color = ContextCompat.getColor(getActivity(), ResourceUtils.getResourceId(getActivity(),
                "zclicker_adaptive_foreground", ResourceType.COLOR));

        updateLabel.setText(msg);
        updateLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize);
        updateLabel.setTextColor(color);

        updateButton.setVisibility(View.VISIBLE);
        // Any other mode leaves the later button hidden, so the user can only install.
        if (mode == ForceUpdateMode.OPTIONAL) {
            laterButton.setVisibility(View.VISIBLE);
        }
    }

    public final void setUpdateMode(ForceUpdateMode updateMode) {
        mode = updateMode;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored by ordinal, so the saved int indexes values() in the same enum order it was
            // saved with.
            mode = ForceUpdateMode.values()[savedInstanceState.getInt(KEY_MODE)];
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.getResourceId(getActivity(), "zclicker_fragment_forceupdate",
                ResourceType.LAYOUT), container, false);
        progressBar = view.findViewById(ResourceUtils.getResourceId(getActivity(),
                "zclicker_forceUpdateProgressBar", ResourceType.VIEW));
        updateLabel = view.findViewById(ResourceUtils.getResourceId(getActivity(),
                "zclicker_forceUpdateTextView", ResourceType.VIEW));
        updateLabel.setTextColor(SharedPreferencesUtils.getCustomFontColor(getActivity()));

        updateButton = view.findViewById(ResourceUtils.getResourceId(getActivity(),
                "zclicker_forceupdate_install_btn", ResourceType.VIEW));
        updateButton.setOnClickListener(this);
        laterButton = view.findViewById(ResourceUtils.getResourceId(getActivity(),
                "zclicker_forceupdate_later_btn", ResourceType.VIEW));
        laterButton.setOnClickListener(this);
        return view;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mode.ordinal() requires mode to be non-null here, i.e. setUpdateMode was called or the
        // mode was restored.
        outState.putInt(KEY_MODE, mode.ordinal());
    }

    @Override
    public final void onClick(View v) {
        // Buttons are matched by identity against the fields set in onCreateView; any other view
        // is ignored.
        if (v == updateButton) {
            Intent redirectIntent = new Intent(Intent.ACTION_VIEW);
            redirectIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id="
                    + getActivity().getPackageName()));
            // The intent is first limited to the named package, so that app handles the store link
            // when it is available; otherwise any app that can open the link is used.
            redirectIntent.setPackage("com.android.vending");
            try {
                startActivity(redirectIntent);
            } catch (ActivityNotFoundException e) {
                redirectIntent.setPackage(null);
                try {
                    startActivity(redirectIntent);
                } catch (ActivityNotFoundException ignored) {
                    // Nothing on the device can open the link.
                }
            }
        } else if (v == laterButton) {
            ((SplashActivity) getActivity()).onEnd();
        }
    }

    /**
     * Bundle key for the mode's ordinal.
     */
    private static final String KEY_MODE = "forceUpdateMode";

    TextView updateLabel;
    ProgressBar progressBar;
    Button updateButton;
    Button laterButton;
    ForceUpdateMode mode;
}
