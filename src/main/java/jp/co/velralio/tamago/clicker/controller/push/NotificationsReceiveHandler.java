package jp.co.velralio.tamago.clicker.controller.push;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.growthbeat.utils.PermissionUtils;
import com.growthpush.handler.ReceiveHandler;
import com.growthpush.view.DialogType;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.db.DatabaseHelper;
import jp.co.velralio.tamago.clicker.controller.onboarding.OnboardingManager;
import jp.co.velralio.tamago.clicker.controller.util.StringUtils;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.SharedPreferencesUtils;
import jp.co.velralio.tamago.clicker.sdk.NotificationsManager;
import jp.co.velralio.tamago.clicker.view.NotificationsHandlerActivity;

/**
 * Validates incoming GrowthPush payloads, stores them and posts at most one local notification per
 * slot. Both slots share the tag "GrowthPush" plus the package name and differ only by ID: 1 for
 * background, 999 for foreground.
 */
public class NotificationsReceiveHandler implements ReceiveHandler {

	private static final String TAG = NotificationsReceiveHandler.class.getSimpleName();

	public static final int FOREGROUND_NOTIF_ID = 999;
	public static final String DIALOG_TYPE_INTENT_KEY = "dialogType";
	public static final String GROWTHPUSH_NOTIFICATION_KEY = "GrowthPush";
	public static final String SOUND_INTENT_KEY = "sound";

	private static final int BACKGROUND_NOTIF_ID = 1;
	private static final int FOREGROUND_NOTIF_CANCELLATION_TIMEOUT = 2000;
	private static final String LATEST_NOTIF_CHANNEL_ID = "latest_notif_channel_id";

	private Callback callback;

