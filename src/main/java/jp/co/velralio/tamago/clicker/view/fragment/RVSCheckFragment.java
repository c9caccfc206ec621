/*
 * Inflates a layout chosen by resource name and sets the color of its one text view to the custom
 * font color from shared preferences. It keeps no state.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.SharedPreferencesUtils;

/**
 * Check RVS fragment.
 */
public final class RVSCheckFragment extends Fragment {
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                ResourceUtils.getResourceId(RVSCheckFragment.this.getActivity(),
                        "zclicker_fragment_rvsservercheck", ResourceType.LAYOUT), container, false);

        TextView textView = ((TextView) rootView.findViewById(ResourceUtils.getResourceId(
                RVSCheckFragment.this.getActivity(), "zclicker_rvsServerCheckTextView", ResourceType.VIEW)));
        // The color is read each time the view is created, so a changed preference shows the next
        // time the fragment builds its view.
        textView.setTextColor(SharedPreferencesUtils.getCustomFontColor(RVSCheckFragment.this.getActivity()));

        return rootView;
    }
}
