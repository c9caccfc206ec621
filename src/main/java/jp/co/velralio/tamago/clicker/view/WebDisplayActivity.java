package jp.co.velralio.tamago.clicker.view;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.urlscheme.UrlSchemeManager;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.SharedPreferencesUtils;
import jp.co.velralio.tamago.clicker.controller.util.ui.AlertUtils;
import jp.co.velralio.tamago.clicker.controller.util.url.URLUtils;
import jp.co.velralio.tamago.clicker.view.base.BaseActivity;
import jp.co.velralio.tamago.clicker.view.fragment.WebDisplayFragment;
import jp.co.velralio.tamago.clicker.view.fragment.WebLinksFragment;

/**
 * 
 * Web display screen on zClicker
 *
 */
public final class WebDisplayActivity extends BaseActivity implements WebDisplayFragment.WebDisplayFragmentListener {

	/**
	 * Tag string for log output from this screen.
	 */
	static final String TAG = WebDisplayActivity.class.getSimpleName();

	// Intent extra keys
	public static final String EXTRA_KEY_ENABLE_DONE = "EXTRA_KEY_ENABLE_DONE";
	public static final String EXTRA_KEY_FROM_PRIVACY_POLICY = "EXTRA_KEY_FROM_PRIVACY_POLICY";

	public static final String EXTRA_KEY_ISFROMHOSTAPP = "EXTRA_KEY_ISFROMHOSTAPP";

    public static final String EXTRA_KEY_ENABLE_ACCEPT = "EXTRA_KEY_ENABLE_ACCEPT";
	// Display configuration keys
	public static final String EXTRA_KEY_ENABLE_WEBDISPLAY_HEADER = "KEY_ENABLE_WEBDISPLAY_HEADER";
	public static final String EXTRA_KEY_ENABLE_WEBDISPLAY_FOOTER = "KEY_ENABLE_WEBDISPLAY_FOOTER";
	public static final String EXTRA_KEY_ENABLE_WEBDISPLAY_ZOOM = "KEY_ENABLE_WEBDISPLAY_ZOOM";
	public static final String EXTRA_KEY_ENABLE_WEBDISPLAY_SCALED_FONTS = "KEY_ENABLE_WEBDISPLAY_SCALED_FONTS";
	public static final String EXTRA_KEY_WEBDISPLAY_HEADER_TITLE = "KEY_WEBDISPLAY_HEADER_TITLE";
	public static final String EXTRA_KEY_WEBDISPLAY_HEADER_SUBTITLE = "KEY_WEBDISPLAY_HEADER_SUBTITLE";

	private WebDisplayFragment webDisplay;
	private Button returnButton;
	private boolean isUrlFromPrivacyPolicy;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		//Set up the window layout
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		customTitleSupported = false;

		Bundle extras = getIntent().getExtras();
		// A missing extras bundle counts as not started from the host app.
		isFromHostApp = (extras != null && extras
				.getBoolean(EXTRA_KEY_ISFROMHOSTAPP, false));

		super.onCreate(savedInstanceState);
		
		// Link event handlers, etc.
		View titleBarLayout = findViewById(ResourceUtils.getResourceId(
				this, "zclicker_webTitleBarLayout", ResourceType.VIEW));
		if (titleBarLayout != null) {
			returnButton = (Button) titleBarLayout.findViewById(ResourceUtils.getResourceId(this, "zclicker_returnButton", ResourceType.VIEW));
			if (returnButton != null) {
				Intent intent = getIntent();
				// The Done button stays enabled unless the caller passes false explicitly.
				returnButton.setEnabled(intent.getBooleanExtra(
						EXTRA_KEY_ENABLE_DONE, true));
				returnButton.setOnClickListener(this);
			}
			ImageButton fullscreenButton = (ImageButton) titleBarLayout.findViewById(ResourceUtils.getResourceId(this, "zclicker_imageButtonFullscreen", ResourceType.VIEW));
			if (fullscreenButton != null) {
				fullscreenButton.setOnClickListener(this);
			}
		}

