/*
 * Supplies the onboarding pager pages, creating one OnboardingFragment per OnboardingPage from
 * that page's string and broadcast ids.
 */
package jp.co.velralio.tamago.clicker.view.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import jp.co.velralio.tamago.clicker.controller.onboarding.OnboardingPage;
import jp.co.velralio.tamago.clicker.view.fragment.OnboardingFragment;

public class OnboardingFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
    ArrayList<OnboardingPage> onboardingContentArrayList;

    //  An array of objects that keeps a reference to the different resources for each page
    public OnboardingFragmentStatePagerAdapter(FragmentManager fm, ArrayList<OnboardingPage> onboardingContentArrayList) {
        super(fm);
        this.onboardingContentArrayList = onboardingContentArrayList;
    }

    @Override
    public int getCount() {
        // A null list gives an empty pager instead of failing.
        return onboardingContentArrayList != null ? onboardingContentArrayList.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        // A position past the end, or any position when the list is null, gives null instead of a
        // fragment.
        if (onboardingContentArrayList != null && (position < onboardingContentArrayList.size())) {
            OnboardingPage onboardingContent = onboardingContentArrayList.get(position);
            // A fresh fragment is built on each call. FragmentStatePagerAdapter saves and restores
            // fragment state itself as pages leave and return.
            return OnboardingFragment.newInstance(onboardingContent.getDescriptionStringId(), onboardingContent.getButtonTextStringId(), onboardingContent.getButtonBroadcastManagerId(), onboardingContent.getUrlLinkIdStringId());
        } else {
            return null;
        }
    }
}
