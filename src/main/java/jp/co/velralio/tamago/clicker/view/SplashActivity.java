/*
 * Runs the launch screen, which holds the user back until three tasks report: database setup, a
 * server check and a force-update check. onCreate either starts a DbTask or, when the database is
 * already usable, calls onEnd directly. onEnd then either shows a ForceUpdateFragment and queries
 * Play in-app updates, or skips the server check, or starts an RVSCheckTask together with location
 * retrieval. Every callback shares the three public completion flags and the error flag.
 * checkIfTransitionToNextScreen finishes the activity only once all three flags are true and no
 * dialog is showing. Server-check progress goes through a PauseableHandler that is paused and
 * resumed with the activity.
 */
package jp.co.velralio.tamago.clicker.view;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteFullException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.db.DatabaseHelper;
import jp.co.velralio.tamago.clicker.controller.location.FusedLocationRetriever;
import jp.co.velralio.tamago.clicker.controller.location.LocationRetriever;
import jp.co.velralio.tamago.clicker.controller.onboarding.OnboardingManager;
import jp.co.velralio.tamago.clicker.controller.onboarding.OnboardingPage;
import jp.co.velralio.tamago.clicker.controller.push.PushTagManager;
import jp.co.velralio.tamago.clicker.controller.rvs.RVSLogCaptureManager;
import jp.co.velralio.tamago.clicker.controller.rvs.RVSSendLogs;
import jp.co.velralio.tamago.clicker.controller.rvs.servercheck.RVSCheckManager;
import jp.co.velralio.tamago.clicker.controller.rvs.servercheck.RVSCheckTask;
import jp.co.velralio.tamago.clicker.controller.urlscheme.UrlSchemeManager;
import jp.co.velralio.tamago.clicker.controller.util.NetworkUtil;
import jp.co.velralio.tamago.clicker.controller.util.PermissionUtils;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.CustomizableSettingsUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.SharedPreferencesUtils;
import jp.co.velralio.tamago.clicker.controller.util.ui.AlertUtils;
import jp.co.velralio.tamago.clicker.debug.DebugKey;
import jp.co.velralio.tamago.clicker.debug.DebugTrace;
import jp.co.velralio.tamago.clicker.sdk.HostApplicationDialogManager;
import jp.co.velralio.tamago.clicker.sdk.NotificationsManager;
import jp.co.velralio.tamago.clicker.sdk.ProgressDialogManager;
import jp.co.velralio.tamago.clicker.view.base.BaseInitialActivity;
import jp.co.velralio.tamago.clicker.view.custom.PauseableHandler;
import jp.co.velralio.tamago.clicker.view.custom.PauseableHandlerCallback;
import jp.co.velralio.tamago.clicker.view.fragment.ForceUpdateFragment;
import jp.co.velralio.tamago.clicker.view.fragment.MigrationFragment;
import jp.co.velralio.tamago.clicker.view.fragment.RVSCheckFragment;

/**
 * The activity to show initial screen such as splash screen, migration from existing app screen or
 * application update screen.
 *
 */
