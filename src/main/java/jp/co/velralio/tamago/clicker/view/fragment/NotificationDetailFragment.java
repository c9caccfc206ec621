/*
 * Shows one notification's detail screen: a collapsible title above a web view that loads the
 * notification's URL after placeholder and push-tag substitution. The web view clients route links
 * by kind. AR-viewer links are downloaded as images, calendar and contact links are saved to
 * storage after a permission check, and PDF, externally tagged or scheme links are handed to other
 * apps. Page file pickers open a chooser whose result returns through onActivityResult. Finished
 * downloads are posted to a pausable handler so processMessage opens the follow-up activity, while
 * download errors are shown at once or held until onResume. onCreate must run before onCreateView,
 * because the view code reads the URL, title and full-screen flag that onCreate sets.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.controller.download.DownloadARImage;
import jp.co.velralio.tamago.clicker.controller.download.DownloadCalendarTask;
import jp.co.velralio.tamago.clicker.controller.download.DownloadContactTask;
import jp.co.velralio.tamago.clicker.controller.push.PushTagManager;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.file.FileUploadUtils;
import jp.co.velralio.tamago.clicker.controller.util.link.LinkIntentFactory;
import jp.co.velralio.tamago.clicker.controller.util.link.LinkUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ExternalDataUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.InternalDataUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.CustomizableSettingsUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.SharedPreferencesUtils;
import jp.co.velralio.tamago.clicker.controller.util.ui.AlertUtils;
import jp.co.velralio.tamago.clicker.controller.util.url.URLUtils;
import jp.co.velralio.tamago.clicker.view.ARViewerActivity;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.NotificationListActivity;
import jp.co.velralio.tamago.clicker.view.base.BaseTabActivity;
import jp.co.velralio.tamago.clicker.view.custom.CustomWebView;
import jp.co.velralio.tamago.clicker.view.custom.PauseableHandler;
import jp.co.velralio.tamago.clicker.view.custom.PauseableHandlerCallback;

public class NotificationDetailFragment extends Fragment implements View.OnClickListener, DownloadARImage.DownloadARImageListener,
        DownloadCalendarTask.DownloadCalendarTaskCompletedListener,
        PauseableHandlerCallback, DownloadContactTask.DownloadContactTaskCompletedListener{

	static final String TAG = "NotificationDetailFragment";

	public static final String KEY_TITLE = "title";

	public static final String KEY_URL = "url";

	/**
	 * Marks that the web view wrote its history into the bundle, so initWebView restores it
	 * instead of loading the URL again.
	 */
	static final String KEY_WEB_STATE_SAVED = "webStateSaved";
	/**
	 * Bundle key under which onSaveInstanceState stores alertDisplayed.
	 */
	static final String KEY_ALERT_DISPLAYED = "alertDisplayed";
	/**
	 * Carries isFullEnabled across recreation, so the fullscreen button gets the same visibility
	 * after rotation.
	 */
	public static final String KEY_FULL = "fullSettings";

	/**
	 * URL after replaceUrl and push-tag substitution. initWebView loads it only if
	 * URLUtils.isValidUrlAndProtocol accepts it, and falls back to about:blank otherwise.
	 */
	private String processedURL;

	String title;

	CustomWebView webview;

	/**
	 * Request code for the file chooser activity; onActivityResult hands URIs back to the page
	 * only for this code.
	 */
	private static final int REQUEST_CODE_FILE_UPLOAD = 4;

	/**
	 * Pending WebView file chooser callback. onShowFileChooser answers an older callback with null
	 * before storing a new one, so only one is held, and the field is set back to null once it has
	 * received a value.
	 */
	private ValueCallback<Uri[]> uploadCallback;

	private WebChromeClient.FileChooserParams uploadChooserParam;

	/**
	 * Output URI of the camera intent placed in the chooser. onActivityResult uses it when the
	 * result carries no data string, which is the case for a camera capture.
	 */
	private Uri imageCapturedUri;

	/**
	 * Latest download error text, kept while the fragment is paused so onResume can show it; the
	 * error dialog listeners clear it.
	 */
	private String downloadErrorMsg;

	/**
	 * True once the current downloadErrorMsg has been shown, so onResume does not show the same
	 * error again.
	 */
	private boolean downloadIsErrorDisplayed;
	/**
	 * Set in onCreate; stays null when the host activity is not a NotificationListActivity,
	 * because the ClassCastException is swallowed.
	 */
	NotificationListActivity parentActivity;

	/**
	 * Receives the completion messages posted by the download callbacks and hands them to
	 * processMessage; it is paused and resumed together with the fragment.
	 */
	private PauseableHandler downloadHandler;
	/**
	 * Values of Message.what; processMessage switches on them to choose the AR, calendar or
	 * contact intent.
	 */
	private static final int MSG_END_AR_DOWNLOAD = 1;
	private static final int MSG_END_CALENDAR_DOWNLOAD = 2;
	private static final int MSG_END_CONTACT_DOWNLOAD = 3;
	/**
	 * Bundle key for the absolute path of the downloaded file, read back in processMessage.
	 */
	private static final String KEY_DOWNLOAD_FILE_PATH = "filePath";

    /**
     * Non-null while an AR image download runs. shouldOverrideUrlLoading starts a new one only
     * when this is null, and the cleanup callbacks reset it.
     */
    private DownloadARImage downloadImgTask;
	private DownloadCalendarTask downloadCalendarTask;

    private DownloadContactTask downloadContactTask;

    /**
     * True between onPause and onResume; the error callbacks skip the dialog then and leave it to
     * onResume.
     */
    private boolean isPaused;

	/**
	 * Calendar or contact link that waits for storage permission or for the download to start.
	 * startDownloadTask consumes it and clears it whether or not a task starts.
	 */
	private String downloadUrl;

	private BroadcastReceiver notificationUpdateReceiver;
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout and view ids are looked up by name at runtime through ResourceUtils, so
		// renaming a resource breaks these lookups without a compile error.
		View view = inflater.inflate(ResourceUtils.getResourceId(getActivity(), "zclicker_fragment_notificationdetail", ResourceType.LAYOUT), container, false);
		initTextView(view);
		initWebView(savedInstanceState,view);
		final TextView deletedView = (TextView) view.findViewById(ResourceUtils.getResourceId(getActivity(), "zclicker_notificationdetail_deleted", ResourceType.VIEW));
		// Shows the "deleted" label when a local broadcast with action notifications_nav_deleted
		// arrives. It is registered at the end of this method and unregistered in onDestroyView.
		notificationUpdateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("notifications_nav_deleted".equals(intent.getAction())) {
					if (deletedView != null) {
						deletedView.setVisibility(View.VISIBLE);
					}
				}
			}
		};
		fullscreenButton = (ImageButton)view.findViewById(
				ResourceUtils.getResourceId(getActivity(), "zclicker_imageButtonFullscreen",ResourceType.VIEW));
		fullscreenButton.setOnClickListener(this);
		unfullscreenButton = (ImageButton)view.findViewById(
				ResourceUtils.getResourceId(getActivity(), "zclicker_imageButtonUnfullscreen",ResourceType.VIEW));
		unfullscreenButton.setOnClickListener(this);

		// The fullscreen button is only made visible when the EnablePushWebViewFullScreen setting
		// read in onCreate is true.
		if( isFullEnabled)
			fullscreenButton.setVisibility(View.VISIBLE);

		final IntentFilter intentFilter = new IntentFilter("notifications_nav_deleted");
		// Registered through the application context's LocalBroadcastManager; onDestroyView
		// unregisters it from the same instance.
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(notificationUpdateReceiver,intentFilter);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// First creation builds the URL and title from the arguments, while recreation takes them
		// from the saved bundle instead.
		if (savedInstanceState == null) {
			CustomWebView.checkForCookieRetention(getActivity());

			Bundle arguments = getArguments();

			//handle push notification
			processedURL = arguments.getString(KEY_URL);
			// EnablePushWebViewFullScreen is read from the raw settings resource and defaults to
			// false when missing.
			String settings = (String) ResourceUtils.readRawResource(getActivity(), "zclicker_settings");
			isFullEnabled = CustomizableSettingsUtils.getCustomizableBoolean(settings, "EnablePushWebViewFullScreen", false);

			if (arguments != null) {
				// Placeholders are replaced first. The push tag list is then refreshed from
				// preferences so that replacePushTagValueInUrl substitutes the current tag values.
				processedURL = LinkUtils.replaceUrl(processedURL);

				PushTagManager.updatePushTagListFromPrefs(getActivity());
				processedURL = LinkUtils.replacePushTagValueInUrl(getActivity(), processedURL);

			}
			else {
				processedURL = LinkUtils.replaceUrl("about:blank");
			}
			// Detail screen is instantiated with title in the bundle arguments so get it here.
			title = arguments.getString(KEY_TITLE, "");
		}
		else {
			// Screen rotation ect will be restored through saved bundle.
			title = savedInstanceState.getString(KEY_TITLE);
			processedURL = savedInstanceState.getString(KEY_URL);
			isFullEnabled = savedInstanceState.getBoolean(KEY_FULL);
		}
		try {
			// The cast fails quietly for other hosts; code that uses parentActivity must allow for
			// null.
			parentActivity = (NotificationListActivity)getActivity();
		} catch (ClassCastException e){
		}
		// Created once per fragment instance, not per view, so messages posted while the view is
		// recreated still reach processMessage.
		downloadHandler = new PauseableHandler(this);
	}

	/**
	 * The title stays invisible until its real line count is known after layout, then it is
	 * collapsed to three lines and shown.
	 */
	private void initTextView(View view) {
		titleView = (TextView)view.findViewById(ResourceUtils.getResourceId(getActivity(), "zclicker_notificationdetail_title", ResourceType.VIEW));
		titleView.setVisibility(View.INVISIBLE);
		final View finalView = view;
		final ViewTreeObserver viewTreeObserver = finalView.getViewTreeObserver();
		// Runs once, on the first global layout, and then removes itself. It caps the expanded
		// title at 70% of the fragment's height in whole lines: a measured height of 1000 px gives
		// 700, and with a 48 px line height the integer division gives 14 lines.
		final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// removeGlobalOnLayoutListener was renamed at Jelly Bean, so the older call is
				// kept for earlier versions.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					finalView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					finalView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				// Expanded title may take at most this share of the fragment's height
				titleMaxLineCountExpanded = Math.round(finalView.getMeasuredHeight() * TITLE_MAX_HEIGHT_PERCENTAGE) / titleView.getLineHeight();
			}
		};
		viewTreeObserver.addOnGlobalLayoutListener(listener);

		titleView.setText(title);

		// Posted so it runs after layout, because getLineCount returns 0 before the text has been
		// laid out.
		titleView.post(new Runnable() {
			@Override
			public void run() {
				titleLineCount = titleView.getLineCount();
				titleView.setMaxLines(TITLE_MAX_LINE_COUNT_COLLAPSED);
				expandCollapseTitleButton = (ImageButton)finalView.findViewById(ResourceUtils.getResourceId(getActivity(), "zclicker_notificationdetail_title_expandcollapse_button", ResourceType.VIEW));

				// The expand/collapse button appears only for titles longer than three lines; a
				// five-line title shows it, a three-line title does not.
				if (titleLineCount > TITLE_MAX_LINE_COUNT_COLLAPSED) {
					expandCollapseTitleButton.setVisibility(View.VISIBLE);
					expandCollapseTitleButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// titleExpanded flips on each tap and picks which of the two methods
							// runs.
							if (!titleExpanded) {
								titleExpanded = true;
								expandNotificationTitle();
							}
							else {
								titleExpanded = false;
								collapseNotificationTitle();
							}

						}
					});
				}
				titleView.setVisibility(View.VISIBLE);
			}
		});
	}
	/**
	 * Switches the icon back to "expand", turns off title scrolling and animates to three lines on
	 * the next frame, after the text is set again.
	 */
	private void collapseNotificationTitle() {
		expandCollapseTitleButton.setBackgroundResource(ResourceUtils.getResourceId(getContext(), "zclicker_notificationdetail_title_btn_expand_states", ResourceType.DRAWABLE));
		expandCollapseTitleButton.setImageResource(ResourceUtils.getResourceId(getContext(), "zclicker_notificationdetail_title_btn_expand_states", ResourceType.DRAWABLE));
		// Disable scrollbar of title when collapsed
		titleView.setMovementMethod(null);
		titleView.setVerticalScrollBarEnabled(false);
		titleView.setText(title);
		titleView.post(new Runnable() {

			@Override
			public void run() {
				updateTitleViewMaxLines(TITLE_MAX_LINE_COUNT_COLLAPSED);

			}
		});
	}

	/**
	 * The expanded height is the smaller of the title's line count and titleMaxLineCountExpanded.
	 * For example, 20 lines with a cap of 14 show 14 lines and enable scrolling, while 6 lines
	 * show all 6 and do not scroll.
	 */
	private void expandNotificationTitle() {
		expandCollapseTitleButton.setBackgroundResource(ResourceUtils.getResourceId(getContext(), "zclicker_notificationdetail_title_btn_collapse_states", ResourceType.DRAWABLE));
		expandCollapseTitleButton.setImageResource(ResourceUtils.getResourceId(getContext(), "zclicker_notificationdetail_title_btn_collapse_states", ResourceType.DRAWABLE));
		int numberOfLinesToDisplay;
		if (titleLineCount > titleMaxLineCountExpanded) {
			numberOfLinesToDisplay = titleMaxLineCountExpanded;
			titleView.setMovementMethod(new ScrollingMovementMethod());
			titleView.setVerticalScrollBarEnabled(true);
		}
		else {
			numberOfLinesToDisplay = titleLineCount;
		}
		updateTitleViewMaxLines(numberOfLinesToDisplay);
	}

	static final int TITLE_ANIMATION_DURATION = 200;
	static final int TITLE_MAX_LINE_COUNT_COLLAPSED = 3;
	static final float TITLE_MAX_HEIGHT_PERCENTAGE = 0.7f;

	private TextView titleView;
	private int titleLineCount = 0;
	private int titleMaxLineCountExpanded = 0;
	boolean titleExpanded = false;
	private ImageButton expandCollapseTitleButton;

	/**
	 * From Jelly Bean on, the "maxLines" property is animated directly; ObjectAnimator needs
	 * TextView.getMaxLines to find the start value, and that getter first exists at that level.
	 * Older versions animate the pixel height instead, for example 3 lines × 40 px = 120 px, and
	 * set maxLines when the animation ends.
	 */
	private void updateTitleViewMaxLines(final int numberOfLinesToDisplay) {
		ObjectAnimator oa;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			oa = ObjectAnimator.ofInt(titleView, "maxLines", numberOfLinesToDisplay).setDuration(TITLE_ANIMATION_DURATION);
		}
		else {
			final int height = numberOfLinesToDisplay * titleView.getLineHeight();
			oa = ObjectAnimator.ofInt(titleView, "height", height);
			oa.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {}

				@Override
				public void onAnimationEnd(Animator animation) {
					// When animation ends execute the line below.
					titleView.setMaxLines(numberOfLinesToDisplay);
				}

				@Override
				public void onAnimationCancel(Animator animation) {}

				@Override
				public void onAnimationRepeat(Animator animation) {}
			});
			oa.setDuration(TITLE_ANIMATION_DURATION);
		}
		oa.start();
	}

	private void initWebView(Bundle savedInstanceState,View view) {
		webview = new CustomWebView(getActivity(),view, false);
		webview.setWebViewClient(new DetailWebViewClient());
		webview.setWebChromeClient(new WebChromeClient() {

			//alert like in desktop browser for Android P
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				// On Pie and above the alert is drawn in the app's own dialog style and titled
				// with the page's base URL. It cannot be cancelled, so OK is the only way to
				// confirm the result, and returning true tells the WebView that the app handles
				// it. Older versions use the default behaviour.
				if(AppUtils.isDeviceRunningPieAndAbove()){
					final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(view.getContext(),
							ResourceUtils.getResourceId(getContext(),"zclicker_AlertStyle",ResourceType.STYLE))
							.setMessage(message)
							.setTitle("The page at \"" + URLUtils.getBaseUrl(url) + "\" says:")
							.setPositiveButton(android.R.string.ok,
							new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									result.confirm();
								}
							})
							.setCancelable(false)
							.create();
					dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					dialog.show();
					return true;
				}
				return super.onJsAlert(view, url, message, result);

			}

			//confirmation for Android P
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				// Cancel, the back key and a confirm all answer the JsResult, so the page's script
				// is not left waiting.
				if(AppUtils.isDeviceRunningPieAndAbove()){
					final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(getContext(),
							ResourceUtils.getResourceId(getContext(),"zclicker_AlertStyle",ResourceType.STYLE))
							.setMessage(message)
							.setTitle("The page at \"" + URLUtils.getBaseUrl(url) + "\" says:")
							.setPositiveButton(android.R.string.ok,
							new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									result.confirm();
								}
							})
							.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									result.cancel();
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									result.cancel();
								}
							})
							.create();
					dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					dialog.show();
					return true;
				}
				return super.onJsConfirm(view, url, message, result);
			}

			//prompt for Android P
			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
				// The prompt field is prefilled with the page's default value, and OK returns
				// whatever the user typed.
				if(AppUtils.isDeviceRunningPieAndAbove()){
					final EditText input = new EditText(view.getContext());
					input.setInputType(InputType.TYPE_CLASS_TEXT);
					input.setText(defaultValue);
					final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(getContext(),
						ResourceUtils.getResourceId(getContext(),"zclicker_AlertStyle",ResourceType.STYLE))
						.setView(input)
						.setMessage(message)
						.setTitle("The page at \"" + URLUtils.getBaseUrl(url) + "\" says:")
						.setPositiveButton(android.R.string.ok,
						new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								result.confirm(input.getText().toString());
							}
						})
						.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								result.cancel();
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								result.cancel();
							}
						})
						.create();
					dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					dialog.show();
					return true;
				}
				return super.onJsPrompt(view, url, message, defaultValue, result);
			}

			// On Marshmallow and above, the permission flow runs against the parent of the host
			// activity and may start the chooser itself. Returning true keeps the callback pending
			// until onActivityResult or resetFileUploadVariables answers it.
			@Override
			public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePath, FileChooserParams fileChooserParams) {

				if (uploadCallback != null) {
					uploadCallback.onReceiveValue(null);
					uploadCallback = null;
				}

				uploadCallback = filePath;
				uploadChooserParam = fileChooserParams;

				// requires WRITE_EXTERNAL_STORAGE and CAMERA permission
				if (AppUtils.isDeviceRunningMarshmallowAndAbove()) {
					return askStoragePermission(getActivity().getParent(), true);
				}
				else {
					return startFileUpload();
				}
			}
		});
		// If fragment have already existing state, restore it instead of loading default page..
		if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_WEB_STATE_SAVED, false)) {
			webview.restoreState(savedInstanceState);
		}
		else if(URLUtils.isValidUrlAndProtocol(processedURL)) {
			webview.loadUrl(processedURL);
		}else{
			webview.loadUrl("about:blank");
		}
	}

	/**
	 * Camera permission is checked only on Marshmallow and above and is taken as granted below
	 * that. When the chooser intent carries camera intents, the first one's EXTRA_OUTPUT URI is
	 * kept for onActivityResult. Returns false when FileUploadUtils builds no intent, so no
	 * chooser is shown.
	 */
	private boolean startFileUpload() {

		boolean cameraPermissionGranted = true;

		if (AppUtils.isDeviceRunningMarshmallowAndAbove()) {
			cameraPermissionGranted = getActivity().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
		}

		Intent filePathIntent = FileUploadUtils.createUploadFileIntent(getActivity(), uploadChooserParam, cameraPermissionGranted);
		if (filePathIntent != null) {
			if (filePathIntent.getExtras().containsKey(Intent.EXTRA_INITIAL_INTENTS)) {
				Intent[] cameraIntents = (Intent[]) filePathIntent.getExtras().get(Intent.EXTRA_INITIAL_INTENTS);
				if (cameraIntents != null && cameraIntents.length > 0) {
					imageCapturedUri = (Uri) cameraIntents[0].getExtras().get(MediaStore.EXTRA_OUTPUT);
				}
			}
			startActivityForResult(filePathIntent,REQUEST_CODE_FILE_UPLOAD);
			return true;
		}

		return false;
	}


	/**
	 * Last dialog opened by promptAlertDialog; any earlier one is dismissed before it is replaced,
	 * and onDestroyView dismisses it.
	 */
	private AlertDialog alertDialog = null;

	/**
	 * The web view state is stored together with the flag that tells initWebView to restore it;
	 * the title and the full-screen setting are saved alongside.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (webview != null) {
			webview.saveState(outState);
			outState.putBoolean(KEY_WEB_STATE_SAVED, true);
		}
		outState.putBoolean(KEY_ALERT_DISPLAYED, alertDisplayed);


		outState.putString(KEY_TITLE, title);
		outState.putBoolean(KEY_FULL,isFullEnabled);
	}

	/**
	 * Clears the activity title and lets the parent tab activity show a back button labelled with
	 * the notifications title. Held download tasks are reattached so their callbacks reach this
	 * fragment again. A pending error is shown only if it has not been shown yet.
	 */
	@Override
	public void onResume() {
		super.onResume();
		isPaused = false;
		getActivity().setTitle("");

		BaseTabActivity activity = (BaseTabActivity) getActivity().getParent();
		if (activity != null) {
			int backButtonTitleRessouceId =
					ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_title_notifications", ResourceType.STRING);
			activity.displayBackButton(
					getString(backButtonTitleRessouceId));
			activity.toggleNavigationButtonDisplay(true);
		}
		//only showing the error msg if it has not yet been shown
		if (downloadErrorMsg != null && !downloadIsErrorDisplayed) {
			AlertUtils.showErrorDialog(getActivity(), downloadErrorClickListener, downloadErrorCancelListener, downloadErrorMsg);
			downloadIsErrorDisplayed = true;
		}

		if (downloadImgTask != null) {
			downloadImgTask.attach(getActivity(), this);
		}
		if (downloadCalendarTask != null) {
			downloadCalendarTask.attach(getActivity(), this);
		}
		if (downloadContactTask != null) {
			downloadContactTask.attach(getActivity(), this);
		}

		webview.onResume();
		webview.resumeTimers();
		downloadHandler.resume();
	}

	/**
	 * Mirrors onResume: it hides the navigation button, detaches the running download tasks, and
	 * pauses the web view timers and the handler, so completion messages wait until the fragment
	 * resumes.
	 */
	@Override
	public void onPause() {
		super.onPause();

		BaseTabActivity activity = (BaseTabActivity) getActivity().getParent();
		if (activity != null) {
			activity.toggleNavigationButtonDisplay(false);
		}
		isPaused = true;

		if (downloadImgTask != null) {
			downloadImgTask.detach();
		}
		if (downloadCalendarTask != null) {
			downloadCalendarTask.detach();
		}

		if (downloadContactTask != null) {
			downloadContactTask.detach();
		}

		webview.onPause();
		webview.pauseTimers();
		downloadHandler.pause();
	}

	/**
	 * Dismisses the dialog promptAlertDialog opened and unregisters the deleted-notification
	 * receiver registered in onCreateView.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (alertDisplayed) {
			alertDialog.dismiss();
		}
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(notificationUpdateReceiver);

	}

	/**
	 * Pending handler messages are dropped so no intent is started after the fragment is gone, and
	 * the downloaded files are removed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		downloadHandler.removeCallbacksAndMessages(null);
		ExternalDataUtils.cleanDownloadedFiles(getActivity());
	}

	boolean alertDisplayed = false;

	/**
	 * Picks one of the two flows that wait on storage permission. With no pending upload it starts
	 * a calendar or contact download; with one, it opens the chooser on Lollipop and above, and
	 * returns false below that.
	 */
	public boolean startFileStorageTask() {
		// If file upload does not match, go to download task
		if (uploadCallback == null || uploadChooserParam == null) {
			return startDownloadTask();
		}

		if (AppUtils.isDeviceRunningLollipopAndAbove()) {
			return startFileUpload();
		}

		return false;
	}

	/**
	 * Calendar links are checked before contact links. A running task of the same kind blocks a
	 * new one, and the URL is then dropped, because downloadUrl is cleared on every path. Returns
	 * true only when a task was started.
	 */
	public boolean startDownloadTask() {
		boolean startDownloadTaskFlg = false;

		if (downloadCalendarTask == null && downloadUrl != null && URLUtils.isURLForCalendar(downloadUrl)) {
			downloadCalendarTask = new DownloadCalendarTask(getActivity(),this);
			downloadCalendarTask.execute(downloadUrl,
					ExternalDataUtils.getDownloadCalendarStorageDirectory(getActivity()), "WebCalendar.ics");
			startDownloadTaskFlg = true;	
		}
		else if(downloadContactTask == null && downloadUrl != null && URLUtils.isURLForContact(downloadUrl)){
			downloadContactTask = new DownloadContactTask(getActivity(),this);
			downloadContactTask.execute(downloadUrl,
					ExternalDataUtils.getDownloadContactStorageDirectory(getActivity()), "WebContact.vcf");
			startDownloadTaskFlg = true;
		}
		downloadUrl = null;
		return startDownloadTaskFlg;
	}

	/**
	 * Both cleanups also clear downloadUrl, so a finished, failed or cancelled task leaves no link
	 * waiting.
	 */
	private void cleanUpDownloadCalendarTask() {

		if (downloadUrl != null) {
			downloadUrl = null;
		}
		if (downloadCalendarTask != null) {
			downloadCalendarTask = null;
		}
	}

	private void cleanUpDownloadContactTask(){
		if(downloadUrl!= null){
			downloadUrl = null;
		}
		if(downloadContactTask != null){
			downloadContactTask = null;
		}
	}

	@Override
	public void OnDownloadCalendarCancelled() {
		cleanUpDownloadCalendarTask();
	}

	/**
	 * The file is not opened here. Its absolute path is posted to the pausable handler, and
	 * processMessage starts the calendar intent once the fragment is resumed.
	 */
	@Override
	public void OnDownloadCalendarCompleted(File outputFile) {
		cleanUpDownloadCalendarTask();

		Message calendarDownloadMsg = new Message();
		calendarDownloadMsg.what = MSG_END_CALENDAR_DOWNLOAD;

		Bundle msgBundle = new Bundle();
		msgBundle.putString(KEY_DOWNLOAD_FILE_PATH, outputFile.getAbsolutePath());
		calendarDownloadMsg.setData(msgBundle);

		downloadHandler.sendMessage(calendarDownloadMsg);
	}

	/**
	 * The error is kept in downloadErrorMsg. It is shown now only if the fragment is resumed and
	 * attached; otherwise onResume shows it.
	 */
	@Override
	public void OnDownloadCalendarError(String errorMsg) {
		cleanUpDownloadCalendarTask();
		downloadErrorMsg = errorMsg;

		if (!isPaused && getActivity() != null) {
			AlertUtils.showErrorDialog(getActivity(), downloadErrorClickListener, downloadErrorCancelListener, errorMsg);
			downloadIsErrorDisplayed = true;
		}
	}

	@Override
	public void OnDownloadContactsCancelled() {
		cleanUpDownloadContactTask();
	}

	/**
	 * Works like the calendar completion, but posts MSG_END_CONTACT_DOWNLOAD so processMessage
	 * builds a contact intent.
	 */
	@Override
	public void OnDownloadContactsCompleted(File outputFile) {
		cleanUpDownloadContactTask();

		Message contactDownloadMsg = new Message();
		contactDownloadMsg.what = MSG_END_CONTACT_DOWNLOAD;

		Bundle msgBundle = new Bundle();
		msgBundle.putString(KEY_DOWNLOAD_FILE_PATH, outputFile.getAbsolutePath());
		contactDownloadMsg.setData(msgBundle);

		downloadHandler.sendMessage(contactDownloadMsg);
	}

	@Override
	public void OnDownloadContactsError(String errorMsg) {
		cleanUpDownloadContactTask();
		downloadErrorMsg = errorMsg;

		if (!isPaused && getActivity() != null) {
			AlertUtils.showErrorDialog(getActivity(), downloadErrorClickListener, downloadErrorCancelListener, errorMsg);
			downloadIsErrorDisplayed = true;
		}
	}


	/**
	 * A data string from the picked content wins; with no data, the camera output URI is used. A
	 * cancelled result delivers null, which tells the WebView that nothing was chosen. Results
	 * with other request codes leave the callback pending.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// doing nothing if there is no pending callback
		if (uploadCallback == null) {
			return;
		}

		if (requestCode == REQUEST_CODE_FILE_UPLOAD) {
			Uri[] urlReturn = null;

			if (resultCode == Activity.RESULT_OK) {
				if (data != null && data.getDataString() != null) {
					String extraString = data.getDataString();
					if (extraString != null) {
						urlReturn = new Uri[1];
						urlReturn[0] = Uri.parse(extraString);
					}
				} else {
					// if the cameraCaptureFile path exists
					if (imageCapturedUri != null) {

						urlReturn = new Uri[1];
						urlReturn[0] = imageCapturedUri;
					}
				}
			}

			uploadCallback.onReceiveValue(urlReturn);
			uploadCallback = null;
		}
	}

	/**
	 * Answers any pending chooser callback with null and clears all upload state, so the page can
	 * request a file again.
	 */
	public void resetFileUploadVariables() {

		if (uploadCallback != null) {
			uploadCallback.onReceiveValue(null);
		}
		imageCapturedUri = null;
		uploadCallback = null;
		uploadChooserParam = null;
	}

	/**
	 * Dismissing or cancelling the error dialog clears the stored error, so onResume does not show
	 * it again.
	 */
	private DialogInterface.OnClickListener downloadErrorClickListener =
			new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			downloadErrorMsg = null;
			downloadIsErrorDisplayed = false;
		}
	};

	private DialogInterface.OnCancelListener downloadErrorCancelListener =
			new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			downloadErrorMsg = null;
			downloadIsErrorDisplayed = false;
		}
	};



	ImageButton fullscreenButton;
	ImageButton unfullscreenButton;
	boolean isFullEnabled = false;

	/**
	 * Dispatches by comparing the clicked view with the two full-screen buttons; other views do
	 * nothing.
	 */
	@Override
	public void onClick(View v) {
		if (v.equals(fullscreenButton)) {
			setFullScreen(true);
		}
		else if (v.equals(unfullscreenButton)) {
			setFullScreen(false);
		}
	}

	/**
	 * Swaps the two buttons and hides or shows the title bar. It then asks the parent of the host
	 * activity, cast to MainTabsActivity, to enter or leave full screen.
	 */
	public void setFullScreen(boolean isFullScreen) {
		LinearLayout llcr =
				(LinearLayout)getView().findViewById(
						ResourceUtils.getResourceId(getActivity(), "zclicker_push_title",ResourceType.VIEW));
		if (isFullScreen) {
			fullscreenButton.setVisibility(View.GONE);
			unfullscreenButton.setVisibility(View.VISIBLE);
			llcr.setVisibility(View.GONE);
		}
		else {
			fullscreenButton.setVisibility(View.VISIBLE);
			unfullscreenButton.setVisibility(View.GONE);
			llcr.setVisibility(View.VISIBLE);
		}


		MainTabsActivity activity = (MainTabsActivity) getActivity().getParent();
		if (activity != null) {
			activity.setToFullscreen(isFullScreen);
		}
	}

	@Override
	public void OnDownloadImageCancelled() {
		cleanUpImageAsyncTask();

	}
	/**
	 * The AR link travels in the message bundle next to the file path, so processMessage can pass
	 * it to ARViewerActivity.
	 */
	@Override
	public void OnDownloadImageCompleted(File outputFile, String ar_url) {

		cleanUpImageAsyncTask();


		Message arDownloadMsg = new Message();
		arDownloadMsg.what = MSG_END_AR_DOWNLOAD;

		Bundle msgBundle = new Bundle();
		msgBundle.putString(KEY_DOWNLOAD_FILE_PATH, outputFile.getAbsolutePath());
		msgBundle.putString("ar_url", ar_url);
		arDownloadMsg.setData(msgBundle);

		downloadHandler.sendMessage(arDownloadMsg);
	}

	@Override
	public void OnDownloadImageError(String errorMsg) {


		cleanUpImageAsyncTask();
		downloadErrorMsg = errorMsg;

		if (!isPaused && getActivity() != null) {
			AlertUtils.showErrorDialog(getActivity(), downloadErrorClickListener, downloadErrorCancelListener, errorMsg);
			downloadIsErrorDisplayed = true;
		}
	}

	private void cleanUpImageAsyncTask() {
		if (downloadImgTask != null) {
			downloadImgTask = null;
		}
	}

	/**
	 * Helper method to show an alert dialog with a positive and an optional negative button.
	 *
	 * @param messageId Message resource id, referring to a localized string.
	 * @param positiveButtonId Label resource id of the positive button.
	 * @param negativeButtonId Label resource id of the negative button, or -1 for none.
	 */
	public void promptAlertDialog(int messageId, int positiveButtonId, int negativeButtonId, DialogInterface.OnClickListener onClickListener) {

		// Use the Builder class for convenient dialog construction

		AlertDialog.Builder alrt;
		// On Pie and above the dialog uses the app's alert style and a wrap-content window. A
		// negativeButtonId of -1 leaves out the negative button, and both buttons share the same
		// listener.
		if (AppUtils.isDeviceRunningPieAndAbove()) {
			alrt = new AlertDialog.Builder(getActivity(), ResourceUtils.getResourceId(getActivity(), "zclicker_AlertStyle", ResourceType.STYLE));
		} else {
			alrt = new AlertDialog.Builder(getActivity());
		}

		alrt.setMessage(messageId);

		// Add the buttons
		alrt.setPositiveButton(positiveButtonId, onClickListener);
		if (negativeButtonId != -1) {
			alrt.setNegativeButton(negativeButtonId, onClickListener);
		}

		// A dialog that is still open is dismissed before the new one replaces it, so at most one
		// promptAlertDialog is shown.
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
		alertDialog = alrt.create();
		alertDialog.setCanceledOnTouchOutside(false);

		if (AppUtils.isDeviceRunningPieAndAbove()) {
			android.view.Window window = alertDialog.getWindow();
			window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// Set other dialog properties
		alertDialog.show();
		alertDisplayed = true;
	}

	/**
	 * Definition of custom web client.
	 */
	class DetailWebViewClient extends WebViewClient {

		/**
		 * Private constructor; initWebView creates the only instance in this file.
		 */
		private DetailWebViewClient() {}

		/**
		 * Does nothing once the fragment is detached. Otherwise it stops the load, blanks the page
		 * and shows the generic "cannot open URL" alert with only an OK button.
		 */
		private void showLoadError(WebView view) {
			if (getActivity() == null) {
				return;
			}

			view.stopLoading();
			view.clearView();
			view.invalidate();
			int messageId = ResourceUtils.getResourceId(getActivity(), "zclicker_ids_err_msg_cannot_open_url_generic", ResourceType.STRING);
			promptAlertDialog(messageId, ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_ok", ResourceType.STRING), -1, null);
		}

		/**
		 * Syncs cookies after each page finishes loading.
		 */
		@Override
        public void onPageFinished(WebView view, String url) {
			CustomWebView.checkForCookieSync(getActivity());
		}

		/**
		 * Catches calendar and contact URLs that reach the page load without passing
		 * shouldOverrideUrlLoading, such as the first loadUrl. startDownloadTask skips the link if
		 * a task of the same kind is already running.
		 */
		@Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (URLUtils.isURLForCalendar(url) || URLUtils.isURLForContact(url) ) {

				downloadUrl = url;

				if (AppUtils.isDeviceRunningMarshmallowAndAbove()) {
					askStoragePermission(getActivity().getParent(), false);
				}
				else {
					startDownloadTask();
				}

			}
		}

		@Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

		}

		@Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			super.onReceivedHttpAuthRequest(view, handler, host, realm);
		}

		@Override
        public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
			super.onReceivedLoginRequest(view, realm, account, args);
		}

		/**
		 * The connection is refused on any SSL error, and the page is replaced by the load error
		 * alert.
		 */
		@Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			handler.cancel();
			showLoadError(view);
		}

		/**
		 * Checks run in this order: AR viewer, PDF or external tag, calendar or contact, then app
		 * URL scheme. Returning true stops the WebView from loading the link. An AR link that
		 * arrives while an AR download is running falls through to false, so the WebView loads it
		 * itself.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// AR viewer links are downloaded first and then opened in the AR viewer
			String ar_url = URLUtils.checkUrlForArViewer(url);

			if(ar_url != null){
				if (downloadImgTask == null) {
					downloadImgTask = new DownloadARImage(getActivity(), NotificationDetailFragment.this);
					downloadImgTask.startDownload(ar_url, InternalDataUtils.getTemporaryImageDirectory(getActivity()), "tempARImage.png", null);
					return true;
				}
			}else if(URLUtils.isURLForPDF(url) || URLUtils.isWithExternalTag(url)){

				openExternalUrl(url);
				return true;

			}else if(URLUtils.isURLForCalendar(url) || URLUtils.isURLForContact(url)){

				downloadUrl = url;

				if (AppUtils.isDeviceRunningMarshmallowAndAbove()) {
					return askStoragePermission(getActivity().getParent(), false);
				}
				else {
					return startDownloadTask();
				}

			}else if(URLUtils.isUrlSchemeCandidate(getContext(), url)){ // open url by its scheme
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				getContext().startActivity(intent);
				return true;
    		}
			return false;

		}

		/**
		 * Hands the link to an external viewer; when no app can handle it, an error dialog is
		 * shown instead.
		 */
		private void openExternalUrl(String url) {
			Intent iExternalRead = new Intent(Intent.ACTION_VIEW);

			iExternalRead.setData(Uri.parse(url));

			try {
				startActivity(iExternalRead);
			} catch (ActivityNotFoundException e) {
				e.getLocalizedMessage();

				int contentId = ResourceUtils.getResourceId(getActivity(), "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING);
				AlertUtils.showErrorDialog(getActivity(), null, null, getString(contentId));
			}
		}


	}



	//reset the pending file upload when the permission rationale dialog is answered
	private DialogInterface.OnClickListener uploadDenyRationaleClickListener =
			new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			resetFileUploadVariables();
		}
	};

	//set the upload callback as null if user cancel the dialog without answering
	private DialogInterface.OnCancelListener uploadDenyRationaleCancelListener =
			new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			resetFileUploadVariables();

		}
	};

	//ask android permission for CAMERA and download storage required to file upload
	@TargetApi(23)
	private boolean askStorageAndCameraPermissionForFileUpload(Activity activity) {

		// When both permissions are granted the chooser opens at once. Otherwise both are
		// requested, and a rationale message is added only when the stored preference exists and
		// is true. The method returns true on the request path so the callback stays pending.
		boolean storagePermission = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		boolean cameraPermission = activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

		SharedPreferences sharedPreferences = SharedPreferencesUtils.getSharedPref(activity);
		boolean askPermissionRationale = false;
		// An absent preference means no rationale text; declarationMessage then stays null.
		if (sharedPreferences.contains("pref_should_show_storage_rationale")) {
			askPermissionRationale = sharedPreferences.getBoolean("pref_should_show_storage_rationale", true);
		}

		String appName = ResourceUtils.getShortAppName(activity);
		String declarationMessage = null;

		if (cameraPermission && storagePermission) {
			return startFileUpload();
		}
		else if (askPermissionRationale) {
			declarationMessage = String.format(getString(ResourceUtils.getResourceId(activity, "zclicker_ids_err_msg_write_external_storage_permission_not_granted_file_upload", ResourceType.STRING)), appName);

		}

		AlertUtils.askMultiplePermission(
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
				AppConstants.WRITE_EXTERNAL_STORAGE_PERMISSION_FILE_REQUEST_CODE, declarationMessage,
				activity, uploadDenyRationaleClickListener, uploadDenyRationaleCancelListener);

		return true;
	}

	//ask android permission for download storage
	@TargetApi(23)
	private boolean askStoragePermission(Activity activity, boolean isRequiredForFileUpload) {

		// Upload requests go to the combined camera and storage check. A download starts at once
		// when storage is already granted; otherwise only storage is requested, and the method
		// returns true while downloadUrl waits.
		boolean permission = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

		//in case of file upload, ask permission for camera and download storage
		if (isRequiredForFileUpload) {
			return askStorageAndCameraPermissionForFileUpload(activity);
		}
		else if (permission) {
			return startDownloadTask();
		}
		else {
			SharedPreferences sharedPreferences = SharedPreferencesUtils.getSharedPref(activity);
			boolean askPermissionRationale = false;
			if (sharedPreferences.contains("pref_should_show_storage_rationale")) {
				askPermissionRationale = sharedPreferences.getBoolean("pref_should_show_storage_rationale", true);
			}

			String appName = ResourceUtils.getShortAppName(activity);


			String declarationMessage = null;

			if (askPermissionRationale) {
				declarationMessage = String.format(getString(ResourceUtils.getResourceId(activity, "zclicker_ids_err_msg_write_external_storage_permission_not_granted", ResourceType.STRING)), appName);
			}

			AlertUtils.askPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, AppConstants.WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE, declarationMessage, activity);
			return true;
		}
	}

	@Override
	public boolean storeMessage(Message msg) {
		return true;
	}

	/**
	 * Does nothing when the fragment is detached. It rebuilds the file from the path in the bundle
	 * and starts the AR viewer, calendar or contact intent according to msg.what. When no app can
	 * handle the intent, an error dialog is shown.
	 */
	@Override
	public void processMessage(Message msg) {
		final FragmentActivity activity = getActivity();

		if (activity == null) {
			return;
		}

		File file = new File(msg.getData().getString(KEY_DOWNLOAD_FILE_PATH));

		Intent downloadIntentExe;

		try {
			switch (msg.what) {
				case MSG_END_AR_DOWNLOAD:
					downloadIntentExe = new LinkIntentFactory(activity, null, null, null, ARViewerActivity.class).createARIntent(file);

					downloadIntentExe.putExtra("ar_url", msg.getData().getString("ar_url"));
					startActivity(downloadIntentExe);

					break;
				case MSG_END_CALENDAR_DOWNLOAD:
					downloadIntentExe = new LinkIntentFactory(activity).createCalendarIntent(file);
					startActivity(downloadIntentExe);
					break;

				case MSG_END_CONTACT_DOWNLOAD:
					downloadIntentExe = new LinkIntentFactory(activity).createContactIntent(file);
					startActivity(downloadIntentExe);
					break;
			}

		} catch (ActivityNotFoundException e) {
			int contentId = ResourceUtils.getResourceId(activity, "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING);
			e.getMessage();
			AlertUtils.showErrorDialog(activity, downloadErrorClickListener, null, getString(contentId));
		}
	}

}