	public NotificationsReceiveHandler(Context context) {
		super();
		callback = new Callback();

		// Create single notifications channel for all app notifications on Devices Running Android Oreo and above
		if (AppUtils.isDeviceRunningOreoAndAbove()) {
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			String name = context.getResources().getString(ResourceUtils.getResourceId(context, "zclicker_ids_lbl_notif_channel", ResourceType.STRING));

			// Using NotificationManager.IMPORTANCE_HIGH will ensure that foreground notifications use the Heads-up UI.
			NotificationChannel channel = new NotificationChannel(LATEST_NOTIF_CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
			// Creating a channel whose ID already exists only updates its name. The importance
			// given here takes effect only on first creation, so changing it later needs a new
			// channel ID.
			notificationManager.createNotificationChannel(channel);
		}
	}


	public void onReceive(final Context context, final Intent intent) {

		// If camera or location onboarding isn't complete, ignore any notification receipts
		boolean shouldConsumeNotification = true;
		if (AppUtils.isDeviceRunningMarshmallowAndAbove() &&
				(OnboardingManager.sharedInstance().shouldShowCameraOnboarding(context)
					|| OnboardingManager.sharedInstance().shouldShowLocationOnboarding(context))) {
			// A skipped payload is neither saved nor shown, and nothing here keeps it for later.
			shouldConsumeNotification = false;
		}

		if (context != null && shouldConsumeNotification) {

			// All three must hold: a usable database, a payload with "growthpush" and a valid
			// "message", and push enabled. Otherwise the payload is dropped silently.
			if (DatabaseHelper.isDbOk(context.getApplicationContext()) && isIntentValid(intent) && BookmarkClicker.isPushEnabled(context)) {

				// Check if app is in background
				boolean isAppInBg = AppLifeCycleCallback.sharedInstance().isBackground();

				// Save the received notification locally, regardless of whether the app is visible
				try {
					boolean isRead = false;
					Bundle bundle = intent.getExtras();
					// Saving comes first. A failure returns before any notification is posted or
					// broadcast sent, so nothing is shown that was not stored.
					NotificationsManager.sharedInstance().saveNotificationItem(bundle, isRead);
				} catch (Exception ex) {
					Log.w(TAG, String.format(Locale.getDefault(), "Failed to save notifications. Error: %s", ex.getMessage()));
					return;
				}

				if (isAppInBg) {
					// App is in background, so add a "background notification"
					addNotification(context, intent, false);
					NotificationsManager.sharedInstance().setBgNotificationReceived(true);
				} else {
					// App is in foreground. update UI with fresh data
					NotificationsManager.sharedInstance().broadcast("notifications_updated");

					// Add a transitionary foreground notification.
					addNotification(context, intent, true);
				}
			}

		}

	}


	/**
	 * Posts a single local notification, either as a foreground or as a background notification
	 */
	protected void addNotification(Context context, Intent intent, boolean isForeground) {

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Cancel the background notification before generating the new one.
		notificationManager.cancel(GROWTHPUSH_NOTIFICATION_KEY + context.getPackageName(), BACKGROUND_NOTIF_ID);

		// This can return null when the bundle lacks "message". Callers reach here only after
		// isIntentValid has checked that key.
		Notification notification = generateNotification(context, intent.getExtras(), isForeground);
		String foregroundNotificationTag = GROWTHPUSH_NOTIFICATION_KEY + context.getPackageName();

		if (isForeground) {
			notificationManager.notify(foregroundNotificationTag, FOREGROUND_NOTIF_ID, notification);

			// A foreground notification would otherwise stay around as an entry, so it is
			// cancelled after a short delay, leaving time for it to be shown as a banner.
			cancelNotificationEntryFromBanner(notificationManager, context, foregroundNotificationTag);

		} else {
			// The background path also removes any foreground entry still waiting for its timed
			// cancel, so only the background notification remains.
			notificationManager.cancel(GROWTHPUSH_NOTIFICATION_KEY + context.getPackageName(), FOREGROUND_NOTIF_ID);
			notificationManager.notify(GROWTHPUSH_NOTIFICATION_KEY + context.getPackageName(), BACKGROUND_NOTIF_ID, notification);
		}
	}


	/**
	 * Returns null when context or bundle is null or the bundle has no "message" key.
	 */
	@SuppressLint("RestrictedApi")
	protected Notification generateNotification(Context context, Bundle bundle, boolean isForeground) {

		Notification notification = null;

		if (context != null && bundle != null && bundle.containsKey("message")) {

			@SuppressLint("RestrictedApi") NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

			boolean sound;
			if (bundle.containsKey("sound")) {
				// Boolean.valueOf yields true only for "true" in any letter case. Values such as
				// "1" or "yes" give false, so sound plays only on an explicit "true".
				sound = Boolean.valueOf(bundle.getString("sound"));
			} else {
				sound = false; // 指定なし = false
			}

			setupNotificationBuilderUI(context, builder, bundle.getString("message"), sound);

			if (isForeground) {
				// Set maximum priority for older Android versions.
				builder.setPriority(NotificationCompat.PRIORITY_MAX);
			} else {
				// Only background notifications get the pending intent from
				// createNotificationIntent.
				builder.setContentIntent(createNotificationIntent(context, bundle));
			}

			// Set notification channel for Android Oreo and higher.
			if (AppUtils.isDeviceRunningOreoAndAbove()) {
				builder.setChannelId(LATEST_NOTIF_CHANNEL_ID);
			}


			notification = builder.build();

		}

		// May be null; see the conditions at the top of this method.
		return notification;
	}

	public Callback getCallback() {
		return callback;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public static class Callback {

		public void onOpen(Activity activity, Intent intent) {
			// Defaults to false when the preference was never stored.
			boolean isStandalone = SharedPreferencesUtils.getSharedPref(activity).getBoolean("pref_is_standalone", false);
			NotificationsManager.sharedInstance().startClickerFromNotification(activity, isStandalone, intent.getExtras());
		}

	}

	/**
	 * Creates a pending intent that opens NotificationsHandlerActivity
	 */
	private PendingIntent createNotificationIntent(Context context, Bundle bundle) {
		Intent intent = new Intent(context, NotificationsHandlerActivity.class);
		intent.putExtras(bundle);
		// Set after putExtras, so it overrides any "dialogType" the payload carried.
		intent.putExtra(NotificationsReceiveHandler.DIALOG_TYPE_INTENT_KEY, DialogType.none.toString());
		intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

		// Request code 0 with FLAG_CANCEL_CURRENT means each call cancels the previous pending
		// intent and makes a new one with the latest extras. An older notification still shown can
		// no longer open anything.
		return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * Verifies if Intent is valid and useful
	 */
	private boolean isIntentValid(Intent intent) {

		// A null intent or missing extras gives false without throwing. "message" is checked only
		// when "growthpush" is present.
		boolean hasGrowthpushKey = intent != null && intent.getExtras() != null  && intent.getExtras().containsKey("growthpush");
		boolean hasMessageKey = hasGrowthpushKey && intent.getExtras().containsKey("message");
		boolean jsonMessageIsValid = hasMessageKey && StringUtils.isValidString(intent.getExtras().getString("message"));

		return (hasGrowthpushKey && jsonMessageIsValid);
	}

	/**
	 * Sets up the UI for the notification
	 */
	@SuppressLint("RestrictedApi")
	private void setupNotificationBuilderUI(Context context, NotificationCompat.Builder builder, String message, boolean sound) {

		String appName = context.getResources().getString(ResourceUtils.getResourceId(context, "zclicker_ids_lbl_short_app_name", ResourceType.STRING));
		int defaults;

		builder.setTicker(message);

		int notificationIcon = ResourceUtils.getResourceId(context, "zclicker_push_icon", ResourceType.DRAWABLE);
		builder.setSmallIcon(notificationIcon);

		int notificationColor = ResourceUtils.getResourceId(context, "zclicker_notification_icon_bg_color", ResourceType.COLOR);
		builder.setColor(context.getResources().getColor(notificationColor));

		builder.setContentTitle(appName);
		builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
		builder.setContentText(message);
		builder.setWhen(System.currentTimeMillis());
		// Auto-cancel removes the entry once the user taps it.
		builder.setAutoCancel(true);

		// Vibration is requested only when VIBRATE is granted, while lights are always on. For
		// example, without the permission and with sound, defaults = DEFAULT_LIGHTS |
		// DEFAULT_SOUND.
		if (PermissionUtils.permitted(context, Manifest.permission.VIBRATE)) {
			defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
		} else {
			defaults = Notification.DEFAULT_LIGHTS;
		}
		if (sound) {
			defaults |= Notification.DEFAULT_SOUND;
		}
		builder.setDefaults(defaults);
	}

	/**
	 * Cancels the foreground notification with the given tag after a short delay
	 */
	public static void cancelNotificationEntryFromBanner(final NotificationManager noticeMgr, Context context, final String tag) {

		// Setup cancellation using timer
		final Timer timer = new Timer();
		// The task runs once after 2000 ms and cancels by tag and FOREGROUND_NOTIF_ID. It removes
		// whatever notification holds that slot at that moment, including one posted after this
		// call.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				noticeMgr.cancel(tag, FOREGROUND_NOTIF_ID);
				timer.cancel();
			}
		}, FOREGROUND_NOTIF_CANCELLATION_TIMEOUT);

	}

}
