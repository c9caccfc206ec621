/*
 * Builds and runs the settings tab. onCreate reads the localized page URLs, the two log-capture
 * passcodes and the saved state, and registers a local locale-change receiver. onCreateView
 * inflates the layout, wires rows and checkboxes to this fragment, builds one push-tag spinner per
 * tag, and stores the root view in settingsFragment; most later UI rebuilds depend on that view
 * being non-null. Spinner selections are sent through PushTagManager, and PushTagCallback
 * instances apply the results to the shared adapter and spinner lists. onResume, onPause,
 * onBackPressed and the receiver each reconcile or cancel push-tag tasks that are still running. A
 * long press on the version label opens a passcode dialog that toggles or sends log capture.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.location.LocationRetriever;
import jp.co.velralio.tamago.clicker.controller.push.NotificationsConstants;
import jp.co.velralio.tamago.clicker.controller.push.PushTagManager;
import jp.co.velralio.tamago.clicker.controller.push.PushTagTask;
import jp.co.velralio.tamago.clicker.controller.rvs.RVSLogCaptureManager;
import jp.co.velralio.tamago.clicker.controller.rvs.servercheck.RVSLogCaptureZipStatus;
import jp.co.velralio.tamago.clicker.controller.util.LocalizationUtils;
import jp.co.velralio.tamago.clicker.controller.util.NetworkUtil;
import jp.co.velralio.tamago.clicker.controller.util.PermissionUtils;
import jp.co.velralio.tamago.clicker.controller.util.StringUtils;
import jp.co.velralio.tamago.clicker.controller.util.app.AppLog;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.link.LinkIntentFactory;
import jp.co.velralio.tamago.clicker.controller.util.link.LinkUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.CustomizableSettingsUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.SharedPreferencesUtils;
import jp.co.velralio.tamago.clicker.controller.util.ui.AlertUtils;
import jp.co.velralio.tamago.clicker.controller.util.url.URLUtils;
import jp.co.velralio.tamago.clicker.debug.DebugTrace;
import jp.co.velralio.tamago.clicker.model.PushTag;
import jp.co.velralio.tamago.clicker.model.Url;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import jp.co.velralio.tamago.clicker.sdk.CustomSettingsButtonsManager;
import jp.co.velralio.tamago.clicker.sdk.UrlType;
import jp.co.velralio.tamago.clicker.view.SettingsActivity;
import jp.co.velralio.tamago.clicker.view.WebDisplayActivity;
import jp.co.velralio.tamago.clicker.view.adapter.PushTagOptionArrayAdapter;
import jp.co.velralio.tamago.clicker.view.base.BaseTabActivity;
import jp.co.velralio.tamago.clicker.view.custom.PushTagSpinner;
import jp.co.velralio.tamago.clicker.view.dialog.RvsLogPasscodeDialog;

/**
 * Acts as the click handler for the fixed rows, the change listener for the checkboxes, the
 * back-press hook of SettingsActivity, and the result target of the passcode dialog.
 */