		Intent intent = getIntent();
		isUrlFromPrivacyPolicy = intent.getBooleanExtra(EXTRA_KEY_FROM_PRIVACY_POLICY, false);
	}

	@Override
	public final void onCreateContent(Bundle savedInstanceState) {
		// The theme must be set before setContentView, because views already inflated keep the
		// theme they were built with.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		
		setTheme(ResourceUtils.getResourceId(
				this, "zclicker_NoTitleBarActivityTheme",
				ResourceType.STYLE));
		
		setContentView(ResourceUtils.getResourceId(this, "zclicker_activity_webdisplay",
				ResourceType.LAYOUT));
		
		webDisplay = (WebDisplayFragment) getSupportFragmentManager().findFragmentById(
				ResourceUtils.getResourceId(this, "zclicker_fragment_webdisplay",
						ResourceType.VIEW));

		WebLinksFragment webLinksFragment = ((WebLinksFragment) getSupportFragmentManager()
				.findFragmentById(ResourceUtils.getResourceId(this, "zclicker_fragment_webLinks",
						ResourceType.VIEW)));

		// The links fragment needs the display fragment, so both must already be attached by the
		// layout inflated above.
		webLinksFragment.setWebDisplayFragment(webDisplay);
	}

	/**
	 * {@inheritDoc}
	 *
	 * Starts the pending storage task, or shows an error when the permission
	 * was denied. Also handles the "Upload file" function.
	 */
	@Override
	public final void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty result array, as when the request is interrupted, counts as denied. Only the
		// first permission in the request is checked.
		boolean granted = (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED);
		SharedPreferences pref = SharedPreferencesUtils.getSharedPref(this);
		SharedPreferences.Editor editor = pref.edit();
		WebDisplayFragment.DownloadType type = null;

		// Map the request code to the storage task that asked for the permission
		switch (requestCode) {
			case AppConstants.WRITE_EXTERNAL_STORAGE_PERMISSION_MEDIA_REQUEST_CODE:
				type = WebDisplayFragment.DownloadType.MEDIA_DOWNLOAD;
				break;
			case AppConstants.WRITE_EXTERNAL_STORAGE_PERMISSION_CALENDAR_REQUEST_CODE:
				type = WebDisplayFragment.DownloadType.CALENDAR_DOWNLOAD;
				break;
			case AppConstants.WRITE_EXTERNAL_STORAGE_PERMISSION_CONTACT_REQUEST_CODE:
				type = WebDisplayFragment.DownloadType.CONTACT_DOWNLOAD;
				break;
			case AppConstants.WRITE_EXTERNAL_STORAGE_PERMISSION_PDF_REQUEST_CODE:
				type = WebDisplayFragment.DownloadType.PDF_DOWNLOAD;
				break;
			case AppConstants.WRITE_EXTERNAL_STORAGE_PERMISSION_FILE_REQUEST_CODE:
				type = WebDisplayFragment.DownloadType.FILE_UPLOAD;
				break;
		}

		if (type != null) {
			WebDisplayFragment webDisplayFragment = (WebDisplayFragment) getSupportFragmentManager().findFragmentById(ResourceUtils
					.getResourceId(this, "zclicker_fragment_webdisplay",
							ResourceType.VIEW));
			if (granted) {
				webDisplayFragment.startFileStorageTask(type);
			} else {
				// No permission
				// Store in shared preferences to show rationale next time
				editor.putBoolean("pref_should_show_storage_rationale", true);
				editor.apply();
				// Prepare an error message
				String error = "zclicker_ids_msg_storage_permission";
				// If the type is file upload, then display file upload error
				if (type == WebDisplayFragment.DownloadType.FILE_UPLOAD) {
					error = "zclicker_ids_msg_storage_permission_file_upload";
					// The pending upload state is cleared so the upload that was waiting on this
					// permission does not stay open.
					webDisplayFragment.resetFileUploadVariables();
				}
				// Display error dialog
				AlertUtils.showErrorDialog(
						this,
						null,
						null,
						getString(ResourceUtils.getResourceId(
								this, error, ResourceType.STRING)));
			}

		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * On the Back key, closes a custom view of the web view if one is shown.
	 */
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {

		WebDisplayFragment webDisplayFragment = (WebDisplayFragment) getSupportFragmentManager().findFragmentById(ResourceUtils
				.getResourceId(this, "zclicker_fragment_webdisplay",
						ResourceType.VIEW));

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The application is told not to check validity
			// in case of the Back button.
			BookmarkClicker.setShouldNotCheckValidity(true);

			if (webDisplayFragment != null) {
				// Back button(onKeyDown) is close
				webDisplayFragment.resetWebviewUrl();
				if(webDisplayFragment.webView.inCustomView()) {
					webDisplayFragment.webView.hideCustomView();
					// Consuming the key here keeps the base class from closing the screen while a
					// custom view is shown.
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Activates the back button and event handler at the top of the screen.
	 *
	 * @param value
	 *            Valid = "true", Invalid = "false"
	 */
	public final void enableReturnButton(boolean value) {
		if (returnButton != null) {
			returnButton.setEnabled(value);
			// The result is updated only when the button exists, so with no return button the
			// accept state is never handed back.
			setEnableAcceptActivityResult(value);
		}
	}

	/**
	 * Perform shift operation to Scan tab in accordance with an order of the
	 * Web.
	 */
	@Override
	public final void performTransitionToScanTab() {
		String name = WebDisplayActivity.class.getSimpleName();
		StringBuilder msgBuilder = new StringBuilder()
			.append("go to Camera, ending the ").append(name);
		
		// End the screen with the result code that leads to the Scan tab
		setResult(AppConstants.RESULT_SWITCH_TO_SCAN_TAB);
		endActivity();
	}

	/**
	 * 
	 * Processing for an order of screen end 
	 */
	@Override
	public final void endActivity() {

		WebDisplayFragment fragment = (WebDisplayFragment) getSupportFragmentManager()
				.findFragmentById(ResourceUtils.getResourceId(this, "zclicker_fragment_webdisplay",
						ResourceType.VIEW));

		// While a custom view is shown, this call only hides it, and a second call is needed to
		// finish.
		if(fragment.webView.inCustomView()){
			fragment.webView.hideCustomView();
		} else {
			finish();
		}
	}

	/**
	 * Update the result data that tells the caller whether accepting is enabled.
	 * 
	 * @param enable
	 */
	public final void setEnableAcceptActivityResult(boolean enable) {
		Intent resultData = new Intent();
		resultData.putExtra(EXTRA_KEY_ENABLE_ACCEPT, enable);
		// Hand the accept state back to the caller
		setResult(1048577, resultData);
	}

	public final boolean isUrlFromPrivacyPolicy() {
		return isUrlFromPrivacyPolicy;
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public final void onClick(final View view) {
		if (view.getId() == ResourceUtils.getResourceId(this, "zclicker_imageButtonFullscreen", ResourceType.VIEW)) {
			setFullScreen(true);
		} else if (view.getId() == ResourceUtils.getResourceId(this, "zclicker_imageButtonUnfullscreen", ResourceType.VIEW)) {
			setFullScreen(false);
		} else if (view.getId() == ResourceUtils.getResourceId(this, "zclicker_returnButton", ResourceType.VIEW)) {
			// Back button(onclick) is close
			if(webDisplay != null) webDisplay.resetWebviewUrl();
			super.onClick(view);
		} else {
			super.onClick(view);
		}
	}

	/**
	 * Switch to full screen mode.
	 * @param isFullScreen
	 */
	public final void setFullScreen(boolean isFullScreen) {
		if (webDisplay != null) {
			webDisplay.setIsFullScreen(isFullScreen);
		}
		View titleBar = findViewById(ResourceUtils.getResourceId(this, "zclicker_webTitleBarLayout", ResourceType.VIEW));
		View toolbar = findViewById(ResourceUtils.getResourceId(this, "zclicker_webDisplayToolbar", ResourceType.VIEW));
		View unfullscreenButton = findViewById(ResourceUtils.getResourceId(this, "zclicker_imageButtonUnfullscreen", ResourceType.VIEW));

		// On Pie and above, short-edge cutout mode is applied on every call, both entering and
		// leaving full screen, and is never reverted.
		if (AppUtils.isDeviceRunningPieAndAbove()) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.layoutInDisplayCutoutMode =
					WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			getWindow().setAttributes(lp);
		}

		if (isFullScreen) {
			if (titleBar != null) {
				titleBar.setVisibility(View.GONE);
			}
			if (toolbar != null) {
				toolbar.setVisibility(View.GONE);
			}
			if (unfullscreenButton != null) {
				unfullscreenButton.setVisibility(View.VISIBLE);
				// The listener is attached again on each entry to full screen. That is harmless,
				// since it replaces the previous one.
				unfullscreenButton.setOnClickListener(this);
			}
			// Only one of the two window flags is set at a time, mirroring the setup in onCreate.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			if (titleBar != null) {
				titleBar.setVisibility(View.VISIBLE);
			}
			if (toolbar != null) {
				toolbar.setVisibility(View.VISIBLE);
			}
			if (unfullscreenButton != null) {
				unfullscreenButton.setVisibility(View.GONE);
			}
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
	}

	/**
	 * Set the title of the WebDisplayView top section. 
	 * @param title the title to set.
	 */
	public final void setWebDisplayTitle(String title) {
		View titleBarLayout = findViewById(ResourceUtils.getResourceId(this, "zclicker_webTitleBarLayout", ResourceType.VIEW));
		// If the title bar or title text is missing, the call does nothing.
		if (titleBarLayout == null) return;
		TextView titleText = (TextView) titleBarLayout.findViewById(ResourceUtils.getResourceId(this, "zclicker_titleText", ResourceType.VIEW));
		if (titleText == null) return;
		titleText.setText(title);
	}

	@Override
	public final void onResume() {
		super.onResume();
		UrlSchemeManager usm = UrlSchemeManager.getInstance();

		// When an error is to be shown, the screen closes only if the caller URL can be opened.
		// Otherwise it closes when a target screen name is given, which must be non-null.
		// The onboarding privacy page stays: it must be read before the scheme's screen can show.
		if(usm.shouldApplyUrlScheme() && !isUrlFromPrivacyPolicy) {
			if(usm.shouldShowError()) {
				// Close the screen only when the caller URL can be opened
				if(URLUtils.canOpenUrl(this, usm.getCallerUrl())) {
					isUrlSchemeErrorDialogDisplayed = false;
					endActivity();
				}
			} else if(!usm.getScreenName().isEmpty()) {
				isUrlSchemeErrorDialogDisplayed = false;
				endActivity();
			}
		}

	}

	@Override
	public final void onDestroy() {
		// This clears the flag set when Back is pressed.
		BookmarkClicker.setShouldNotCheckValidity(false);
		super.onDestroy();
	}

	@Override
	public final void onStop() {
		super.onStop();

		// Cancel the GrowthPush notification
		if (AppUtils.isDeviceRunningLollipop()
				&& BookmarkClicker.isPushEnabled(getApplicationContext())) {
			NotificationManager notificationManager
					= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// The tag and id must match the ones used when the notification was posted, or nothing
			// is cancelled.
			notificationManager.cancel("GrowthPush" + getPackageName(),
					999);
		}
	}
}