public final class SplashActivity extends BaseInitialActivity
		implements PauseableHandlerCallback,
		DialogInterface.OnClickListener,
		DialogInterface.OnCancelListener,
		DialogInterface.OnDismissListener, RVSCheckTask.RVSCheckTaskListener {
	private static final String TAG = SplashActivity.class.getSimpleName();
	/**
	 * Bundle key that keeps the first-launch flag across recreation of the activity; it is written
	 * in onSaveInstanceState and read back in onCreate.
	 */
	private static final String KEY_APP_FIRST_LAUNCH = "appFirstLaunch";

	/**
	 * Message codes sent through the handler by onStartRVSCheck and onEndRVSCheck; processMessage
	 * switches on them and ignores any other code.
	 */
	private static final int MSG_START_RVS_CHECK = 1;
	private static final int MSG_END_RVS_CHECK = 2;
	/**
	 * Milliseconds that checkIfTransitionToNextScreen waits, through Handler.postDelayed, before
	 * it tests the flags.
	 */
	private static final int CHECK_TRANSITION_DELAY = 50;

	/**
	 * DbTask, onError, onCancel, onEndRVSCheck, onEnd and the update callbacks set these
	 * completion flags. checkIfTransitionToNextScreen, onDismiss and the dialog-hide listeners
	 * read them.
	 */
	public boolean isDbTaskCompleted = false;
	/**
	 * Set by onError and cleared after a successful DbTask. If it is still true when all tasks are
	 * complete, the clicker is stopped instead of moving to the next screen.
	 */
	public boolean isDbTaskError = false;
	public boolean isRvsCheckTaskCompleted = false;
	public boolean isForceUpdateTaskCompleted = false;
	private DbTask dbTask;
	private RVSCheckTask rvsCheckTask;
	private PauseableHandler handler;
	private MigrationFragment migration;
	private ForceUpdateFragment forceUpdate;
	/**
	 * Static, so every instance shares it; onEnd reads it to decide whether to make a second
	 * retrieveLocation call.
	 */
	public static boolean shouldRetryRetrieveLocation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// set host application's AlertDialog's onDismiss listener
		hostApplicationAlertDialogDismissListener = this;

		super.onCreate(savedInstanceState);

		// Start the logging system
		DebugTrace.start(this);

		clearNotificationActionFromHistory();

		BookmarkClicker.setIsClickerStarted(true);

		// The theme is looked up by name at runtime, as are the layout and the fragment container
		// below.
		setTheme(ResourceUtils.getResourceId(this, "zclicker_SplashTheme", ResourceType.STYLE));

		SharedPreferences prefs =
				getSharedPreferences("jp.co.velralio.tamago.clicker_preferences",
						Context.MODE_PRIVATE);
		BookmarkClicker.initializeWebCookieEnabled(getApplicationContext());
		// The title bar is removed only when pref_is_standalone is stored as false. A missing key
		// counts as standalone. requestWindowFeature must run before setContentView further down.
		if (!prefs.getBoolean("pref_is_standalone",
				true)) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		if (AppUtils.isDeviceRunningMarshmallowAndAbove()) {
			handlePresetMarshmallowPermissions();
		}

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(ResourceUtils.getResourceId(this, "zclicker_activity_splash", ResourceType.LAYOUT));

		DebugTrace.logEventWithLabel(this, DebugKey.APP_LAUNCH, "App Launch");

		// The stored check status is reset before any new server check can set IN_PROGRESS in
		// onStartRVSCheck.
		RVSCheckManager.sharedInstance().resetRVSCheckStatus(this);

		handler = new PauseableHandler(this);

		Intent intent = getIntent();
		if (intent != null) {
			intent.getStringExtra("activity");
		}

		// A restored instance takes the saved first-launch flag. A fresh start sets it only for an
		// ACTION_MAIN launch while MainTabsActivity.hasDisplayedFirstTab is false, and otherwise
		// leaves the flag as it was.
		if (savedInstanceState != null) {
			// Upon restores from a saved instance, restore the appFirstLaunch flag
			BookmarkClicker.setIsAppiraterFirstLaunch(
					savedInstanceState.getBoolean(KEY_APP_FIRST_LAUNCH));
		} else {
			// Determine if we have tag intent or we go through app launcher
			if (intent != null && intent.getAction() != null) {
				if (intent.getAction().equals(Intent.ACTION_MAIN) && !MainTabsActivity.hasDisplayedFirstTab) {
					BookmarkClicker.setIsAppiraterFirstLaunch(true);
				}
			}
		}

		// check db
		if (!DatabaseHelper.isDbOk(getApplicationContext())) {
			dbTask = new DbTask(getApplicationContext(), this);
			dbTask.execute();
		} else {
			isDbTaskCompleted = true;
			onEnd();
		}
	}

	/**
	 * When the activity is relaunched from recents with the "notification_action" action, the
	 * action is blanked so launchNextActivity does not pass it on to the main tabs again.
	 */
	protected final void clearNotificationActionFromHistory() {
		Intent intent = getIntent();
		if (intent != null) {
			if ("notification_action".equals(intent.getAction())) {
				if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
						!= 0) {
					intent.setAction("");
				}
			}
		}
	}

	/**
	 * For each of camera and fine location that is already granted, the matching onboarding page
	 * is marked as shown so launchNextActivity skips it. For location, the same granted check is
	 * also stored as the legacy permission preference.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	protected final void handlePresetMarshmallowPermissions() {

		if (shouldPresetOnboardingAlreadyShown(Manifest.permission.CAMERA)) {
			OnboardingManager.sharedInstance().setOnboardingAlreadyShown(this, "pref_camera_onboarding_already_shown");
		}

		if (shouldPresetOnboardingAlreadyShown(Manifest.permission.ACCESS_FINE_LOCATION)) {
			OnboardingManager.sharedInstance().setOnboardingAlreadyShown(this,
					"pref_location_onboarding_already_shown");

			OnboardingManager.sharedInstance().setLegacyLocationPermissionPreference(
					this, PermissionUtils.isMarshmallowPermissionGranted(this,
							Manifest.permission.ACCESS_FINE_LOCATION));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the current appFirstLaunch flag 
		outState.putBoolean(KEY_APP_FIRST_LAUNCH,
				BookmarkClicker.isAppiraterFirstLaunch());
	}

	public static boolean getShouldRetryLocationRetrieval() {
		return shouldRetryRetrieveLocation;
	}

	public static void setShouldRetryLocationRetrieval(
			boolean shouldRetryRetrieveLocation) {
		SplashActivity.shouldRetryRetrieveLocation = shouldRetryRetrieveLocation;
	}

	// end activity upon receiving db and RVS check completed messages.
	public void onEnd() {
		// isUpgrading is read before being cleared on the next lines, so only the first onEnd
		// after onUpgrade sees an upgrade. Later re-entries from the update callbacks see false.
		boolean isUpgrading = BookmarkClicker.isUpgrading();
		SharedPreferences prefs = getSharedPreferences("jp.co.velralio.tamago.clicker_preferences", Context.MODE_PRIVATE);
		boolean standAloneMode = prefs.getBoolean("pref_is_standalone", true);
		BookmarkClicker.setIsUpgrading(false);

		AppConstants.ForceUpdateMode forceAppUpdateMode = isForceUpdateEnabled();
		// This branch runs only while the update check is pending and the mode is not DEFAULT.
		// After FORCE_UPDATE_PROGRESS_DELAY it either queries the store or, with no network, marks
		// the check done and re-enters onEnd, which then skips this branch. The return keeps the
		// server check from starting until the update check finishes.
		if (!isForceUpdateTaskCompleted && (forceAppUpdateMode != AppConstants.ForceUpdateMode.DEFAULT)) {
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				forceUpdate =  new ForceUpdateFragment();
				forceUpdate.setUpdateMode(forceAppUpdateMode);
				transaction.replace(ResourceUtils.getResourceId(this, "zclicker_fragmentcontainer_splash", ResourceType.VIEW), forceUpdate);
				transaction.commit();

				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
							checkForUpdate();
						} else {
							/* Do normal operations as task is failed */
							isForceUpdateTaskCompleted = true;
							onEnd();
						}
					}
				}, AppConstants.FORCE_UPDATE_PROGRESS_DELAY);
				return;
		}

		// Skip RVS check if the following conditions all meet:
		// 1. standAloneMode is enabled
		// 2. first launch is off
		// 3. not in the middle of upgrade
		if (standAloneMode && !BookmarkClicker.isAppiraterFirstLaunch() && !isUpgrading) {
			isRvsCheckTaskCompleted = true;
			isForceUpdateTaskCompleted = true;

			// Perform cleanup in worker thread
			Thread cleanupThread = new Thread(new Runnable() {
				@Override
				public void run() {
					BookmarkClicker.performCleanup();
				}
			});
			cleanupThread.start();

			// Check if can transition to next screen
			checkIfTransitionToNextScreen();
		} else {
			// Otherwise the server check runs. ModuleID defaults to an empty string. The module ID
			// is put into the server URL only when push is enabled, and a null argument is passed
			// otherwise.
			isForceUpdateTaskCompleted = true;
			SharedPreferences sharedPref = SharedPreferencesUtils.getSharedPref(this);
			String appModuleID = sharedPref.getString("ModuleID", "");
			RVSSendLogs.setRVSAppModule(appModuleID);

			// Set host app's version name for RVS
			try {
				// Get the app version name
				String appVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				RVSSendLogs.setHostAppVersion(appVersionName);

				// Save app's version name in shared pref
				SharedPreferences.Editor sharedPrefsEditor = sharedPref.edit();
				sharedPrefsEditor.putString("pref_rvs_log_app_version_name", appVersionName);
				sharedPrefsEditor.apply();
			} catch (PackageManager.NameNotFoundException e) {
				RVSSendLogs.setHostAppVersion("");
			}

			boolean bCpServerPushEnabled = BookmarkClicker.isPushEnabled(getApplicationContext());

			// Query CP server
			String strCpServerUrl = null;
			if (bCpServerPushEnabled) {
				strCpServerUrl = RVSCheckManager.sharedInstance().buildCpServerUrl(appModuleID);
			} else {
				strCpServerUrl = RVSCheckManager.sharedInstance().buildCpServerUrl(null);
			}

			// The activity is passed in as the task's listener. onStartRVSCheck and onEndRVSCheck
			// are the callbacks this class provides for it.
			rvsCheckTask = new RVSCheckTask(this, this, BookmarkClicker.isPushEnabled(getApplicationContext()), appModuleID, strCpServerUrl);
			rvsCheckTask.execute();

			//retrieve location
			if (LocationRetriever.isGpsEnabled(getApplicationContext())) {
				FusedLocationRetriever locationRetriever = FusedLocationRetriever.sharedInstance(getApplicationContext());
				locationRetriever.retrieveLocation(getApplicationContext());

				if (getShouldRetryLocationRetrieval()) {
					FusedLocationRetriever retryLocationRetriever = FusedLocationRetriever.sharedInstance(getApplicationContext());
					retryLocationRetriever.retrieveLocation(getApplicationContext());
				}
			}
		}
	}

	/**
	 * Uses the Play Core in-app update API. On success the check is marked done. If the fragment
	 * is gone, nothing more happens. If an update is available, the flow stops at the fragment's
	 * shouldUpdate; otherwise onEnd runs again and now takes the server-check path. A failure also
	 * marks the check done and re-enters onEnd.
	 */
	private void checkForUpdate() {
		AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
		appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
			@Override
			public void onSuccess(AppUpdateInfo info) {
				isForceUpdateTaskCompleted = true;

				if (forceUpdate == null) {
					return;
				}

				if (info.updateAvailability()
						== UpdateAvailability.UPDATE_AVAILABLE) {
					forceUpdate.shouldUpdate();

				} else {
					/* No update available, continue normal operations */
					onEnd();
				}
			}
		}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				/* Do normal operations as task is failed */
				isForceUpdateTaskCompleted = true;
				onEnd();
			}
		});
	}

	/**
	 * Reads the EnableForceAppUpdate integer from the raw zclicker_settings resource, asking for a
	 * value between DEFAULT's and OPTIONAL's ordinals with DEFAULT_FORCE_UPDATE_ENABLED's ordinal
	 * as the fallback. The value is mapped back to a constant by index, so the declaration order
	 * of ForceUpdateMode defines what each setting number means.
	 */
	private AppConstants.ForceUpdateMode isForceUpdateEnabled() {
		String settings = (String) ResourceUtils.readRawResource(SplashActivity.this,
						"zclicker_settings");
		int forceAppUpdateEnabled = CustomizableSettingsUtils
				.getCustomizableIntegerInRange(settings,
				"EnableForceAppUpdate",
				AppConstants.DEFAULT_FORCE_UPDATE_ENABLED.ordinal(),
				AppConstants.ForceUpdateMode.DEFAULT.ordinal(),
				AppConstants.ForceUpdateMode.OPTIONAL.ordinal());

		return AppConstants.ForceUpdateMode.values()[forceAppUpdateEnabled];
	}

	/**
	 * Does nothing while an alert or progress dialog is up; those dialogs' hide listeners and
	 * onDismiss call back here later. Both the UI-thread hop and the delay push the flag test past
	 * the current callback. For example, DbTask sets isDbTaskCompleted only after onEnd returns,
	 * yet the delayed test still sees it as true.
	 */
	private void checkIfTransitionToNextScreen() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// Check whether we're still showing an alert dialog or a progress dialog
						AlertDialog alertDialog = HostApplicationDialogManager.getAlertDialog();
						boolean isAlertDialogVisible = (alertDialog != null && alertDialog.isShowing());
						boolean isProgressDialogVisible = (ProgressDialogManager.getProgressDialog() != null);

						if (!(isAlertDialogVisible || isProgressDialogVisible)) {
							// All three tasks must have reported. The db failure case also counts
							// as completed only through onCancel or a disk-space error during a
							// migration.
							if (isDbTaskCompleted && isRvsCheckTaskCompleted && isForceUpdateTaskCompleted) {
								if (isDbTaskError) {
									// The db could not be set up, so stop the clicker instead of
									// moving on to the next screen
									BookmarkClicker.setIsClickerStarted(false);
									RVSLogCaptureManager.sharedInstance().setLogCapturemode(false);
								} else {
									launchNextActivity();
								}

								// finish runs on both the error path and the launch path, but
								// never while any flag is still false. In that case a later
								// completion calls this method again.
								finish();
							}
						}
					}
				}, CHECK_TRANSITION_DELAY);
			}
		});
	}

	/**
	 * Onboarding comes first whenever any page is needed. Below Marshmallow only the RVS logs page
	 * is considered, and the camera and location results are ignored. Without onboarding, either
	 * the push-tag settings screen opens, or the settings are marked as done and the main tabs
	 * open with this intent's extras and action.
	 */
	protected final void launchNextActivity() {
		// check startup wizard
		boolean bCameraOnboarding = OnboardingManager.sharedInstance().shouldShowCameraOnboarding(this);
		boolean bLocationOnboarding = OnboardingManager.sharedInstance().shouldShowLocationOnboarding(this);
		boolean bLocationInternalOnboarding = OnboardingManager.sharedInstance().shouldShowRVSLogsOnboarding(this);

		if (bCameraOnboarding || bLocationOnboarding || bLocationInternalOnboarding) {
			if (AppUtils.isDeviceRunningMarshmallowAndAbove()) {
				ArrayList<OnboardingPage> pages = OnboardingManager.sharedInstance().createOnboardingPages(this,
						bCameraOnboarding, bLocationOnboarding, bLocationInternalOnboarding);
				launchOnboardingActivity(pages);
			} else {
				ArrayList<OnboardingPage> pages = OnboardingManager.sharedInstance().createOnboardingPages(this, bLocationInternalOnboarding);
				launchOnboardingActivity(pages);
			}

			return;
		}

		if (PushTagManager.sharedInstance().shouldShowPushTagInitialSettings(this)) {
			Intent intent = new Intent(this, PushTagInitialSettingsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			PushTagManager.setPushTagInitialSettingsAlreadySet(this, true);
			AppUtils.launchMainTabsActivity(this, getIntent().getExtras(), getIntent().getAction());
		}
	}

	protected final void launchOnboardingActivity(ArrayList<OnboardingPage> pages) {
		// Create intent to start Onboarding activity
		Intent i = new Intent(this, OnboardingActivity.class);
		// CLEAR_TASK together with CLEAR_TOP asks for the existing task to be cleared when
		// onboarding opens. The pages travel as a parcelable list under "onboarding_content".
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.putParcelableArrayListExtra("onboarding_content", pages);
		startActivity(i);
	}

	@TargetApi(Build.VERSION_CODES.M)
	protected final boolean shouldPresetOnboardingAlreadyShown(String permission) {
		return PermissionUtils.isMarshmallowPermissionGranted(this, permission);
	}


	public void onDismiss(DialogInterface dialog) {
		// Only a dismissal of the host application's alert counts, and only after all three tasks
		// are done. Earlier dismissals are ignored because the task that completes last triggers
		// the check itself.
		if (dialog == HostApplicationDialogManager.getAlertDialog() && isDbTaskCompleted && isRvsCheckTaskCompleted && isForceUpdateTaskCompleted) {
			checkIfTransitionToNextScreen();
		}
	}

	public void onError(boolean bIsDiskSpaceError) {

		// The error flag is set before any completion flag, so the transition check stops the
		// clicker instead of launching. The activity passes itself for the dialog's listener
		// parameters, so its onClick and onCancel handle the user's choice.
		isDbTaskError = true;

		// A disk-space error is shown by the migration fragment when one exists. Every other case
		// shows the error dialog.
		if (migration != null && bIsDiskSpaceError) {
			// Only a disk-space error during a migration marks the db task completed. Any other
			// error leaves it incomplete until the dialog's negative button reruns the task or the
			// dialog is cancelled.
			isDbTaskCompleted = true;
			migration.onError();
		} else {
			// show error dialog
			AlertUtils
					.showErrorDialog(
							this,
							this,
							this,
							getString(ResourceUtils
									.getResourceId(
											this,
											"zclicker_ids_err_msg_migration_failed_unrecoverable",
											ResourceType.STRING)));
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.content.DialogInterface.OnClickListener#onClick(android.content
	 * .DialogInterface, int)
	 */
	public void onClick(DialogInterface dialog, int which) {
		// The negative button deletes the database and starts a fresh DbTask, which goes through
		// the same success and error handling again. Other buttons do nothing here.
		if (which == DialogInterface.BUTTON_NEGATIVE) {
			DatabaseHelper.removeDatabase(this);
			dbTask = new DbTask(getApplicationContext(), this);
			dbTask.execute();
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.content.DialogInterface.OnCancelListener#onCancel(android.content
	 * .DialogInterface)
	 */
	public void onCancel(DialogInterface dialog) {
		// terminate application
		isRvsCheckTaskCompleted = true;
		// Setting all three flags lets the transition check proceed. Because onError already set
		// isDbTaskError, it stops the clicker and finishes instead of launching the next screen.
		isDbTaskCompleted = true;
		isForceUpdateTaskCompleted = true;
		checkIfTransitionToNextScreen();
	}

	@Override
	public void onBackPressed() {
		// Leaving the splash screen marks the clicker stopped and turns log capture off, as the
		// database-error exit does.
		super.onBackPressed();
		//Stop App
		BookmarkClicker.setIsClickerStarted(false);
		RVSLogCaptureManager.sharedInstance().setLogCapturemode(false);
	}

	/**
	 * A non-static inner task that holds weak references to the contexts, so a destroyed activity
	 * is not kept alive. onPostExecute and onStartUpgrade cast the activity reference to
	 * SplashActivity, so only a SplashActivity may be passed in.
	 */
	public class DbTask extends AsyncTask<Void, Void, Void> implements DatabaseHelper.DbHelperListener {

		/** Application context. */
		WeakReference<Context> appContextRef;

		WeakReference<Activity> activityRef;

		boolean isSuccessful = false;
		boolean isDiskSpaceError = false;

		/**
		 * Constructor.
		 */
		public DbTask(Context appContext, Activity activity) {
			super();
			appContextRef = new WeakReference<Context>(appContext);
			activityRef = new WeakReference<Activity>(activity);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The database is checked again on the worker thread, and initializeDatabase gets
				// this task as its listener so onStartUpgrade can show the migration screen. Any
				// exception counts as a failure, and only SQLiteFullException is flagged as a
				// disk-space error.
				if (!DatabaseHelper.isDbOk(appContextRef.get())) {
					BookmarkClicker.initializeDatabase(appContextRef.get(), this);
				}
				isSuccessful = true;
			} catch (Exception e) {
				isSuccessful = false;
				if (e instanceof SQLiteFullException) {
					isDiskSpaceError = true;
				} else {
					isDiskSpaceError = false;
				}
			}
			return null;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Check if task is cancelled, i.e. app is backgrounded before this task completes
			// If backgrounded, skip the following steps
			if (!isCancelled() && appContextRef.get() != null) {
				// Get the enclosing activity
				SplashActivity splashActivityRef = (SplashActivity) activityRef.get();

				// On success, the current database version is saved with commit, which writes
				// synchronously, before onEnd starts the next phase. The flags are updated after
				// onEnd returns; checkIfTransitionToNextScreen defers its test, so it still sees
				// them.
				if (isSuccessful) {
					// Write the db version down
					SharedPreferences sharedPref =
							appContextRef.get().getSharedPreferences("jp.co.velralio.tamago.clicker_preferences", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putInt("pref_key_db", DatabaseHelper
							.getDatabaseVersion());
					editor.commit();

					splashActivityRef.onEnd();
					splashActivityRef.isDbTaskError = false;
					splashActivityRef.isDbTaskCompleted = true;

				} else {
					splashActivityRef.onError(isDiskSpaceError);
				}
			}
			// Remove listener
			DatabaseHelper.getInstance().removeListener();
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see DatabaseHelper.DbHelperListener#
		 * onStartCreate()
		 */
		@Override
		public void onStartCreate() {
			// Do nothing
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see DatabaseHelper.DbHelperListener#
		 * onStopCreate()
		 */
		@Override
		public void onStopCreate() {
			// Do nothing
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see DatabaseHelper.DbHelperListener#
		 * onStartUpgrade()
		 */
		@Override
		public void onStartUpgrade() {
			// Check if task is cancelled, i.e. app is backgrounded before this task completes
			// If backgrounded, abort whatever the subsequent following steps are
			if (isCancelled() || appContextRef.get() == null) {
				// A cancelled task or a cleared context skips the migration screen, so a destroyed
				// activity is not touched.
				return;
			}

	        SplashActivity splashActivityRef = (SplashActivity) activityRef.get();
			splashActivityRef.onUpgrade();
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see DatabaseHelper.DbHelperListener#
		 * onStopUpgrade()
		 */
		@Override
		public void onStopUpgrade() {
			// Do nothing
		}
	}

	/**
	 * Clears URL scheme values, and sets the upgrading flag that sends onEnd down the server-check
	 * path. It also shows the MigrationFragment; onError relies on that fragment being non-null to
	 * route disk-space errors to it.
	 */
	public void onUpgrade() {

		UrlSchemeManager.getInstance().resetUrlSchemeValues();
		BookmarkClicker.setIsUpgrading(true);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		migration = new MigrationFragment();
		transaction.replace(ResourceUtils.getResourceId(this, "zclicker_fragmentcontainer_splash", ResourceType.VIEW),
				migration);
		transaction.commit();
	}

	public void onStartRVSCheck() {
		// The IN_PROGRESS status is stored immediately, while the fragment change goes through the
		// handler so it follows the activity's pause state.
		RVSCheckManager.sharedInstance().setRVSCheckStatus(RVSCheckManager.RVSCheckStatus.IN_PROGRESS, (Context) this);
		if (handler != null) {
			handler.sendEmptyMessage(MSG_START_RVS_CHECK);
		}
	}

	public boolean storeMessage(Message message) {
		return true;
	}

	public void processMessage(Message msg) {
		switch (msg.what) {
			// Replaces the splash container with the server-check fragment.
			case MSG_START_RVS_CHECK: {
				FragmentTransaction transaction = getSupportFragmentManager()
						.beginTransaction();
				RVSCheckFragment check = new RVSCheckFragment();
				transaction.replace(ResourceUtils.getResourceId(this, "zclicker_fragmentcontainer_splash",ResourceType.VIEW), check);
				transaction.commit();
			}
			break;

			case MSG_END_RVS_CHECK: {
				checkIfTransitionToNextScreen();
			}
			break;
		}
	}

	public void onEndRVSCheck(RVSCheckManager.RVSCheckStatus status, boolean bFirstLaunch) {
		// The completion flag is set before the handler message is sent, so the transition check
		// it triggers sees the check as done.
		isRvsCheckTaskCompleted = true;

		RVSCheckManager.sharedInstance().setRVSCheckStatus(status, this);
		RVSCheckManager.sharedInstance().setCpServerPushEnabled(bFirstLaunch, this);
		// The launch tracking event is sent only on a first launch while one is pending. In every
		// other case the pending flag is cleared so it is not sent later.
		if (bFirstLaunch && NotificationsManager.sharedInstance().shouldSendTrackEventOnStartup()) {
			NotificationsManager.sharedInstance().sendLaunchTrackEvent(getApplicationContext());
		} else {
			NotificationsManager.sharedInstance().setShouldSendTrackEventOnStartup(false);
		}

		if (handler != null) {
			handler.sendEmptyMessage(MSG_END_RVS_CHECK);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (handler != null) {
			// Pausing the handler with the activity keeps fragment changes from messages out of
			// the paused state; onResume resumes it.
			handler.pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (handler != null) {
			handler.resume();
		}
	}

	@Override
	public void showProgressDialog(String title, String message,
			String getMaxInitMessage) {
		ProgressDialogManager.showProgressDialog(this, title, message,
				getMaxInitMessage);
		// The transition check skips its work while a progress dialog exists, so hiding it
		// rechecks once all three tasks are done.
		ProgressDialogManager
				.setHideProgressDialogListener(new ProgressDialogManager.HideProgressDialogListener() {

					@Override
					public void onHideProgressDialog() {
						if (isDbTaskCompleted && isRvsCheckTaskCompleted && isForceUpdateTaskCompleted) {
							checkIfTransitionToNextScreen();
						}
					}
				});
	}

	@Override
	public void showAlertDialog() {
		HostApplicationDialogManager
				.showAlertDialog(this, hostApplicationAlertDialogDismissListener);
		// Mirrors the progress-dialog case: hiding the host alert rechecks the transition once all
		// three tasks are done.
		HostApplicationDialogManager
				.setHideAlertDialogListener(new HostApplicationDialogManager.HideAlertDialogListener() {

					@Override
					public void onHideAlertDialog() {
						if (isDbTaskCompleted && isRvsCheckTaskCompleted && isForceUpdateTaskCompleted) {
							checkIfTransitionToNextScreen();
						}
					}
				});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (dbTask != null) {
			// Cancelling makes the tasks' isCancelled checks skip their callbacks into this
			// activity. Pending handler messages are dropped, and DebugTrace.reset matches the
			// start call in onCreate.
			dbTask.cancel(true);
		}
		if (rvsCheckTask != null) {
			rvsCheckTask.cancel(true);
		}
		if (handler != null) {
			//Remove pending data from th queue
			handler.removeCallbacksAndMessages(null);
		}
		DebugTrace.reset();
	}

}