public final class SettingsFragment extends Fragment implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, SettingsActivity.OnBackPressedListener,
		RvsLogPasscodeDialog.RvsLogPasscodeDialogListener {

	public static final String TAG = "SettingsFragment";

	/**
	 * onSubmitPasscode substitutes this value when Integer.valueOf rejects the typed text, so the
	 * passcode comparisons see this constant instead of the raw input.
	 */
	private static final String INVALID_PASSCODE = "INVALID";

	/**
	 * Host activity, captured in onCreate and used as the Context for preferences, intents and
	 * resources.
	 */
	Activity parent;
	/**
	 * Preference store for the checkbox states. It must be set before getLocalizedSettings runs,
	 * because that method reads the GPS flag from it.
	 */
	SharedPreferences prefMgr;

	/**
	 * Each page URL falls back to "about:blank" when the raw settings resource lacks its key. The
	 * values are reloaded whenever a locale change is handled.
	 */
	String faqUrl = null;
	String contactSupportUrl = null;
	String aboutUrl = null;
	String manualUrl = null;
	String legalUrl = null;
	/**
	 * Only read to decide whether a push-tag change should mark the home tab for reload.
	 */
	private String homeUrl;
	/**
	 * Only read to decide whether a push-tag change should mark the how-to tab for reload.
	 */
	private String howToUrl;

	/**
	 * True only when the GPS preference is on and the device is below Marshmallow. When false, the
	 * GPS rows stay hidden and cbGps gets no listener.
	 */
	boolean shouldDisplayLocationInfo;

	/**
	 * Set in onPause when it cancels running push-tag tasks. While true, cancelPushTagTasks skips
	 * the UI rebuild; onResume later clears it and rebuilds if a sync was cancelled.
	 */
	boolean isCancelledFromBg = false;
	/**
	 * True from onPause until onResume. While it is set, the locale receiver ignores broadcasts.
	 */
	boolean onBackgroundMode = false;

	TableRow trFaq;
	TableRow trManual;
	TableRow trAppSettings;
	TableRow trContactSupport;
	TableRow trAbout;
	TableRow trLegal;
	TableRow trVersionInfo;
	TableRow trGps;
	TableRow trGpsGuide;

	View borderGps;
	View borderGpsGuide;

	CheckBox cbAutoOpenLink;
	CheckBox cbSounds;
	CheckBox cbGps;
	CheckBox cbWebCookieEnabled;
	CheckBox cbQrDetection;

	TextView gpsInfoText;

	/**
	 * Callback for bulk sending of unsent tags. cancelPushTagTasks reads its snapshot fields, so
	 * it must have been created by onResume or sendUnsentPushTags before any sync is cancelled.
	 */
	PushTagCallback syncPushTagCallback;
	/**
	 * Holds one callback per built spinner. It is cleared each time initializePushTagsUI rebuilds
	 * the list.
	 */
	List<PushTagCallback> pushTagCallbacks = new ArrayList<>();

	SettingsBroadcastReceiver settingsBroadcastReceiver;

	/**
	 * Each spinner is inserted at its tag index. spinnerDialogOpened scans this list to block a
	 * second dropdown.
	 */
	List<PushTagSpinner> pushTagSpinners = new ArrayList<>();

	/**
	 * Adapters are stored by tag index, so callbacks can refresh the row for a result's index
	 * after a bounds check.
	 */
	List<PushTagOptionArrayAdapter> pushTagAdapters = new ArrayList<>();

	/**
	 * Set just before the deferred programmatic setSelection. The onItemSelected that follows then
	 * takes the reset branch and sends nothing.
	 */
	boolean spinnerManualSet = false;
	/**
	 * Set when a spinner dropdown closes. Together with spinnerManualSet being false, it marks the
	 * next selection as a user choice.
	 */
	boolean spinnerDialogHasOpened = false;

	/**
	 * Root view of this screen. It stays null until the end of onCreateView, and every callback
	 * checks it before rebuilding rows.
	 */
	View settingsFragment;

	/**
	 * Tag index of the spinner whose touch began, or -1 when no dropdown is tracked.
	 */
	int openedSpinnerId = -1;

	/**
	 * Last URL handed to the external load listener. It is saved and restored only while a
	 * listener exists.
	 */
	private Url loadedUrl = null;
	/**
	 * Text passed to the listener by onLoadUrl. setUrl compares it with the page URLs to choose a
	 * title.
	 */
	private String settingUrl = null;

	// Enabling/disabling of RVS Log Capture Mode passcode
	private String logCaptureModePasscode = "1357";
	
	// Sending of RVS Log Capture files passcode
	private String logSendPasscode = "2468";

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// The order below matters: parent and prefMgr must exist before getLocalizedSettings,
		// which dereferences prefMgr.
		super.onCreate(savedInstanceState);

		parent = getActivity();
		prefMgr = SharedPreferencesUtils.getSharedPref(parent);

		getLocalizedSettings();

		// The spinner flags are restored so that an onItemSelected fired during recreation is
		// classified the same way as before.
		if (savedInstanceState != null) {
			isCancelledFromBg = savedInstanceState.getBoolean("isCancelledFromBg", false);
			onBackgroundMode = savedInstanceState.getBoolean("onBackgroundMode", false);
			spinnerManualSet = savedInstanceState.getBoolean("spinnerManualSet", false);
			spinnerDialogHasOpened = savedInstanceState.getBoolean("spinnerDialogHasOpened", false);

			// These keys are written only when a listener exists and loadedUrl is non-null, so
			// they are read under the same listener condition.
			if (null != BookmarkClicker.getOnLoadUrlListener()) {
				loadedUrl = savedInstanceState.getParcelable("loadedUrl");
				settingUrl = savedInstanceState.getString("settingUrl");
			}
		} else {
			if (null != BookmarkClicker.getOnLoadUrlListener()) {
				// A fresh screen starts with a settings-type Url that has no address yet.
				loadedUrl = new Url(null, UrlType.SETTINGS_URL);
				settingUrl = null;
			}
		}

		// Populate the 2 passcode variables
		logCaptureModePasscode = RVSLogCaptureManager.sharedInstance()
				.getLogCaptureModePasscode(parent, RVSLogCaptureManager.RVSLogCaptureManagerPasscodeType.ModePasscode);
		logSendPasscode = RVSLogCaptureManager.sharedInstance()
				.getLogCaptureModePasscode(parent, RVSLogCaptureManager.RVSLogCaptureManagerPasscodeType.SendPasscode);

		// The receiver goes through LocalBroadcastManager, so it only sees locale intents sent
		// through that local channel. onDestroy unregisters it.
		settingsBroadcastReceiver = new SettingsBroadcastReceiver();
		IntentFilter localeChangeIntentFilter = new IntentFilter();
		localeChangeIntentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(settingsBroadcastReceiver, localeChangeIntentFilter);
	}

	/*
	onResume method:
	- Display title value for this tab screen
	- Display the back button when this screen was opened from the more menu
	- Enable or disable GPS setting control based on GPS providers of the system
	- Update push tag interface according to obtained data.
	- Reload localized settings if a locale change was detected
	 */
	@Override
	public final void onResume() {
		super.onResume();
		// Clearing this lets the locale receiver act again once the screen is visible.
		onBackgroundMode = false;
		parent.setTitle(parent.getString(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_title_settings",
				ResourceType.STRING)));
		// Only the presence of the "from_moremenu" key matters; its value is not read.
		if (getArguments() != null
				&& getArguments().containsKey("from_moremenu")) {
			// This local variable shadows the parent field and holds the hosting tab activity,
			// which may be null.
			BaseTabActivity parent = (BaseTabActivity) getActivity().getParent();
			if (parent != null) {
				parent.displayBackButton(getString(ResourceUtils.getResourceId(getActivity(),
						"zclicker_ids_lbl_title_more_android", ResourceType.STRING)));
			}
		}
		// cbGps and gpsInfoText are only touched when the GPS row is shown. The checkbox is
		// enabled exactly when some location provider is on, and the text is dimmed otherwise.
		if (shouldDisplayLocationInfo) {
			if (LocationRetriever.isAnyProviderEnabled(getActivity())) {
				cbGps.setEnabled(true);
				gpsInfoText.setTextColor(getActivity().getResources()
						.getColor(ResourceUtils.getResourceId(getActivity(),
								"zclicker_adaptive_foreground", ResourceType.COLOR)));
			} else {
				cbGps.setEnabled(false);
				gpsInfoText.setTextColor(getActivity().getResources()
						.getColor(ResourceUtils.getResourceId(getActivity(),
								"zclicker_adaptive_secondary", ResourceType.COLOR)));
			}
		}
		if (BookmarkClicker.isPushEnabled(getActivity())) {
			// Tasks are still running and the view exists. The current list and unsent map from
			// the background callback are persisted first, so the new sync callback snapshots
			// up-to-date data in init(true).
			if (PushTagManager.sharedInstance().isThereOngoingPushTagTasks() && settingsFragment != null) {
				//Get lists from service
				PushTagManager.DefaultPushTagCallback pushTagCallback
						= PushTagManager.sharedInstance().getBgPushTagCallback();
				if (pushTagCallback != null) {
					PushTagManager.updateSavedPushTagList(getActivity(), PushTagManager.sharedInstance().
							getPushTagList(), null);
					PushTagManager.setUnsentList(getActivity(), pushTagCallback.getUnsentList());
				}
				//Task is still running, display progress dialog
				syncPushTagCallback = new PushTagCallback();
				syncPushTagCallback.init(true);
				PushTagManager.sharedInstance().showProgressDialog(getActivity(), syncPushTagCallback,
						syncPushTagCallback);
				// Running tasks now report to the new callback, so their completion updates this
				// fragment's adapters and view.
				PushTagManager.sharedInstance().updateOngoingPushTagTaskListeners(syncPushTagCallback);
			} else if (!PushTagManager.sharedInstance().isThereOngoingPushTagTasks() && PushTagManager.sharedInstance().
					isPushTagsUIUpdateNeeded() && settingsFragment != null) {
				//Push tag sync is done but screen is currently unloaded
				PushTagManager.sharedInstance().setIsPushTagsUIUpdateNeeded(false);
				if (settingsFragment != null) {
					initializePushTagsUI(settingsFragment);
				}
			} else {
				//Coming back from a different screen other than settings while ongoing push tag update was cancelled
				if (isCancelledFromBg) {
					isCancelledFromBg = false;
					if (PushTagManager.sharedInstance().isSyncTags() && settingsFragment != null) {
						initializePushTagsUI(settingsFragment);
					}
				}
			}
		}
		// The locale flag may have been set while the receiver was ignoring broadcasts in the
		// background, so the URLs are reloaded here and the flag is cleared.
		if (LocalizationUtils.sharedInstance().isLocaleChanged()) {
			LocalizationUtils.sharedInstance().setLocaleChanged(false);
			getLocalizedSettings();
		}
	}

	/**
	 * Parses the raw "zclicker_settings" resource once and pulls each page URL from it. Each key
	 * missing from the resource yields "about:blank".
	 */
	private void getLocalizedSettings() {
		String localizedSettings = (String) ResourceUtils.readRawResource(parent, "zclicker_settings");
		faqUrl = CustomizableSettingsUtils
				.getCustomizableString(localizedSettings, "FaqURL", "about:blank");
		contactSupportUrl = CustomizableSettingsUtils
				.getCustomizableString(localizedSettings, "ContactSupportURL", "about:blank");
		aboutUrl = CustomizableSettingsUtils
				.getCustomizableString(localizedSettings, "AboutClickerURL", "about:blank");
		manualUrl = CustomizableSettingsUtils
				.getCustomizableString(localizedSettings, "ManualURL", "about:blank");
		legalUrl = CustomizableSettingsUtils
				.getCustomizableString(localizedSettings, "LegalURL", "about:blank");
		homeUrl = CustomizableSettingsUtils
				.getCustomizableString(localizedSettings, "HomeURL", "about:blank");
		howToUrl = CustomizableSettingsUtils
				.getCustomizableString(localizedSettings, "HowToURL", "about:blank");

		//Only show GPS interface if the device is not running on Marshmallow and above
		shouldDisplayLocationInfo = prefMgr.getBoolean("pref_key_gps_enabled", true)
				&& !AppUtils.isDeviceRunningMarshmallowAndAbove();
		new StringBuilder("from prefs, GPSEnabled + Android < 6.0==").append(String.valueOf(shouldDisplayLocationInfo));
	}

	/*
		onCreateView method:
		- Initialize interface controls of this screen accordingly.
		- Set necessary values as well as set common events for these controls
	 */

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The layout and every view id are resolved by name through ResourceUtils rather than
		// through generated R fields.
		View view = inflater.inflate(ResourceUtils.getResourceId(getActivity(), "zclicker_fragment_settings",
				ResourceType.LAYOUT), container, false);

		// The label shows the version prefix joined directly to the app version string.
		String displayedVersion = AppUtils.getVersionPrefix(getActivity()).concat(AppUtils.getAppVersion(getActivity()));
		TextView versionLabel = (TextView) view
				.findViewById(ResourceUtils.getResourceId(getActivity(),
						"zclicker_versionLabel", ResourceType.VIEW));
		versionLabel.setText(displayedVersion);

		// Long click on the version label opens the log capture passcode dialog
		versionLabel.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Setting the target fragment lets the dialog deliver onSubmitPasscode and
				// onCancel back to this fragment.
				RvsLogPasscodeDialog dialog = RvsLogPasscodeDialog.newInstance();
				dialog.setTargetFragment(SettingsFragment.this, 0);
				dialog.show(getFragmentManager(), RvsLogPasscodeDialog.TAG);
				// Returning true consumes the long press, so it does not also count as a normal
				// click.
				return true;
			}
		});

		trFaq = (TableRow) view.findViewById(ResourceUtils.getResourceId(getActivity(),
				"zclicker_tableRowFaq", ResourceType.VIEW));
		trManual = (TableRow) view.findViewById(ResourceUtils.getResourceId(getActivity(),
				"zclicker_tableRowManual", ResourceType.VIEW));
		trAppSettings = (TableRow) view.findViewById(ResourceUtils.getResourceId(getActivity(),
				"zclicker_tableRowAppSettings", ResourceType.VIEW));
		trContactSupport = (TableRow) view.findViewById(ResourceUtils.getResourceId(getActivity(),
				"zclicker_tableRowContactSupport", ResourceType.VIEW));
		trAbout = (TableRow) view.findViewById(ResourceUtils.getResourceId(getActivity(),
				"zclicker_tableRowAbout", ResourceType.VIEW));
		trLegal = (TableRow) view.findViewById(ResourceUtils.getResourceId(getActivity(),
				"zclicker_tableRowLegal", ResourceType.VIEW));
		trVersionInfo = (TableRow) view.findViewById(ResourceUtils.getResourceId(getActivity(),
				"zclicker_tableRowVersionInfo", ResourceType.VIEW));
		trGps = (TableRow) view.findViewById(ResourceUtils.getResourceId(getActivity(),
				"zclicker_tableRowGpsSettings", ResourceType.VIEW));
		borderGps = view.findViewById(ResourceUtils.getResourceId(getActivity(),
				"zclicker_tableRowGpsSettings_border_bottom", ResourceType.VIEW));
		trGpsGuide = (TableRow) view.findViewById(ResourceUtils.getResourceId(getActivity(),
				"zclicker_tableRowGPSSettingDescription", ResourceType.VIEW));
		borderGpsGuide = view.findViewById(ResourceUtils.getResourceId(getActivity(),
				"zclicker_tableRowGPSSettingDescription_border_bottom", ResourceType.VIEW));
		gpsInfoText = (TextView) view.findViewById(ResourceUtils.getResourceId(getActivity(),
				"zclicker_textViewGpsSettings", ResourceType.VIEW));

		// Only these rows route to onClick. The GPS and push-tag rows are absent, so tapping them
		// does nothing here.
		trFaq.setOnClickListener(this);
		trManual.setOnClickListener(this);
		trAppSettings.setOnClickListener(this);
		trContactSupport.setOnClickListener(this);
		trAbout.setOnClickListener(this);
		trLegal.setOnClickListener(this);
		trVersionInfo.setOnClickListener(this);

		cbAutoOpenLink = (CheckBox) view.findViewById(ResourceUtils.getResourceId(getActivity(),
				"zclicker_checkBoxAutoOpenLinks", ResourceType.VIEW));
		cbSounds = (CheckBox) view.findViewById(ResourceUtils.getResourceId(getActivity(),
				"zclicker_checkBoxSounds", ResourceType.VIEW));
		cbGps = (CheckBox) view.findViewById(ResourceUtils.getResourceId(getActivity(),
				"zclicker_checkBoxGpsSettings", ResourceType.VIEW));
		cbWebCookieEnabled = (CheckBox) view.findViewById(ResourceUtils.getResourceId(getActivity(),
				"zclicker_checkBoxWebCookie", ResourceType.VIEW));
		cbQrDetection = (CheckBox) view.findViewById(ResourceUtils.getResourceId(getActivity(),
				"zclicker_checkBoxQRDetection", ResourceType.VIEW));

		// The listeners are attached before initializePreferenceControls sets the stored states.
		// Each setChecked that changes a box therefore runs onCheckedChanged, which writes the
		// same value back.
		cbAutoOpenLink.setOnCheckedChangeListener(this);
		cbSounds.setOnCheckedChangeListener(this);
		cbWebCookieEnabled.setOnCheckedChangeListener(this);
		cbQrDetection.setOnCheckedChangeListener(this);

		// The checkbox fields must already be bound here. initializePushTags loads the stored tags
		// before initializePushTagsUI reads the manager's list.
		initializePreferenceControls();
		initializeTextFontColor(view);
		initializePushTags();
		initializePushTagsUI(view);
		initializeCustomSettingsButtons(view, getActivity());

		DebugTrace.attachView(parent, view);

		// The view is stored last, so any callback that runs earlier sees null and skips its UI
		// update.
		settingsFragment = view;

		return view;
	}

	/**
	 * Defaults when no preference exists: auto-open links on; sounds, cookies and QR detection
	 * off; GPS off.
	 */
	private void initializePreferenceControls() {
		//Set appropriate preference settings for current shared preferences
		cbAutoOpenLink.setChecked(prefMgr.getBoolean("pref_key_item_links", true));
		cbSounds.setChecked(prefMgr.getBoolean("pref_key_item_sounds", false));
		cbWebCookieEnabled.setChecked(prefMgr.getBoolean("pref_key_web_cookie_enabled", false));
		cbQrDetection.setChecked(prefMgr.getBoolean("pref_key_qr_detection_enabled", false));

		if (shouldDisplayLocationInfo) {
			cbGps.setChecked(prefMgr.getBoolean("pref_key_gps", false));
			// cbGps gets its listener only after its stored state is set, so this initial
			// setChecked does not write the preference.
			cbGps.setOnCheckedChangeListener(this);
		} else {
			// Hides the GPS row, its guide row and both borders together so that no stray dividers
			// remain.
			trGps.setVisibility(View.GONE);
			borderGps.setVisibility(View.GONE);
			trGpsGuide.setVisibility(View.GONE);
			borderGpsGuide.setVisibility(View.GONE);
		}

	}

	/**
	 * Shows the error row and its border when PushTagManager reports unsent tags, and hides both
	 * otherwise.
	 */
	private void initializePushTagError(View view) {
		boolean isErrorTagShow = PushTagManager.unsentPushTagsExists(getActivity(), true);

		TableRow errorRow = (TableRow) view.findViewById(ResourceUtils.getResourceId(getActivity(),
				"zclicker_tableRowPushTagError", ResourceType.VIEW));

		View errorRowBorder = view.findViewById(ResourceUtils.getResourceId(getActivity(),
				"zclicker_borderPushTagError", ResourceType.VIEW));

		int visibleState = View.GONE;

		if (isErrorTagShow) {
			visibleState = View.VISIBLE;
		}
		errorRow.setVisibility(visibleState);
		errorRowBorder.setVisibility(visibleState);
	}

	/**
	 * Loads the stored push-tag list and merges any unsent tags it reports into the saved unsent
	 * list.
	 */
	private void initializePushTags() {
		//Initializes stored push tag list as well as unsent push tags
		Map<String, String> newUnsentPushTagList = PushTagManager.updatePushTagListFromPrefs(getActivity());
		PushTagManager.addToUnsentList(getActivity(), newUnsentPushTagList);
	}

	/**
	 * Rebuilds the push-tag section from the manager's current list. Spinner views are looked up
	 * by index suffix: tag 0 uses "zclicker_spinnerPushTag0", tag 1 uses
	 * "zclicker_spinnerPushTag1", and so on.
	 */
	private void initializePushTagsUI(View view) {
		//Initialize switches and list of push tags
		RelativeLayout borderLayoutPushTag = (RelativeLayout) view.findViewById(ResourceUtils.getResourceId(getActivity(),
				"zclicker_borderLayoutPushTagGroup", ResourceType.VIEW));
		// Clearing all three lists keeps the tag-index positions valid after each rebuild.
		pushTagCallbacks.clear();
		pushTagSpinners.clear();
		pushTagAdapters.clear();

		if (PushTagManager.sharedInstance().shouldShowPushTagSettings(getActivity())) {
			List<PushTag> pushTags = PushTagManager.sharedInstance().getPushTagList();
			int tagsSize = pushTags.size();
			int tagIndex;
			for (tagIndex = 0; tagIndex < tagsSize; tagIndex++) {
				final PushTag pushTag = pushTags.get(tagIndex);
				final PushTagSpinner spinner = (PushTagSpinner) view.findViewById(ResourceUtils.getResourceId(getActivity(),
						"zclicker_spinnerPushTag" + String.valueOf(tagIndex), ResourceType.VIEW));
				if (spinner != null) {
					PushTagOptionArrayAdapter adapter = new PushTagOptionArrayAdapter(getActivity(),
							ResourceUtils.getResourceId(getActivity(), "zclicker_spinner_pushtag", ResourceType.LAYOUT), pushTag.getOptions());
					adapter.init(pushTag.getTitle(), pushTag.isUnset());
					adapter.setDropDownViewResource(android.R.layout.simple_list_item_2);
					spinner.setAdapter(adapter);
					spinner.setPrompt(pushTag.getTitle().getDisplayName());

					// When the stored option id is not among the tag's options, the spinner falls
					// back to the first option.
					int positionIndex = PushTagManager.indexOfOptionId(pushTag.getSelectedOptionId(),
							pushTag.getOptions());

					if (positionIndex == -1) {
						positionIndex = 0;
					}
					final int selectedIndex = positionIndex;

					// The selection is posted so it runs after the spinner is attached.
					// spinnerManualSet marks the resulting onItemSelected as programmatic, so
					// nothing is sent.
					spinner.post(new Runnable() {
						@Override
						public void run() {
							spinnerManualSet = true;
							spinner.setSelection(selectedIndex, false);
						}
					});
					spinner.setSpinnerEventsListener(new PushTagSpinner.OnSpinnerEventsListener() {

						@Override
						public void onSpinnerOpened() {
						}

						@Override
						public void onSpinnerClosed() {
							//Set the spinner as closed
							spinnerDialogHasOpened = true;
							openedSpinnerId = -1;
						}
					});
					final PushTagCallback pushTagCallback = new PushTagCallback();
					pushTagCallbacks.add(pushTagCallback);

					spinner.setTag(tagIndex);

					// Allows only one dropdown at a time. ACTION_DOWN is swallowed while another
					// spinner is open; otherwise this spinner's index is recorded. ACTION_UP is
					// swallowed unless it ends on the same spinner and no dropdown is open.
					spinner.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								if (openedSpinnerId != -1) {
									if (spinnerDialogOpened()) {
										return true;
									}
								}
								openedSpinnerId = (Integer) spinner.getTag();
							} else if (event.getAction() == MotionEvent.ACTION_UP) {
								//Return true (consume event) if another dialog has already opened
								if (openedSpinnerId != (Integer) (spinner.getTag()) ||
										spinnerDialogOpened()) {
									return true;
								}
							}
							return false;
						}
					});

					// A final copy of the loop index, so the listener can report which row a send
					// or failure belongs to.
					final int tagIndex1 = tagIndex;

					spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {

							// Trace of a user pick: the dropdown closes, setting
							// spinnerDialogHasOpened to true while spinnerManualSet is false, so
							// this branch runs. A posted programmatic selection has
							// spinnerManualSet true and takes the else branch. Both flags are
							// reset either way.
							if (spinnerDialogHasOpened && !spinnerManualSet) {
								spinnerManualSet = false;
								spinnerDialogHasOpened = false;

								// The tag is read again from the manager by this spinner's tag
								// index, rather than using the pushTag captured when the row was
								// built.
								PushTag tempTag = PushTagManager.sharedInstance().getPushTagList().
										get((Integer) spinner.getTag());

								String optionId = tempTag.getOptions().get(position).getId();

								boolean sameSelectedOption = tempTag.getSelectedOptionId().equals(optionId);

								if (!sameSelectedOption) {
									//HomeUrl and HowToUrl if needed
									if (LinkUtils.checkProfileTagInUrl(homeUrl, tempTag.getTitle().getId())) {
										WebTabFragment.homeTabReloadPair.setPushTagChanged(true);
									}

									if (LinkUtils.checkProfileTagInUrl(howToUrl, tempTag.getTitle().getId())) {
										WebTabFragment.howToTabReloadPair.setPushTagChanged(true);
									}
								}

								//Push tag is sent if it is not the same selected option or if it is unset and
								//has been reselected
								if (!sameSelectedOption || (sameSelectedOption && tempTag.isUnset())) {
									if (BookmarkClicker.isPushEnabled(getActivity())) {
										pushTagCallback.init(false);

										// Offline, the failed index is stored first, because
										// onErrorSingleTag falls back to it while the callback's
										// own pushTagIndex is still -1.
										if (NetworkUtil.isNetworkAvailable(getActivity())) {
											PushTagManager.sharedInstance().showProgressDialog(getActivity(),
													pushTagCallback, pushTagCallback);
											// The sync flag is cleared so back-press and cancel
											// handlers treat this as a single-tag send.
											PushTagManager.sharedInstance().setIsSyncTags(false);

											PushTagManager.sharedInstance().setPushTag(getActivity(),
													pushTagCallback, tempTag.getTitle().getId(),
													optionId, tagIndex1);
										} else {
											PushTagManager.sharedInstance().setFailedTagIndex(tagIndex1);
											pushTagCallback.onErrorSingleTag(tempTag.getOptions().
													get(position).getId());
										}
									} else {
										// With push disabled, the choice is only stored locally,
										// both in the tag's selected option and in the saved list.
										tempTag.setSelectedOptionId(optionId);
										PushTagManager.updatePushTagSelectedOption(getActivity(), tempTag);
										List<PushTag> newPushTagList = PushTagManager.sharedInstance().getPushTagList();
										PushTagManager.updateSavedPushTagList(getActivity(), newPushTagList, null);
									}
								}
							} else {
								spinnerManualSet = false;
								spinnerDialogHasOpened = false;
							}

						}


						public void onNothingSelected(AdapterView<?> parent) {

						}
					});
					// Inserting at tagIndex keeps each list position equal to its tag index.
					pushTagSpinners.add(tagIndex, spinner);
					pushTagAdapters.add(tagIndex, adapter);
				}
				TableRow tableRow = (TableRow) view.findViewById(ResourceUtils.getResourceId(getActivity(),
						"zclicker_tableRowPushTag" + String.valueOf(tagIndex), ResourceType.VIEW));
				if (tableRow != null) {
					tableRow.setVisibility(View.VISIBLE);
				}
				// A border is shown only between tags, never after the last one. Example: with
				// three tags, borders 0 and 1 become visible.
				if (tagIndex < tagsSize - 1) {
					View borderPushTag = view.findViewById(ResourceUtils.getResourceId(getActivity(),
							"zclicker_borderPushTag" + String.valueOf(tagIndex), ResourceType.VIEW));
					if (borderPushTag != null) {
						borderPushTag.setVisibility(View.VISIBLE);
					}
				}
			}
			// Rows from the first unused index up to PUSH_TAG_MAX_SIZE are hidden, so rows left
			// over from a longer earlier list disappear.
			for (int unusedTagIndex = tagIndex; unusedTagIndex < NotificationsConstants.PUSH_TAG_MAX_SIZE; unusedTagIndex++) {
				TableRow tableRow = (TableRow) view.findViewById(ResourceUtils.getResourceId(getActivity(),
						"zclicker_tableRowPushTag" + String.valueOf(unusedTagIndex), ResourceType.VIEW));
				if (tableRow != null) {
					tableRow.setVisibility(View.GONE);
				}
			}
			// Starts at the last used index, whose border would sit below the final tag, and hides
			// borders through index 3. Example: with two tags, borders 1, 2 and 3 are hidden.
			for (int unusedTagIndex = tagIndex - 1; unusedTagIndex < 4;
				 unusedTagIndex++) {
				View borderPushTag = view.findViewById(ResourceUtils.getResourceId(getActivity(),
						"zclicker_borderPushTag" + String.valueOf(unusedTagIndex), ResourceType.VIEW));
				if (borderPushTag != null) {
					borderPushTag.setVisibility(View.GONE);
				}
			}

			initializePushTagError(view);
		} else {
			// When push-tag settings should not be shown, the whole group is hidden and no
			// spinners or callbacks are created.
			borderLayoutPushTag.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true if any built spinner currently reports an open dropdown.
	 */
	private boolean spinnerDialogOpened() {
		for (PushTagSpinner spinner : pushTagSpinners) {
			if (spinner.isOpened()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Applies the custom font color from preferences to the version label, but only while that
	 * label is visible, and to the three group headers.
	 */
	private void initializeTextFontColor(View view) {
		int customFontColor = SharedPreferencesUtils.getCustomFontColor(parent);
		TextView versionLabel = (TextView) view.findViewById(ResourceUtils.getResourceId(getActivity(),
				"zclicker_versionLabel", ResourceType.VIEW));
		if (versionLabel != null && versionLabel.getVisibility() == View.VISIBLE) {
			versionLabel.setTextColor(customFontColor);
		}
		TextView pushTagHeaderGroupTextView = (TextView) view.findViewById(ResourceUtils.getResourceId(getActivity(),
				"zclicker_textViewPushTagGroup", ResourceType.VIEW));
		pushTagHeaderGroupTextView.setTextColor(customFontColor);
		TextView helpTextView = (TextView) view.findViewById(ResourceUtils.getResourceId(getActivity(),
				"zclicker_textViewHelpGroup", ResourceType.VIEW));
		helpTextView.setTextColor(customFontColor);
		TextView infoTextView = (TextView) view.findViewById(ResourceUtils.getResourceId(getActivity(),
				"zclicker_textViewInfoGroup", ResourceType.VIEW));
		infoTextView.setTextColor(customFontColor);
	}

	@Override
	public final void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Only the flags are saved; the spinners and callbacks are rebuilt in onCreateView.
		savedInstanceState.putBoolean("isCancelledFromBg", isCancelledFromBg);
		savedInstanceState.putBoolean("onBackgroundMode", onBackgroundMode);
		savedInstanceState.putBoolean("spinnerManualSet", spinnerManualSet);
		savedInstanceState.putBoolean("spinnerDialogHasOpened", spinnerDialogHasOpened);

		if (null != BookmarkClicker.getOnLoadUrlListener() && null != loadedUrl) {
			savedInstanceState.putParcelable("loadedUrl", loadedUrl);
			savedInstanceState.putString("settingUrl", settingUrl);
		}
	}

	/**
	 * Maps the changed box to its preference key by resolving each view id by name, and commits
	 * synchronously. The setChecked call after a successful commit repeats the current state, so
	 * it does not fire this listener again.
	 */
	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		//Check which button has changed and perform necessary methods
		if (buttonView instanceof CheckBox && prefMgr != null) {
			int checkBoxId = buttonView.getId();
			SharedPreferences.Editor editor;

			if (checkBoxId == ResourceUtils.getResourceId(getActivity(), "zclicker_checkBoxAutoOpenLinks",
					ResourceType.VIEW)) {
				editor = prefMgr.edit();
				editor.putBoolean("pref_key_item_links", isChecked);
				if (editor.commit()) {
					cbAutoOpenLink.setChecked(isChecked);
				}
			} else if (checkBoxId == ResourceUtils.getResourceId(getActivity(), "zclicker_checkBoxSounds",
					ResourceType.VIEW)) {
				editor = prefMgr.edit();
				editor.putBoolean("pref_key_item_sounds", isChecked);
				if (editor.commit()) {
					cbSounds.setChecked(isChecked);
				}
			} else if (checkBoxId == ResourceUtils.getResourceId(getActivity(), "zclicker_checkBoxGpsSettings",
					ResourceType.VIEW)) {
				editor = prefMgr.edit();
				editor.putBoolean("pref_key_gps", isChecked);
				if (editor.commit()) {
					cbGps.setChecked(isChecked);
				}
			} else if (checkBoxId == ResourceUtils.getResourceId(getActivity(), "zclicker_checkBoxWebCookie",
					ResourceType.VIEW)) {
				editor = prefMgr.edit();
				editor.putBoolean("pref_key_web_cookie_enabled", isChecked);
				if (editor.commit()) {
					cbWebCookieEnabled.setChecked(isChecked);
				}
			} else if (checkBoxId == ResourceUtils.getResourceId(getActivity(), "zclicker_checkBoxQRDetection",
					ResourceType.VIEW)) {
				editor = prefMgr.edit();
				editor.putBoolean("pref_key_qr_detection_enabled", isChecked);
				if (editor.commit()) {
					cbQrDetection.setChecked(isChecked);
				}
			}
		}
	}

	@Override
	public final void onClick(View view) {
		//Check which row has been clicked and perform the necessary actions
		if (view instanceof TableRow) {
			// Any pending external load is cancelled before a new row action starts.
			BookmarkClicker.onLoadUrlCancelled();

			int rowId = view.getId();
			Intent intent = null;

			// Help and info pages have push-tag placeholders replaced first. With an external load
			// listener the page goes to onLoadUrl; otherwise it opens in WebDisplayActivity with
			// its own title.
			if (rowId == ResourceUtils.getResourceId(getActivity(), "zclicker_tableRowFaq", ResourceType.VIEW)) {
				String url = LinkUtils.replacePushTagValueInUrl(getActivity(), faqUrl);
				if (BookmarkClicker.getOnLoadUrlListener() != null) {
					onLoadUrl(url);
				} else {
					intent = new Intent(parent, WebDisplayActivity.class);
					intent.setData(Uri.parse(url));
					intent.putExtra("KEY_CUSTOM_TITLE",
							getString(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_faq",
									ResourceType.STRING)));
					intent.putExtra("KEY_ENABLE_WEBVIEW_FULLSCREEN", false);

					startActivityForResult(intent, 1);
				}
			} else if (rowId == ResourceUtils.getResourceId(getActivity(), "zclicker_tableRowManual", ResourceType.VIEW)) {
				String url = LinkUtils.replacePushTagValueInUrl(getActivity(), manualUrl);
				if (BookmarkClicker.getOnLoadUrlListener() != null) {
					onLoadUrl(url);
				} else {
					intent = new Intent(parent, WebDisplayActivity.class);
					intent.setData(Uri.parse(url));
					intent.putExtra("KEY_CUSTOM_TITLE",
							getString(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_manual",
									ResourceType.STRING)));
					intent.putExtra("KEY_ENABLE_WEBVIEW_FULLSCREEN", false);

					startActivityForResult(intent, 1);
				}
			} else if (rowId == ResourceUtils.getResourceId(getActivity(), "zclicker_tableRowAppSettings",
					ResourceType.VIEW)) {
				// Opens the system app-details screen for this package. This row never goes
				// through the load listener.
				intent = new Intent();
				intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
				intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
				startActivity(intent);
			} else if (rowId == ResourceUtils.getResourceId(getActivity(), "zclicker_tableRowContactSupport",
					ResourceType.VIEW)) {

				// A value that is not a valid URL, not "about:blank" and not a scan-tab URL is
				// treated as an email address and opens a mail intent. Every other value,
				// including "about:blank", opens as a web page.
				if (!URLUtils.isValidUrl(contactSupportUrl) && !contactSupportUrl.equals("about:blank")
						&& !URLUtils.isURLForTransitionToScanTab(contactSupportUrl)) {
					intent = new LinkIntentFactory(parent).createEmailIntent(new String[]{contactSupportUrl},
							"", "");
				} else {
					String url = LinkUtils.replacePushTagValueInUrl(getActivity(), contactSupportUrl);
					intent = new Intent(parent,WebDisplayActivity.class);
					intent.setData(Uri.parse(url));
					intent.putExtra("KEY_ENABLE_WEBVIEW_FULLSCREEN", false);
				}

				intent.putExtra("KEY_CUSTOM_TITLE",
						getString(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_contact_support",
								ResourceType.STRING)));
				// Contact support always starts an activity, even when a load listener exists. A
				// missing handler, such as no mail app, shows a toast instead of crashing.
				try {
					startActivityForResult(intent, 1);
				} catch (ActivityNotFoundException e) {
					String errorMessage = getString(ResourceUtils.getResourceId(getActivity(),
							"zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING));
					AlertUtils.displayToast(parent, errorMessage);
				}
			} else if (rowId == ResourceUtils.getResourceId(getActivity(), "zclicker_tableRowAbout",
					ResourceType.VIEW)) {
				String url = LinkUtils.replacePushTagValueInUrl(getActivity(), aboutUrl);
				if (BookmarkClicker.getOnLoadUrlListener() != null) {
					onLoadUrl(url);
				} else {
					intent = new Intent(parent, WebDisplayActivity.class);
					intent.setData(Uri.parse(url));
					intent.putExtra("KEY_CUSTOM_TITLE",
							getString(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_about_clicker",
									ResourceType.STRING)));
					intent.putExtra("KEY_ENABLE_WEBVIEW_FULLSCREEN", false);
					startActivityForResult(intent, 1);
				}
			} else if (rowId == ResourceUtils.getResourceId(getActivity(), "zclicker_tableRowLegal", ResourceType.VIEW)) {
				String url = LinkUtils.replacePushTagValueInUrl(getActivity(), legalUrl);
				if (BookmarkClicker.getOnLoadUrlListener() != null) {
					onLoadUrl(url);
				} else {
					intent = new Intent(parent, WebDisplayActivity.class);
					intent.setData(Uri.parse(url));
					intent.putExtra("KEY_CUSTOM_TITLE",
							getString(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_legal_title",
									ResourceType.STRING)));
					intent.putExtra("KEY_ENABLE_WEBVIEW_FULLSCREEN", false);
					startActivityForResult(intent, 1);
				}
			} else if (rowId == ResourceUtils.getResourceId(getActivity(), "zclicker_tableRowVersionInfo",
					ResourceType.VIEW)) {
				// Version info loads a bundled raw HTML page, with a header naming the SDK class
				// and with zoom turned off.
				intent = new Intent(parent, WebDisplayActivity.class);
				intent.setData(Uri.parse(ResourceUtils.getRawHtmlUriString(getActivity(), "zclicker_versioninfo")));
				intent.putExtra("KEY_CUSTOM_TITLE",
						getString(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_version_info",
								ResourceType.STRING))); //version info as title
				intent.putExtra("KEY_ENABLE_WEBDISPLAY_HEADER", true); //enable header
				intent.putExtra("KEY_WEBDISPLAY_HEADER_TITLE", ClickerSDK.class.getSimpleName()); //SDK name
				intent.putExtra("KEY_WEBDISPLAY_HEADER_SUBTITLE", AppUtils.getVersionPrefix(parent)
						.concat("3.7.0")); //version
				intent.putExtra("KEY_ENABLE_WEBDISPLAY_ZOOM", false); //disable zoom options
				intent.putExtra("KEY_ENABLE_WEBDISPLAY_SCALED_FONTS", true); //enable scaled fonts
				intent.putExtra("KEY_ENABLE_WEBDISPLAY_FOOTER", true); //enable footer
				intent.putExtra("KEY_ENABLE_WEBVIEW_FULLSCREEN", false);
				startActivityForResult(intent, 1);
			}
		}
	}

	//Cancel ongoing push tag update before popping out of Settings screen due to device back button
	@Override
	public final void onBackPressed() {
		// Only a bulk sync is rolled back here. A single-tag task just loses its progress dialog.
		if (PushTagManager.sharedInstance().isThereOngoingPushTagTasks()) {
			PushTagManager.sharedInstance().hideProgressDialog();
			if (PushTagManager.sharedInstance().isSyncTags()) {
				cancelPushTagTasks();
			}
		}
	}

	/**
	 * Restores the list and unsent map captured in syncPushTagCallback.init, then cancels the
	 * tasks. The cancelled tags come back in newUnsentPushTagList, are merged into the unsent
	 * list, and the tag list is saved again.
	 */
	private void cancelPushTagTasks() {
		PushTagManager.updateSavedPushTagList(getActivity(), syncPushTagCallback.currentPushTagList, null);
		PushTagManager.setUnsentList(getActivity(), syncPushTagCallback.unsentList);
		HashMap<String, String> newUnsentPushTagList = new HashMap<>();
		List<PushTag> newPushTagList = PushTagManager.sharedInstance().getPushTagList();
		PushTagManager.sharedInstance().cancelOngoingPushTagTasks(newUnsentPushTagList);
		PushTagManager.addCancelledPushTagsToUnsentList(getActivity(), newPushTagList, newUnsentPushTagList, false);
		PushTagManager.updateSavedPushTagList(getActivity(), newPushTagList, null);
		// When the cancel came from onPause, the view is left alone; onResume rebuilds it once the
		// screen returns.
		if (!isCancelledFromBg) {
			//Refresh the push tag interface unless the tasks were cancelled while in background
			if (settingsFragment != null) {
				initializePushTagsUI(settingsFragment);
			}
		}
	}

	@Override
	public final void onDestroy() {
		// Pairs with the registration in onCreate. Without it, the receiver and this fragment
		// would stay referenced after destruction.
		super.onDestroy();
		//Unregister broadcast receiver
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(settingsBroadcastReceiver);
	}

	//Push tag sync cancelled if on background mode
	@Override
	public final void onPause() {
		super.onPause();
		//Push tag sync cancelled if on background mode
		if (PushTagManager.sharedInstance().isThereOngoingPushTagTasks()) {
			// Recorded before cancelling, so cancelPushTagTasks skips the UI rebuild and onResume
			// knows to reconcile.
			isCancelledFromBg = true;
			PushTagManager.sharedInstance().hideProgressDialog();
			if (PushTagManager.sharedInstance().isSyncTags()) {
				cancelPushTagTasks();
			} else {
				// A single-tag task is cancelled and its index stored as failed, so a later
				// onErrorSingleTag can locate the tag.
				int cancelledIndex = PushTagManager.sharedInstance().cancelPushTagTask();
				PushTagManager.sharedInstance().setFailedTagIndex(cancelledIndex);
			}
		}
		// Set in every case, so locale broadcasts are ignored until onResume.
		onBackgroundMode = true;
	}

	//When locale change is detected while loading of push tag update or upon relaunching
	//(send unsent push tags feature)
	public class SettingsBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context contxt, Intent intent) {
			// Only locale changes are handled, and only while the screen is in the foreground;
			// otherwise onResume picks up the change through LocalizationUtils.
			if (intent.getAction().compareTo(Intent.ACTION_LOCALE_CHANGED) == 0) {
				if (!onBackgroundMode) {
					// The flag is cleared here so onResume does not reload the URLs a second time.
					LocalizationUtils.sharedInstance().setLocaleChanged(false);
					getLocalizedSettings();
					if (BookmarkClicker.isPushEnabled(getActivity())) {
						if (PushTagManager.sharedInstance().isThereOngoingPushTagTasks()) {
							if (PushTagManager.sharedInstance().isSyncTags()) {
								cancelPushTagTasks();
							} else {
								int cancelledIndex = PushTagManager.sharedInstance().cancelPushTagTask();
								// The cancelled index is checked against the list size before the
								// tag is queued as unsent. -1 means no task was cancelled.
								if (cancelledIndex != -1 && cancelledIndex < PushTagManager.sharedInstance()
										.getPushTagList().size()) {
									PushTagManager.addToUnsentList(getActivity(), PushTagManager.sharedInstance()
											.getPushTagList().get(cancelledIndex));
								}
							}
						} else if (PushTagManager.sharedInstance()
								.isUnsentPushTagsSynced()) {
							// With nothing running and the unsent tags already synced, the rows
							// are only reloaded and refreshed; nothing is resent.
							initializePushTags();
							if (settingsFragment != null) {
								initializePushTagsUI(settingsFragment);
							}
							return;
						}
						// Reached after cancelling running work, or when unsent tags remain, so
						// the queued tags are sent again.
						sendUnsentPushTags();
					}
				}
			}
		}
	}

	public final void sendUnsentPushTags() {
		//Send unsent push tags to the server when the device executes this application and one or more
		//push tag failed
		initializePushTags();
		// Returns early when nothing is unsent or the view has not been created yet, so no dialog
		// or sync starts without a screen to update.
		if (!PushTagManager.unsentPushTagsExists(getActivity(), false) || settingsFragment == null) {
			return;
		}
		if (NetworkUtil.isNetworkAvailable(getActivity())) {

			// A fresh callback snapshots the current unsent map. Its size is the count that
			// onTaskCompleted and onTaskError must reach before the batch is saved.
			syncPushTagCallback = new PushTagCallback();

			syncPushTagCallback.init(true);
			if (!PushTagManager.sharedInstance().isProgressDialogShowing()) {
				PushTagManager.sharedInstance().showProgressDialog(getActivity(), syncPushTagCallback,
						syncPushTagCallback);
			}
			// The sync flag is set before sending, so cancel paths elsewhere call
			// cancelPushTagTasks.
			PushTagManager.sharedInstance().setIsSyncTags(true);
			PushTagManager.sharedInstance().sendUnsentPushTags(getActivity(), syncPushTagCallback);
		} else {
			// Offline, the rows are rebuilt from stored data and any progress dialog is dismissed.
			if (settingsFragment != null) {
				initializePushTagsUI(settingsFragment);
			}
			PushTagManager.sharedInstance().hideProgressDialog();
		}
	}

	private void askLogCaptureStoragePermission() {
		// The local variable shadows the parent field. Nothing happens when the host activity has
		// no parent.
		Activity parent = getActivity().getParent();
		if (parent != null) {
			SharedPreferences sharedPref = SharedPreferencesUtils.getSharedPref(parent);
			String appName = ResourceUtils.getShortAppName(parent);
			String infoMsg = null;
			// The rationale text is built only when the preference exists and is true; otherwise
			// infoMsg stays null.
			boolean shouldShow = sharedPref.contains("pref_should_show_storage_rationale")
					&& sharedPref.getBoolean("pref_should_show_storage_rationale", true);
			if (shouldShow) {
				infoMsg = String.format(getString(ResourceUtils.getResourceId(parent,
						"zclicker_ids_err_msg_write_external_storage_permission_not_granted_log_capture",
						ResourceType.STRING), appName));
			}
			AlertUtils.askPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, AppConstants.WRITE_EXTERNAL_STORAGE_PERMISSION_LOG_CAPTURE_REQUEST_CODE, infoMsg, parent);
		}
	}

	@Override
	public final void onSubmitPasscode(String passcode) {
		// Any input that is not an integer is swapped for INVALID_PASSCODE before the comparisons.
		// Example: "12a" fails parsing, while "0042" parses and is compared as the original text.
		final Context context = getActivity();

		// Treat any passcode that is not a number as invalid
		try {
			@SuppressWarnings("unused")
			int sampleNumber = Integer.valueOf(passcode);
		} catch (NumberFormatException nfe) {
			passcode = INVALID_PASSCODE;
		}

		// The mode passcode toggles capture. Disabling also deletes all log files. Enabling on
		// Marshmallow or later without the storage permission only requests the permission and
		// leaves the mode off.
		if (logCaptureModePasscode.equals(passcode)) {
			// Perform the actions associated when
			// enabling/disabling the RVS Log Capture Mode
			if (RVSLogCaptureManager.sharedInstance().isLogCaptureModeEnabled()) {
				// Disable the RVS Log Capture Mode
				RVSLogCaptureManager.sharedInstance().setLogCapturemode(false);

				// Flush and delete all logs, when log capture mode is disabled
				AppLog.clearLogFiles(context);

				// Show log capture disabled message
				AlertUtils.
					showErrorDialog(context,
									null,
									null,
									context.getString(ResourceUtils.
										getResourceId(context,
														"zclicker_ids_msg_log_capture_disabled",
														ResourceType.STRING)));
			} else {
				// Check for Marshmallow and above runtime permissions
				if (AppUtils.isDeviceRunningMarshmallowAndAbove() && !PermissionUtils.isMarshmallowPermissionGranted(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					// Request for WRITE_EXTERNAL_STORAGE permission
					askLogCaptureStoragePermission();
				} else {
					// Enable the RVS Log Capture Mode
					RVSLogCaptureManager.sharedInstance().setLogCapturemode(true);

					// Show log capture enabled message
					AlertUtils.
						showErrorDialog(context,
										null,
										null,
										context.getString(ResourceUtils.
											getResourceId(context,
															"zclicker_ids_msg_log_capture_enabled",
															ResourceType.STRING)));
				}
			}
		} else if (logSendPasscode.equals(passcode)) {
			// Perform the actions associated with sending of the RVS Log Capture files
			RVSLogCaptureZipStatus logCaptureZipStatus = RVSLogCaptureManager.sharedInstance().zipLogFiles(context);

			// The log mail intent is shown through a chooser. The null check guards the failure
			// message path.
			if (logCaptureZipStatus == RVSLogCaptureZipStatus.SUCCESS) {
				// If zipping of log files succeeds, create and launch the mail intent for
				// sending the logs

				// Create mail intent for sending the logs
				Intent sendIntent =
					Intent.
						createChooser(RVSLogCaptureManager.sharedInstance().createMailIntentForLogs(context),
										null);

				if (sendIntent != null) {
					// Start activity with the mail intent
					getActivity().startActivity(sendIntent);
				} else {
					// Show send RVS Log Capture failed message
					AlertUtils.
						showErrorDialog(context,
										null,
										null,
										context.getString(ResourceUtils.
											getResourceId(context,
															"zclicker_ids_msg_log_capture_sending_failed_android",
															ResourceType.STRING)));
				}
			} else {
				// If zipping of log files fails, check for the return code received
				String sendLogFailedMessageName = "zclicker_ids_msg_log_capture_sending_failed_no_logs";

				// A general failure shows the generic message, any other status the no logs message
				if (logCaptureZipStatus == RVSLogCaptureZipStatus.FAIL) {
					// A FAIL status shows the generic sending-failed message; any other
					// non-success status keeps the no-logs message.
					sendLogFailedMessageName = "zclicker_ids_msg_log_capture_sending_failed_android";
				}

				// Show send RVS Log Capture failed message
				AlertUtils.
						showErrorDialog(context,
							null,
							null,
							context.getString(ResourceUtils.
								getResourceId(context,
										sendLogFailedMessageName,
										ResourceType.STRING)));
			}
		} else {
			// Display error message for invalid passcode string
			AlertUtils.
					showErrorDialog(context,
						null,
						null,
						context.getString(ResourceUtils.
							getResourceId(context,
									"zclicker_ids_msg_log_capture_passcode_invalid",
									ResourceType.STRING)));
		}

	}

	/**
	 * Dismissing the passcode dialog has no side effect here.
	 */
	@Override
	public final void onCancel() {
		// Perform nothing when dialog cancels
	}

	/**
	 * Posts the load after AppConstants.ON_LOAD_URL_DELAY on the current thread's looper. The
	 * listener is read when the runnable runs, and loadedUrl and settingUrl record what was handed
	 * over, so state saving and setUrl can use them.
	 */
	private void onLoadUrl(final String url) {
		Handler handler = new Handler();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				BookmarkClicker.getOnLoadUrlListener().onLoadUrl(UrlType.SETTINGS_URL, url);
				loadedUrl = new Url(url, UrlType.SETTINGS_URL);
				settingUrl = url;
			}
		};
		handler.postDelayed(runnable, AppConstants.ON_LOAD_URL_DELAY);
	}

	/**
	 * Serves as the progress dialog's cancel and button listener and as the push-tag task
	 * listener. In sync mode it counts results against the unsent-list size captured in init; in
	 * single mode it updates one tag and its adapter.
	 */
	public class PushTagCallback implements DialogInterface.OnCancelListener,
			DialogInterface.OnClickListener, PushTagTask.PushTagTaskCompletedListener {

		/**
		 * Picks between the bulk-sync and single-tag branches in every handler.
		 */
		public boolean isSyncPushTagList;
		/**
		 * Number of sync results received so far, whether successes or errors.
		 */
		private int pushTagsSent = 0;
		/**
		 * Unsent tag ids mapped to option ids, loaded in init. Successes remove entries and errors
		 * put them back, and the map is persisted when the batch finishes.
		 */
		private Map<String, String> unsentList = new HashMap<String, String>();
		private List<PushTag> currentPushTagList = null;
		/**
		 * Target count for pushTagsSent. Example: three unsent tags finish after three results, in
		 * any mix of successes and errors.
		 */
		private int unsentListSize = 0;
		/**
		 * Index of the tag from the last single-tag result, or -1 before any result arrives.
		 */
		int pushTagIndex = -1;

		/**
		 * Must run before the callback is handed to PushTagManager. It loads the saved unsent map
		 * from "pref_pushtag_unsent_list" and takes the manager's current tag list.
		 */
		public void init(boolean isSyncPushTagList) {
			this.isSyncPushTagList = isSyncPushTagList;
			PushTagManager.getList(getActivity(), unsentList, "pref_pushtag_unsent_list");
			unsentListSize = unsentList.size();
			currentPushTagList = PushTagManager.sharedInstance().getPushTagList();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			PushTagManager.sharedInstance().hideProgressDialog();
			if (isSyncPushTagList) {
				cancelPushTagTasks();
			} else {
				int cancelledIndex = PushTagManager.sharedInstance().cancelPushTagTask();
				PushTagManager.sharedInstance().setFailedTagIndex(cancelledIndex);
			}
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			PushTagManager.sharedInstance().hideProgressDialog();
			if (isSyncPushTagList) {
				cancelPushTagTasks();
			} else {
				int cancelledIndex = PushTagManager.sharedInstance().cancelPushTagTask();
				PushTagManager.sharedInstance().setFailedTagIndex(cancelledIndex);
			}
		}

		/**
		 * Uses the index from the last result, or the manager's failed index if there was none.
		 * The tag is marked unset with the given option id and queued as unsent. Its adapter is
		 * refreshed only if that index exists, and the error row is then shown.
		 */
		public void onErrorSingleTag(String errorResponse) {
			int tagIndex = pushTagIndex;
			if (pushTagIndex == -1) {
				tagIndex = PushTagManager.sharedInstance().getFailedTagIndex();
			}
			if (tagIndex != -1) {
				PushTag pushTag = currentPushTagList.get(tagIndex);
				pushTag.setSelectedOptionId(errorResponse);
				pushTag.setIsUnset(true);

				PushTagManager.updatePushTagSelectedOption(getActivity(), pushTag);
				PushTagManager.sharedInstance().addToUnsentList(getActivity(), pushTag);

				if (tagIndex < pushTagAdapters.size()) {
					PushTagOptionArrayAdapter adapter = pushTagAdapters.get(tagIndex);
					adapter.init(pushTag.getTitle(), pushTag.isUnset());
					adapter.notifyDataSetChanged();
				}

				if (settingsFragment != null) {
					//Display push tag error
					initializePushTagError(settingsFragment);
				}
			}
		}

		@Override
		public void onTaskCompleted(String tagId, String selectedOptionId, int pushTagIndex) {
			// The tag is removed from the unsent map whether the result is part of a sync or a
			// single send.
			unsentList.remove(tagId);
			if (isSyncPushTagList) {
				// set as no error
				pushTagsSent += 1;
				PushTag pushTag = PushTagManager.getPushTag(tagId, currentPushTagList);
				if (pushTag != null) {
					pushTag.setIsUnset(false);
				}

				// Once every snapshot entry has reported, the list and the remaining unsent map
				// are saved, the dialog is hidden and the rows are rebuilt.
				if (pushTagsSent == unsentListSize) {
					PushTagManager.updateSavedPushTagList(getActivity(), currentPushTagList, null);
					PushTagManager.setUnsentList(getActivity(), unsentList);
					PushTagManager.sharedInstance().hideProgressDialog();
					if (settingsFragment != null) {
						initializePushTagsUI(settingsFragment);
					}
				}
			} else {
				// Stored so that a later onErrorSingleTag on this callback targets the same tag.
				this.pushTagIndex = pushTagIndex;
				PushTagManager.sharedInstance().hideProgressDialog();
				PushTag pushTag = PushTagManager.getPushTag(tagId, currentPushTagList);
				if (pushTag != null) {
					pushTag.setSelectedOptionId(selectedOptionId);
					pushTag.setIsUnset(false);

					PushTagManager.updatePushTagSelectedOption(getActivity(), pushTag);

					// Saves the snapshot map minus this tag, so the success clears its unsent
					// entry.
					PushTagManager.setUnsentList(getActivity(), unsentList);

					if (pushTagIndex < pushTagAdapters.size()) {
						PushTagOptionArrayAdapter adapter = pushTagAdapters.get(pushTagIndex);
						adapter.init(pushTag.getTitle(), pushTag.isUnset());
						adapter.notifyDataSetChanged();
					}

					if (settingsFragment != null) {
						//Hide push tag error
						initializePushTagError(settingsFragment);
					}
				}
			}
		}

		@Override
		public void onTaskError(String tagId, String selectedOptionId, int pushTagIndex) {
			if (isSyncPushTagList) {
				//set as has error
				pushTagsSent += 1;
				// A failed tag goes back into the map, so the saved unsent list keeps it for the
				// next send.
				unsentList.put(tagId, selectedOptionId);
				PushTag pushTag = PushTagManager.getPushTag(tagId, currentPushTagList);
				if (pushTag != null) {
					pushTag.setIsUnset(true);
				}

				if (pushTagsSent == unsentListSize) {
					PushTagManager.updateSavedPushTagList(getActivity(), currentPushTagList, null);
					PushTagManager.setUnsentList(getActivity(), unsentList);
					PushTagManager.sharedInstance().hideProgressDialog();
					if (settingsFragment != null) {
						initializePushTagsUI(settingsFragment);
					}
				}
			} else {
				this.pushTagIndex = pushTagIndex;
				PushTagManager.sharedInstance().hideProgressDialog();
				// Single-tag errors take the same path as offline failures, using the option id
				// from the task.
				onErrorSingleTag(selectedOptionId);
			}
		}
	}

	public final Url getLoadedUrl() {
		return loadedUrl;
	}

	public final void setLoadedUrl(Url loadedUrl) {
		this.loadedUrl = loadedUrl;
	}

	/**
	 * Opens urlStr under the title of whichever page settingUrl matches; with no match or a null
	 * settingUrl, nothing opens. settingUrl holds the text after placeholder replacement, so it
	 * matches only when that text equals the stored page URL.
	 */
	public final void setUrl(String urlStr) {
		if (null != settingUrl) {
			Intent intent = null;
			if (settingUrl.equals(faqUrl)) {
				//Display FAQ
				intent = new Intent(parent, WebDisplayActivity.class);
				intent.setData(Uri.parse(urlStr));
				intent.putExtra("KEY_CUSTOM_TITLE",
						getString(
								ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_faq", ResourceType.STRING)));
				intent.putExtra("KEY_ENABLE_WEBVIEW_FULLSCREEN", false);
				startActivityForResult(intent, 1);
			} else if (settingUrl.equals(manualUrl)) {
				//Display Manual
				intent = new Intent(parent, WebDisplayActivity.class);
				intent.setData(Uri.parse(urlStr));
				intent.putExtra("KEY_CUSTOM_TITLE",
						getString(
								ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_manual", ResourceType.STRING)));
				intent.putExtra("KEY_ENABLE_WEBVIEW_FULLSCREEN", false);

				startActivityForResult(intent, 1);
			} else if (settingUrl.equals(aboutUrl)) {
				//Display About
				intent = new Intent(parent, WebDisplayActivity.class);
				intent.setData(Uri.parse(urlStr));

				// Pass title to display
				intent.putExtra("KEY_CUSTOM_TITLE",
						getString(
								ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_about_clicker", ResourceType.STRING)));
				intent.putExtra("KEY_ENABLE_WEBVIEW_FULLSCREEN", false);
				startActivityForResult(intent, 1);
			} else if (settingUrl.equals(legalUrl)) {
				//Display Legal
				intent = new Intent(parent, WebDisplayActivity.class);
				intent.setData(Uri.parse(urlStr));

				intent.putExtra("KEY_CUSTOM_TITLE",
						getString(
								ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_legal_title", ResourceType.STRING)));
				intent.putExtra("KEY_ENABLE_WEBVIEW_FULLSCREEN", false);
				startActivityForResult(intent, 1);
			}
		}
	}

	/**
	 * Custom settings buttons helper methods here.
	 */
	private void initializeCustomSettingsButtons(View settingsFragment, Context context) {
		// get custom settings button list.
		Map<Integer, LinkedHashMap<String, View.OnClickListener>> customButtonList =
			CustomSettingsButtonsManager.getCustomSettingsButtons();

		if (null != context && null != customButtonList && !customButtonList.isEmpty()) {
			// retrieve all table layouts referenced from the customSettingsButtonList
			// and initialize all buttons for each table layout
			for (Iterator<Integer> iter = customButtonList.keySet().iterator(); iter.hasNext();) {
				int tableLayoutId = iter.next();
				Map<String, View.OnClickListener> customSettingsButtons = customButtonList.get(tableLayoutId);

				// Tables with a null or empty button map are skipped.
				if (null != customSettingsButtons && !customSettingsButtons.isEmpty()) {
					// add the custom settings buttons
					for (Iterator<String> iter2 = customSettingsButtons.keySet().iterator(); iter2.hasNext();) {
						// retrieve label and click listener
						String label = iter2.next();
						View.OnClickListener clickListener = customSettingsButtons.get(label);

						// add custom settings button
						addCustomButton(settingsFragment, context, tableLayoutId, label, clickListener);
					}
				}
			}
		}
	}

	/**
	 * <p>
	 * Method that adds a custom button to custom settings table layout
	 *
	 * @param outerView      - the fragment view to be changed
	 * @param context        - application context
	 * @param tableLayoutId  - the table layout id to which button will be added
	 * @param label          - the label for the button to be added
	 * @param clickListener  - the click listener for the newly created button
	 */
	private void addCustomButton(View outerView, Context context, int tableLayoutId,
	                             String label, View.OnClickListener clickListener) {
		// do nothing if the label or the table layoutId is not specified
		if (tableLayoutId != -1 && StringUtils.isValidString(label)) {
			TableLayout tableLayout;
			try {
				// cannot add a button to nonexistent table layout
				tableLayout  = (TableLayout) outerView.findViewById(tableLayoutId);
				if (null == tableLayout) {
					return;
				}
			} catch (ClassCastException e) {
				// invalid custom settings button table layout identifier
				String errorMessage = "[ClickerSDK->addButtonToSettingsScreen] Cannot add button \"%s\", table layout cannot be cast. Please make sure that the fragment resource is updated correctly.";

				//noinspection UnusedAssignment
				errorMessage = String.format(errorMessage, label);
				return;
			}

			// A divider is added only when the table already has children, so the first button has
			// none above it.
			if (tableLayout.getChildCount() > 0) {
				// we need to add a divider because this table layout has
				// other buttons on it
				addDivider(context, tableLayout);
			}

			// added controls follows default settings format so we need to mimic the default
			// weight factor for the text view and checkbox holder
			TypedValue outValue = new TypedValue();

			// The weights come from dimension resources as floats, resolving references, so these
			// rows match the layout's own rows. outValue is reused for both reads.
			getResources()
				.getValue(ResourceUtils.getResourceId(context,
									"zclicker_row_textview_weight",
									ResourceType.DIMENSION),
										outValue,
		                            	true);

			float textViewWeight = outValue.getFloat();

			getResources()
				.getValue(ResourceUtils.getResourceId(context, "zclicker_row_checkbox_weight", ResourceType.DIMENSION),
		                         		  outValue,
		                           		  true);

			float checkboxWeight = outValue.getFloat();

			// prepare new settings table row
			TableRow newRow = new TableRow(context);

			// create new button that represents the row
			newRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
			                                    				TableLayout.LayoutParams.WRAP_CONTENT));
			newRow.setGravity(Gravity.CENTER_VERTICAL);

			// create text view for the settings table row
			TextView textView = new TextView(context);
			// The label fills the row's height and takes the text weight, with a start margin
			// equal to the standard row margin.
			TableRow.LayoutParams textViewParams = new TableRow.LayoutParams(
			                                            TableRow.LayoutParams.MATCH_PARENT,
			                             				TableRow.LayoutParams.MATCH_PARENT,
			                             				textViewWeight);

			// default margins is ok for the form layout
			textViewParams.setMargins(context.getResources()
			                            		.getDimensionPixelSize(ResourceUtils.getResourceId(context,
			                                    									 "zclicker_settings_table_row_margin",
			                                                                         ResourceType.DIMENSION)),
			                                                                   0, 0, 0);

			// assign params and settings for the settings table row text view
			textView.setLayoutParams(textViewParams);
			textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			textView.setTextColor(context.getResources()
			                         		 .getColor(ResourceUtils.getResourceId(context,
			                         		                         "zclicker_adaptive_foreground",
			                                                         ResourceType.COLOR)));
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							context.getResources()
			                		.getDimensionPixelSize(ResourceUtils.getResourceId(context,
			                		                             		 "zclicker_default_font_size",
			                                                             ResourceType.DIMENSION)));
			textView.setText(label);

			// add label to the table row
			newRow.addView(textView);

			// assign click listener to the settings table row
			if (null == clickListener) {
				// disable the settings table row
				newRow.setEnabled(false);
			} else {
				// assign the specified click listener to the row
				newRow.setOnClickListener(clickListener);
			}

			// prepare the container layout for the settings row checkbox
			LinearLayout vwCheckBoxContainer = new LinearLayout(context);

			// The checkbox column gets the empty-container width and checkbox weight, with the
			// standard margin at its end.
			TableRow.LayoutParams containerParams =
			    new TableRow.LayoutParams(context.getResources()
		                                     .getDimensionPixelSize(
		                                     ResourceUtils.getResourceId(context,
		                                                   "zclicker_settings_empty_container_size",
		                                                   ResourceType.DIMENSION)),
		                                                          ViewGroup.LayoutParams.WRAP_CONTENT,
		                                                          checkboxWeight);

			containerParams.setMargins(0,
								0,
								context.getResources()
								       .getDimensionPixelSize(ResourceUtils.getResourceId(context,
							                                                "zclicker_settings_table_row_margin",
							                                                ResourceType.DIMENSION)),
							                                                      0);

			vwCheckBoxContainer.setLayoutParams(containerParams);
			vwCheckBoxContainer.setGravity(Gravity.RIGHT);

			// add dummy check box
			CheckBox dummyCheckbox = new CheckBox(context);
			dummyCheckbox.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
			                                                LinearLayout.LayoutParams.WRAP_CONTENT));
			dummyCheckbox.setVisibility(View.INVISIBLE);
			dummyCheckbox.setEnabled(false);

			vwCheckBoxContainer.addView(dummyCheckbox);

			// add checkbox to the settings row
			newRow.addView(vwCheckBoxContainer);

			// the new row must be added to the settings table
			tableLayout.addView(newRow);
			tableLayout.requestLayout(); //this is to force refresh otherwise, new
			// control will not be redrawn
		}
	}

	/**
	 * Method that adds a divider to settings table layout.
	 *
	 * @param tableLayout - the table layout to which divider will be added
	 */
	private void addDivider(Context context, TableLayout tableLayout) {
		View view = new View(context);

		view.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
				context.getResources()
						.getDimensionPixelSize(ResourceUtils.getResourceId(context, "zclicker_settings_table_border_size", ResourceType.DIMENSION))));
		view.setBackgroundColor(context.getResources()
				.getColor(ResourceUtils.getResourceId(context, "zclicker_table_border", ResourceType.COLOR)));

		tableLayout.addView(view);
	}
}
