/*
 * Builds the shared title bar and tab history for the tab host activities that subclass this
 * class. onCreate measures the screen, lets the subclass build its layout through onCreateContent,
 * then wires the title, return, back and notification arrow buttons to onClick and seeds
 * historyStack from saved state or the current tab tag. pushTabIndex and popHistoryStack maintain
 * that stack of tab tags, and onSaveInstanceState writes it back into the Bundle. When the back
 * key empties the history, the activity may open the caller URL, resets the URL scheme and log
 * capture state, and finishes.
 */
package jp.co.velralio.tamago.clicker.view.base;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.Stack;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.rvs.RVSLogCaptureManager;
import jp.co.velralio.tamago.clicker.controller.urlscheme.UrlSchemeManager;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.ui.DimensionUtils;
import jp.co.velralio.tamago.clicker.controller.util.url.URLUtils;
import jp.co.velralio.tamago.clicker.sdk.HostApplicationDialogManager;
import jp.co.velralio.tamago.clicker.sdk.NotificationsManager;
import jp.co.velralio.tamago.clicker.view.CategoriesActivity;
import jp.co.velralio.tamago.clicker.view.MoreMenuActivity;
import jp.co.velralio.tamago.clicker.view.fragment.BookmarksFragment;
import jp.co.velralio.tamago.clicker.view.fragment.SettingsFragment;

