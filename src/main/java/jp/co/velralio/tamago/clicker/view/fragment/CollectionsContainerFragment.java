/*
 * Hosts the collection screen by adding two child fragments, one for recent clicks and one for
 * categories, into two containers of its own layout. The children are added only when the child
 * fragment manager is empty, so returning from a pushed screen keeps the existing ones. On each
 * resume it sets the collection title, and when its arguments hold "from_moremenu" it shows the
 * parent tab activity's back button labelled with the more-menu title.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.ui.DimensionUtils;
import jp.co.velralio.tamago.clicker.view.base.BaseTabActivity;

public class CollectionsContainerFragment extends Fragment {

    static final String TAG = "CollectionsContainerFragment";

    /**
     * Assigned only when this fragment adds the children itself; it is not set when the child
     * manager already holds fragments.
     */
    CategoriesFragment categoriesFragment;

    private int getScreenWidth() {
        return DimensionUtils.getScreenDimensions(getActivity()).x;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(ResourceUtils.getResourceId(getActivity(),"zclicker_fragment_collections_container",
                ResourceType.LAYOUT), container, false);
        // Back from a pushed screen only the view is made again; the children are still there.
        if (!getChildFragmentManager().getFragments().isEmpty()) {
            return v;
        }
        LastClicksFragment lastClicksFragment;
        lastClicksFragment = new LastClicksFragment();
        // The screen width is handed to the recent-clicks fragment before it is added, so it is in
        // place when that fragment builds its view.
        lastClicksFragment.setWidth(getScreenWidth());
        categoriesFragment = new CategoriesFragment();
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(ResourceUtils.getResourceId(getActivity(),"zclicker_lastClickLayout", ResourceType.VIEW),
                lastClicksFragment);
        transaction.add(ResourceUtils.getResourceId(getActivity(),"zclicker_categoriesLayout", ResourceType.VIEW),
                categoriesFragment);
        // Both children go in one transaction, so they are added together once it runs.
        transaction.commit();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getActivity().getString
                (ResourceUtils.getResourceId(getActivity(),"zclicker_ids_lbl_title_collection", ResourceType.STRING)));
        if (getArguments() != null && getArguments().containsKey("from_moremenu")) {
            // The parent may be null, for example when this activity is not hosted in a tab
            // activity; the back button is then skipped.
            BaseTabActivity parentActivity = (BaseTabActivity) getActivity().getParent();
            if (parentActivity != null) {
                parentActivity.displayBackButton(getString(ResourceUtils.getResourceId(getActivity(),
                        "zclicker_ids_lbl_title_more_android", ResourceType.STRING)));
            }
        }
    }
}
