/*
 * A portrait activity for a categories tab that, on first creation, places a last-clicks fragment
 * and a CategoriesFragment in two separate containers. pushFragment swaps new content into the
 * categories container, removes the last-clicks fragment in the same transaction and records this
 * on the back stack. tabButtonClicked pops that entry back off. URL and download calls go to a
 * BookmarksFragment, which is found through the categories fragment first and otherwise by
 * scanning the fragment manager.
 */
package jp.co.velralio.tamago.clicker.view;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import java.util.Iterator;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.model.Url;
import jp.co.velralio.tamago.clicker.sdk.UrlType;
import jp.co.velralio.tamago.clicker.view.base.BaseActivity;
import jp.co.velralio.tamago.clicker.view.fragment.BookmarksFragment;
import jp.co.velralio.tamago.clicker.view.fragment.CategoriesFragment;
import jp.co.velralio.tamago.clicker.view.fragment.LastClicksFragment;

public final class CategoriesActivity extends BaseActivity {
	static final String TAG = "CategoriesActivity";
	/**
	 * This field is set only when the activity is created without saved state. After a recreation
	 * it stays null, so bookmark lookups then rely on the fragment-manager scan.
	 */
	CategoriesFragment categoriesFragment;

	/**
	 * Returns null when there is no categories fragment, or when its bookmarks fragment is not a
	 * BookmarksFragment (instanceof is also false for null).
	 */
	private BookmarksFragment getBookmarksFragmentFromCategoriesFragment() {
		BookmarksFragment bookmarksFragment = null;
		if (categoriesFragment != null) {
			Fragment fragment = categoriesFragment.getBookmarksFragment();
			if (fragment instanceof BookmarksFragment) {
				bookmarksFragment = (BookmarksFragment) fragment;
			}
		}
		return bookmarksFragment;
	}

	/**
	 * Returns the first BookmarksFragment in the manager's list order, or null if none is
	 * attached.
	 */
	private BookmarksFragment getBookmarksFragmentFromManager() {
		Iterator iterator = getSupportFragmentManager().getFragments().iterator();
		while (true) {
			if (!iterator.hasNext()) {
				return null;
			}
			Fragment fragment = (Fragment) iterator.next();
			if (fragment instanceof BookmarksFragment) {
				return (BookmarksFragment) fragment;
			}
		}
	}

	/**
	 * Gives the class of whatever fragment currently sits in the categories container. After
	 * pushFragment, this is the pushed fragment's class.
	 */
	public final Class<?> getCurrentFragmentClass() {
		return getSupportFragmentManager()
				.findFragmentById(ResourceUtils.getResourceId(this,
						"zclicker_categoriesLayout", ResourceType.VIEW))
				.getClass();
	}

	/**
	 * Returns null when neither lookup finds a bookmarks fragment.
	 */
	public final Url getLoadedUrl() {
		BookmarksFragment bookmarksFragment = getBookmarksFragmentFromCategoriesFragment();
		if (bookmarksFragment == null) {
			bookmarksFragment = getBookmarksFragmentFromManager();
		}
		if (bookmarksFragment != null) {
			return bookmarksFragment.getLoadedUrl();
		}
		return null;
	}

	public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// This result code asks to switch over to the camera tab
		if (resultCode == AppConstants.RESULT_SWITCH_TO_SCAN_TAB) {
			// The cast assumes this activity runs as a child of MainTabsActivity; getParent
			// returns the hosting activity.
			MainTabsActivity mainTabsActivity = (MainTabsActivity) getParent();
			mainTabsActivity.switchToTabWithTag("camera");
		}
	}

	public final void onCreateContent(Bundle bundle) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(ResourceUtils.getResourceId(this, "zclicker_activity_categories", ResourceType.LAYOUT));
		// A null bundle means a fresh start. On recreation the fragment manager restores the
		// fragments itself, and adding them again would duplicate them.
		if (bundle == null) {
			LastClicksFragment lastClicksFragment = new LastClicksFragment();
			lastClicksFragment.setWidth(screenWidth);
			categoriesFragment = new CategoriesFragment();
			FragmentTransaction fragmenttransaction = getSupportFragmentManager().beginTransaction();
			fragmenttransaction.add(ResourceUtils.getResourceId(this,
					"zclicker_lastClickLayout", ResourceType.VIEW), lastClicksFragment);
			fragmenttransaction.add(ResourceUtils.getResourceId(this,
					"zclicker_categoriesLayout", ResourceType.VIEW), categoriesFragment);
			fragmenttransaction.commit();
		}
	}

	public final void pushFragment(Fragment fragment) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Removing the last-clicks fragment in the same transaction means popping this entry
		// brings it back together with the categories content.
		if (fragmentManager.findFragmentById(ResourceUtils.getResourceId(this,
				"zclicker_lastClickLayout", ResourceType.VIEW)) != null) {
			fragmentTransaction.remove(fragmentManager
					.findFragmentById(ResourceUtils.getResourceId(this,
							"zclicker_lastClickLayout",
							ResourceType.VIEW)));
		}
		fragmentTransaction.replace(ResourceUtils.getResourceId(this,
				"zclicker_categoriesLayout", ResourceType.VIEW), fragment);
		// The unnamed back stack entry is what tabButtonClicked and Back undo, reversing both the
		// replace and the removal.
		fragmentTransaction.addToBackStack(null);
		// commit throws IllegalStateException once the activity's state has been saved. In that
		// case the push is dropped without any other effect.
		try {
			fragmentTransaction.commit();
		} catch (IllegalStateException e) {
			return;
		}
	}

	public final void setLoadedUrl(Url url) {
		BookmarksFragment bookmarksFragment = getBookmarksFragmentFromCategoriesFragment();
		if (bookmarksFragment == null) {
			bookmarksFragment = getBookmarksFragmentFromManager();
		}
		if (bookmarksFragment != null) {
			bookmarksFragment.setLoadedUrl(url);
		}
	}

	public final void setUrl(UrlType urltype, String url) {
		new StringBuilder("[setUrl] urlType: ").append(urltype.name())
				.append(" | url: ").append(url);
		// Only EXTERNAL_LINK URLs are forwarded to the bookmarks fragment. Every other type is
		// ignored here.
		if (urltype == UrlType.EXTERNAL_LINK) {
			BookmarksFragment bookmarksFragment = getBookmarksFragmentFromCategoriesFragment();
			if (bookmarksFragment == null) {
				bookmarksFragment = getBookmarksFragmentFromManager();
			}
			if (bookmarksFragment != null) {
				bookmarksFragment.setUrl(url);
			}
		}
	}

	public final void startBookmarkDownloadTask() {
		BookmarksFragment bookmarksFragment = getBookmarksFragmentFromCategoriesFragment();
		if (bookmarksFragment == null) {
			bookmarksFragment = getBookmarksFragmentFromManager();
		}
		if (bookmarksFragment != null) {
			bookmarksFragment.startDownloadTask();
		}
	}

	public final void tabButtonClicked() {
		// This pops one pushed fragment at once. With an empty back stack it returns false and
		// changes nothing.
		getSupportFragmentManager().popBackStackImmediate();
	}
}