public abstract class BaseTabActivity extends TabActivity implements
		View.OnClickListener {
	/**
	 * Bundle key under which onSaveInstanceState stores the tab history as a String array and
	 * onCreate reads it back.
	 */
	static final String KEY_HISTORY_LIST = "historyList";

	/**
	 * Static, so it is shared by every instance; reset to false whenever this activity finishes
	 * from the return button or an emptied history.
	 */
	public static boolean hasDisplayedFirstTab = false;

	static final String TAG = "BaseTabActivity";

	protected boolean customTitleSupported = false;

	/**
	 * Filled by setScreenSizes in onCreate before onCreateContent runs, so subclasses can use them
	 * while building their content.
	 */
	protected int screenWidth = 0;
	protected int screenHeight = 0;

	/**
	 * Most recent tab on top. Only String entries make popHistoryStack switch tabs, and
	 * onSaveInstanceState copies the stack into a String array, so entries must be Strings.
	 */
	protected Stack<Object> historyStack;

	private ImageButton prevButton;
	private ImageButton nextButton;

	/**
	 * Shows the return button when the caller URL can be opened or the standalone preference is
	 * false (it defaults to true), and pads the title on both sides to make room; otherwise the
	 * padding is cleared but the button's visibility is left as it is.
	 */
	private void displayReturnButton() {
		Button returnButton = (Button) findViewById(ResourceUtils.getResourceId(
				this, "zclicker_returnButton", ResourceType.VIEW));
		SharedPreferences prefs = this.getSharedPreferences(
				"jp.co.velralio.tamago.clicker_preferences", Activity.MODE_PRIVATE);

		if (URLUtils.canOpenUrl(this, UrlSchemeManager.getInstance()
				.getCallerUrl())
				|| !prefs.getBoolean("pref_is_standalone", true)) {
			returnButton.setVisibility(View.VISIBLE);

			String returnButtonTxt = UrlSchemeManager.getInstance()
					.getReturnButtonTitle();
			// A null or empty caller-supplied title falls back to the localized default label.
			if (returnButtonTxt == null || returnButtonTxt.isEmpty()) {
				returnButtonTxt = getString(ResourceUtils.getResourceId(this,
						"zclicker_ids_lbl_return_to_caller_app",
						ResourceType.STRING));
			}
			returnButton.setText(returnButtonTxt);

			TextView titleText = (TextView) findViewById(ResourceUtils
					.getResourceId(this, "zclicker_titleText",
							ResourceType.VIEW));
			int padding = getResources()
					.getDimensionPixelSize(
							ResourceUtils.getResourceId(this,
									"zclicker_titlebar_return_title_text_padding",
									ResourceType.DIMENSION));
			titleText.setPadding(padding, 0, padding, 0);
		} else {
			TextView titleText = (TextView) findViewById(ResourceUtils
					.getResourceId(this, "zclicker_titleText",
							ResourceType.VIEW));
			titleText.setPadding(0, 0, 0, 0);
		}
	}

	/**
	 * Pushes the saved entries in array order, so the last element ends on top: ["a","b"] gives
	 * top "b". A null or empty array falls back to seeding with the current tab tag.
	 */
	private void initializeTabHistory(final Object[] historyArray) {
		if (historyArray == null || historyArray.length == 0) {
			initializeTabHistory();
		} else {
			historyStack = new Stack<Object>();
			for (int i=0; i < historyArray.length; i++) {
				historyStack.push(historyArray[i]);
			}
		}
	}

	/**
	 * Scans the child's fragments: the first BookmarksFragment stops the scan and hands the back
	 * action to the child's onBackPressed; otherwise its fragment back stack is popped. Each
	 * SettingsFragment met before that also reports a cancelled URL load.
	 */
	private void invokeBackForInnerMoreMenu(final FragmentActivity currentActivity) {
		boolean isBookmarksFirst = false;
		FragmentManager manager = currentActivity.getSupportFragmentManager();
		for(Fragment fragment : manager.getFragments()) {
			if (fragment instanceof BookmarksFragment) {
				isBookmarksFirst = true;
				break;
			} else if (fragment instanceof SettingsFragment) {
				BookmarkClicker.onLoadUrlCancelled();
			}
		}
		if (isBookmarksFirst) {
			currentActivity.onBackPressed();
		} else {
			popActivityBackStack(currentActivity);
		}
	}

	/**
	 * popBackStackImmediate runs the pop synchronously; with an empty back stack it changes
	 * nothing.
	 */
	private void popActivityBackStack(final FragmentActivity currentActivity) {
		FragmentManager manager = currentActivity.getSupportFragmentManager();
		manager.popBackStackImmediate();
	}

	/**
	 * Swaps the return button for a back button labelled buttonTxt and applies the collection
	 * padding to the title.
	 */
	public void displayBackButton(final String buttonTxt) {
		Button returnButton = (Button) findViewById(ResourceUtils.getResourceId(
				this, "zclicker_returnButton", ResourceType.VIEW));
		returnButton.setVisibility(View.GONE);

		Button backButton = (Button) findViewById(ResourceUtils.getResourceId(
				this, "zclicker_backButton", ResourceType.VIEW));
		backButton.setVisibility(View.VISIBLE);
		backButton.setText(buttonTxt);

		TextView titleText = (TextView) findViewById(ResourceUtils
				.getResourceId(this, "zclicker_titleText", ResourceType.VIEW));
		int padding = getResources()
				.getDimensionPixelSize(
						ResourceUtils
								.getResourceId(
										this,
										"zclicker_titlebar_collection_title_text_padding",
										ResourceType.DIMENSION));
		titleText.setPadding(padding, 0, padding, 0);
	}

	/**
	 * Unlike the other button methods, tolerates a layout without a back button.
	 */
	public void enableCategoryBackButton(final boolean isEnabled) {
		Button backButtonTxt = (Button) findViewById(ResourceUtils.getResourceId(
				this, "zclicker_backButton", ResourceType.VIEW));
		if (backButtonTxt != null) {
			backButtonTxt.setEnabled(isEnabled);
		}
	}

	/**
	 * Dismisses any host dialog first so it is not left showing after the activity goes away.
	 */
	@Override
	public void finish() {
		HostApplicationDialogManager.hideAlertDialog();
		super.finish();
	}

	/**
	 * Hides the back button and shows the return button if applicable
	 */
	public void hideBackButton() {
		Button backButton = (Button) findViewById(ResourceUtils.getResourceId(
				this, "zclicker_backButton", ResourceType.VIEW));
		backButton.setVisibility(View.GONE);
		displayReturnButton();
	}

	/**
	 * Needs the tab host to exist, so onCreate calls it only after onCreateContent.
	 */
	protected void initializeTabHistory() {
		historyStack = new Stack<Object>();
		historyStack.push(getTabHost().getCurrentTabTag());
	}

	/**
	 * Every title change hides both buttons and re-evaluates the return button, so a back button
	 * shown by displayBackButton disappears until it is requested again.
	 */
	@Override
	protected void onChildTitleChanged(final Activity childActivity,
			final CharSequence title) {
		super.onChildTitleChanged(childActivity, title);

		TextView titleText = (TextView) findViewById(ResourceUtils
				.getResourceId(this, "zclicker_titleText", ResourceType.VIEW));
		Button returnButton = (Button) findViewById(ResourceUtils.getResourceId(
				this, "zclicker_returnButton", ResourceType.VIEW));
		Button backButton = (Button) findViewById(ResourceUtils.getResourceId(
				this, "zclicker_backButton", ResourceType.VIEW));
		returnButton.setVisibility(View.GONE);
		backButton.setVisibility(View.GONE);
		displayReturnButton();
		titleText.setText(title);
	}

	/**
	 * Text buttons are matched by id for return and back; image buttons broadcast notification
	 * navigation events.
	 */
	@Override
	public void onClick(final View view) {
		if (view instanceof Button) {
			if (view.getId() == ResourceUtils.getResourceId(this,
					"zclicker_returnButton", ResourceType.VIEW)) {
				SharedPreferences prefs = BaseTabActivity.this
						.getSharedPreferences("jp.co.velralio.tamago.clicker_preferences",
								Activity.MODE_PRIVATE);
				boolean isStandalone = prefs.getBoolean(
						"pref_is_standalone", true);
				String capturedUrl = UrlSchemeManager.getInstance()
						.getCallerUrl();

				// The condition reduces to isStandalone or a caller URL that can be opened, so in
				// standalone mode the intent is started without that check.
				if ((isStandalone)
						|| (!isStandalone && URLUtils.canOpenUrl(this,
								capturedUrl))) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(capturedUrl));
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}

				// Clicker and scheme state are reset whether or not an intent was started.
				BookmarkClicker.setIsClickerStarted(false);
				UrlSchemeManager.getInstance().resetUrlSchemeValues();
				// stop to capture
				RVSLogCaptureManager.sharedInstance().setLogCapturemode(false);
				// Example: not standalone and the caller URL opens, so the caller is launched and
				// this activity stays alive; in every other case it finishes.
				if (isStandalone || !URLUtils.canOpenUrl(this, capturedUrl)) {
					hasDisplayedFirstTab = false;
					finish();
				}
			} else if (view.getId() == ResourceUtils
					.getResourceId(this, "zclicker_backButton",
							ResourceType.VIEW)) {
				// Assumes the current child activity is a FragmentActivity.
				final FragmentActivity currentActivity = (FragmentActivity) getLocalActivityManager()
						.getCurrentActivity();
				if (currentActivity instanceof MoreMenuActivity) {
					invokeBackForInnerMoreMenu(currentActivity);
				} else {
					if (currentActivity instanceof CategoriesActivity) {
						BookmarkClicker.onLoadUrlCancelled();
					}
					popActivityBackStack(currentActivity);
				}
			}
		} else if (view instanceof ImageButton) {
			if (view.getId() == ResourceUtils.getResourceId(this,
					"zclicker_nav_notif_prev", ResourceType.VIEW)) {
				// The arrows do not navigate themselves; listeners registered with
				// NotificationsManager react to these event names.
				NotificationsManager.sharedInstance().broadcast(
						"notifications_nav_prev");
			} else if (view.getId() == ResourceUtils.getResourceId(this,
					"zclicker_nav_notif_next", ResourceType.VIEW)) {
				NotificationsManager.sharedInstance().broadcast(
						"notifications_nav_next");
			}
		}
	}

	/**
	 * Subclasses must set the content view here; onCreate then looks up the title and buttons,
	 * which that layout must contain.
	 */
	protected abstract void onCreateContent(Bundle savedInstanceState);

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Sizes are set before onCreateContent so subclasses can read them.
		setScreenSizes();

		onCreateContent(savedInstanceState);

		TextView titleText = (TextView) findViewById(ResourceUtils
				.getResourceId(this, "zclicker_titleText", ResourceType.VIEW));
		titleText.setText(getTitle().toString());

		((Button) findViewById(ResourceUtils.getResourceId(this,
				"zclicker_returnButton", ResourceType.VIEW)))
				.setOnClickListener(this);
		((Button) findViewById(ResourceUtils.getResourceId(this,
				"zclicker_backButton", ResourceType.VIEW)))
				.setOnClickListener(this);

		prevButton = (ImageButton) findViewById(ResourceUtils.getResourceId(
				this, "zclicker_nav_notif_prev", ResourceType.VIEW));
		prevButton.setOnClickListener(this);
		nextButton = (ImageButton) findViewById(ResourceUtils.getResourceId(
				this, "zclicker_nav_notif_next", ResourceType.VIEW));
		nextButton.setOnClickListener(this);

		// A fresh start seeds the history with the current tab; a restore rebuilds it from the
		// saved array.
		if (savedInstanceState == null) {
			initializeTabHistory();
		} else {
			initializeTabHistory(savedInstanceState.getStringArray(KEY_HISTORY_LIST));
		}
	}

	@Override
	protected void onDestroy() {
		HostApplicationDialogManager.hideAlertDialog();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// The back key is always consumed and walks the tab history instead of the default finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			popHistoryStack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// The String[] target makes a non-String entry fail with ArrayStoreException.
		outState.putStringArray(KEY_HISTORY_LIST,
				historyStack.toArray(new String[1]));
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Drops the top entry; if entries remain, the current child gets tabWillPause and the tab host
	 * switches to the new top, e.g. [home, search] becomes [home] and shows home. If the history
	 * empties, it opens the caller URL only when it can be opened, resets state and finishes when
	 * standalone or the URL cannot be opened.
	 */
	public void popHistoryStack() {
		if (!historyStack.isEmpty()) {
			historyStack.pop();
		}
		if (historyStack.size() > 0) {
			// Assumes the current child activity extends BaseActivity.
			BaseActivity currentActivity = (BaseActivity) getLocalActivityManager()
					.getCurrentActivity();
			currentActivity.tabWillPause();
			if (historyStack.lastElement() instanceof String) {
				getTabHost().setCurrentTabByTag(
						(String) historyStack.lastElement());
			}
		} else {
			SharedPreferences prefs = BaseTabActivity.this
					.getSharedPreferences("jp.co.velralio.tamago.clicker_preferences",
							Activity.MODE_PRIVATE);
			boolean isStandalone = prefs.getBoolean(
					"pref_is_standalone", true);
			String capturedUrl = UrlSchemeManager.getInstance().getCallerUrl();

			if (URLUtils.canOpenUrl(this, capturedUrl)) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(capturedUrl));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}

			BookmarkClicker.setIsClickerStarted(false);
			UrlSchemeManager.getInstance().resetUrlSchemeValues();
			// stop to capture
			RVSLogCaptureManager.sharedInstance().setLogCapturemode(false);
			if (isStandalone || !URLUtils.canOpenUrl(this, capturedUrl)) {
				hasDisplayedFirstTab = false;
				finish();
			}
		}
	}

	/**
	 * Does not allow duplication for the same tab
	 */
	public void pushTabIndex(final String tabIndex) {
		// Pushes before onCreate has created the history are ignored.
		if (historyStack == null) {
			return;
		}
		String tempTabIndex = tabIndex;
		// An existing tag is moved to the top instead of duplicated: [a, b, c] with push a becomes
		// [b, c, a].
		if (historyStack.contains(tabIndex)) {
			int position = historyStack.indexOf(tabIndex);
			tempTabIndex = (String) historyStack.remove(position);
		}
		historyStack.push(tempTabIndex);
	}

	protected void setScreenSizes() {
		// Stores the x and y of the point from DimensionUtils as width and height.
		Point point = DimensionUtils.getScreenDimensions(this);
		screenWidth = point.x;
		screenHeight = point.y;
	}

	public void toggleNavigationButtonDisplay(final boolean visible) {
		int visibility = (visible) ? View.VISIBLE : View.GONE;
		// Looks the arrows up again if the fields are still null, as before onCreate has run.
		if (prevButton == null) {
			prevButton = (ImageButton) findViewById(ResourceUtils
					.getResourceId(this, "zclicker_nav_notif_prev",
							ResourceType.VIEW));
		}
		if (nextButton == null) {
			nextButton = (ImageButton) findViewById(ResourceUtils
					.getResourceId(this, "zclicker_nav_notif_next",
							ResourceType.VIEW));
		}
		prevButton.setVisibility(visibility);
		nextButton.setVisibility(visibility);
	}

	/**
	 * Does nothing until the next arrow has been found; clickable and enabled are set together.
	 */
	public void toggleNextButtonState(final boolean isEnabled) {
		if (nextButton != null) {
			nextButton.setClickable(isEnabled);
			nextButton.setEnabled(isEnabled);
		}
	}

	/**
	 * Same as toggleNextButtonState, for the previous arrow.
	 */
	public void togglePrevButtonState(final boolean isEnabled) {
		if (prevButton != null) {
			prevButton.setClickable(isEnabled);
			prevButton.setEnabled(isEnabled);
		}
	}
}
