package jp.co.velralio.tamago.clicker.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.growthpush.GrowthPush;
import com.growthpush.model.ClientV4;
import com.growthpush.model.Environment;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.db.NotificationItemHelper;
import jp.co.velralio.tamago.clicker.controller.onboarding.OnboardingManager;
import jp.co.velralio.tamago.clicker.controller.push.NotificationsConstants;
import jp.co.velralio.tamago.clicker.controller.push.PushTagManager;
import jp.co.velralio.tamago.clicker.controller.rvs.servercheck.RVSCheckManager;
import jp.co.velralio.tamago.clicker.controller.util.StringUtils;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.SharedPreferencesUtils;
import jp.co.velralio.tamago.clicker.model.NotificationItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The NotificationsManager class will manage everything related to notifications, including growthpush, notification center.
 */
public class NotificationsManager {
    private static final String TAG = "NotificationsManager";

    /**
     * Static rather than per-instance. It is set true when a notification arrives before the
     * clicker has started, and cleared by sendLaunchTrackEvent before that method checks whether
     * to send.
     */
    private static boolean shouldSendTrackEvent = false;

    public static final String NOTIFICATION_READ_BROADCAST_ID = "notification_read";
    public static final String NOTIFICATIONS_UPDATED_BROADCAST_ID = "notifications_updated";
    public static final String NOTIFICATIONS_NAV_NEXT_BROADCAST_ID = "notifications_nav_next";
    public static final String NOTIFICATIONS_NAV_PREV_BROADCAST_ID = "notifications_nav_prev";
    public static final String NOTIFICATIONS_NAV_DELETED_BROADCAST_ID = "notifications_nav_deleted";

    private static Context applicationContext;
    /**
     * Created on the first sharedInstance call, not at class load.
     */
    private static NotificationsManager _instance;
    private boolean bgNotificationReceived = false;

    private NotificationsManager() {
    }

    /**
     * Stores the application context used by this manager
     *
     * @param applicationContext to store for use across the app
     */
    public static void init(Context applicationContext) {
        // broadcast and getGrowthPushDeviceToken do nothing useful until this runs.
        // initializeGrowthPush passes the stored context on without a null check.
        NotificationsManager.applicationContext = applicationContext;
    }

    public static NotificationsManager sharedInstance() {
        if (_instance == null) {
            _instance = new NotificationsManager();
        }
        return _instance;
    }

    /**
     * Sends a local broadcast with the given id, used to notify components
     * about events in the Notifications center.
     *
     * @param id notification type
     */
    public void broadcast(String id) {
        if (applicationContext == null) {
            return;
        }

        Intent intent = new Intent(id);
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);
    }

    /**
     * Deletes notification item from the database given an id
     *
     * @param id to be used for retrieval/deletion of database entry for notification items
     */
    public void deleteNotificationItem(int id) {
        NotificationItemHelper.deleteNotification(id);
    }

    /**
     * Returns the GrowthPush device token if push notifications are enabled
     *
     * @return the device token, or null if unavailable
     */
    public String getGrowthPushDeviceToken() {
        String deviceToken = null;
        // The token is read only when push is enabled; otherwise the result is null.
        if (applicationContext != null && BookmarkClicker.isPushEnabled(applicationContext)) {
            try {
                ClientV4 clientV4 = ClientV4.load();
                if (clientV4 != null) {
                    deviceToken = clientV4.getToken();
                }
            } catch (IllegalStateException e) {
                return deviceToken;
            } catch (NoClassDefFoundError ee) {
                return deviceToken;
            }
        }
        return deviceToken;
    }

    /**
     * Obtains the notification id from the payload
     *
     * @param payloadJSON from growthpush notification body
     * @return unique notification id
     */
    public int getIdFromNotifJSON(String payloadJSON) {
        // -1 means no id. It is returned for a null or empty payload, malformed JSON, or a missing
        // or non-numeric "notificationId". For example, {"notificationId":42} gives 42,
        // {"notificationId":"42"} also gives 42, and {"notificationId":"abc"} gives -1.
        int id = NotificationsConstants.INVALID_NOTIFICATION_ID;
        try {
            if (payloadJSON != null && !payloadJSON.isEmpty()) {
                JSONObject notifData = new JSONObject(payloadJSON);
                id = notifData.getInt("notificationId");
            }
        } catch (JSONException ex) {
        }
        return id;
    }

    /**
     * Retrieves the latest notification items
     * @return list of NotificationItem
     */
    public ArrayList<NotificationItem> getLatestNotificationsFromDatabase() {
        return NotificationItemHelper.getLatestNotifications();
    }

    /**
     * Returns the notifiction item from ID
     * @param id : int
     * @return Notification Item
     */
    public NotificationItem getNotificationItem (int id) {
        return NotificationItemHelper.getNotificationItem(id);
    }

    /**
     * Returns the unread notification count
     * @return the unread notification count.
     */
    public int getUnreadNotificationCount () {
        return NotificationItemHelper.getUnreadNotificationCount();
    }

    /**
     * Initializes GrowthPush instance
     */
    public void initializeGrowthPush() {
        // Check if push notification is set to enabled
        if (BookmarkClicker.isPushEnabled(NotificationsManager.applicationContext) == false) {
            return;
        }
        String applicationId = null;
        String registrationId = null;
        String secretKey = null;
        boolean debugFlag = false;

        final SharedPreferences sharedPref = SharedPreferencesUtils.getSharedPref(NotificationsManager.applicationContext);

        secretKey = sharedPref.getString("pref_notifications_secret_key", null);
        applicationId = sharedPref.getString("pref_notifications_app_id", null);
        registrationId = sharedPref.getString("pref_google_cloud_sender_id", null);
        debugFlag = sharedPref.getBoolean("pref_is_notif_debug", false);

        // Check if init params are not valid
        if (!StringUtils.isValidString(secretKey) || !StringUtils.isValidString(applicationId) || !StringUtils.isValidString(registrationId)) {
            // If any of the three values is missing, GrowthPush is not initialized, no
            // registration is requested and no "Launch" event is sent.
            return;
        }

        // Init growth push configs
        GrowthPush.getInstance().initialize(NotificationsManager.applicationContext, applicationId, secretKey, debugFlag ? Environment.development : Environment.production);
        // Register for growth push notifications
        GrowthPush.getInstance().requestRegistrationId();

        // Sent on every successful initialization. The userId tag is set only when a device UUID
        // is available.
        GrowthPush.getInstance().trackEvent("Launch");
        UUID deviceUUID = BookmarkClicker.getDeviceUUID();
        if (deviceUUID != null) {
            GrowthPush.getInstance().setTag("userId", deviceUUID.toString());
        }
    }

    /**
     * This method indicates whether a notification was received to enable app to handle it accordingly
     * @return true if notification was received
     */
    public boolean isBgNotificationReceived() {
        return bgNotificationReceived;
    }

    /**
     * Saves a notification to the database
     *
     * @param bundle Extended data from push notifications
     * @param isRead flag to indicate if notification was read
     * @return NotificationItem
     */
    public NotificationItem saveNotificationItem(Bundle bundle, boolean isRead) {
        NotificationItem item = null;
        int id = NotificationsConstants.INVALID_NOTIFICATION_ID;

        // Check if growthpush or message bundle extras are empty
        if (bundle == null || bundle.isEmpty() || !bundle.containsKey("growthpush") || !bundle.containsKey("message")) {
            // Both "growthpush" and "message" must be present; otherwise nothing is saved and null
            // is returned.
            return item;
        }

        // Get notification data
        id = getIdFromNotifJSON(bundle.getString("growthpush"));
        // Check if no id was found, return
        if (id == NotificationsConstants.INVALID_NOTIFICATION_ID) {
            // -1 means the payload had no usable notificationId, so nothing is stored.
            return item;
        }

        // Get notification extras
        String url = bundle.containsKey("url") ? bundle.getString("url") : "";
        // A missing "url" key is stored as an empty string rather than null.
        String message = bundle.getString("message");
        // Records when the item is saved on the device, in milliseconds since the epoch.
        long timestamp = new Date().getTime();

        // Save notification item
        item = new NotificationItem(id, message, timestamp, isRead, url);
        NotificationItemHelper.saveNotificationItem(item);

        return item;
    }

    /**
     * Sends the "Launch via push notification" track event if CpServer push is enabled
     *
     * @param context is the current activity/context
     */
    public void sendLaunchTrackEvent(Context context) {
        // Cleared first and unconditionally, so the event is sent at most once per time the flag
        // is set, even if CpServer push is disabled.
        setShouldSendTrackEventOnStartup(false);

        if (RVSCheckManager.sharedInstance().isCpServerPushEnabled(context)) {
            GrowthPush.getInstance().trackEvent("Launch via push notification");
        }
    }

    /**
     * Sets whether a notification was received in the background
     *
     * @param bgNotificationReceived sets whether the device received a notification
     */
    public void setBgNotificationReceived(boolean bgNotificationReceived) {
        this.bgNotificationReceived = bgNotificationReceived;
    }

    /**
     * Marks the notificationItem object correlated to the sent id in the parameters as "read"
     *
     * @param id for the notificationItem object
     */
    public void setNotificationItemRead(int id) {
        NotificationItemHelper.setNotificationItemRead(id);
    }

    /**
     * Offers a way to send the Launch & Launch via notification events
     *
     * @param value is in case we want to disable/enable this event
     */
    public void setShouldSendTrackEventOnStartup(boolean value) {
        NotificationsManager.shouldSendTrackEvent = value;
    }

    /**
     * Offers a way to get the state of should TrackEvent be sent to growthpush or not
     *
     * @return boolean value representing the state
     */
    public boolean shouldSendTrackEventOnStartup() {
        return shouldSendTrackEvent;
    }

    /**
     * Launches the main app from some place else, such as the Notifications Center
     *
     * @param context        of the parent app
     * @param showLoadMdm    whether the splash screen may be launched when the clicker is not started
     * @param bundleDataFromIntent data passed on to the launched activity
     */
    public void startClickerFromNotification(Activity context, boolean showLoadMdm, Bundle bundleDataFromIntent) {

        // With no activity, nothing is launched and no flag changes.
        if (context == null) {
            return;
        }

        //When clicker is already started
        if (BookmarkClicker.getIsClickerStarted()) {

            // Send Launch via push notification track event
            sendLaunchTrackEvent(context);

            boolean shouldShowCameraOnboarding = OnboardingManager.sharedInstance().shouldShowCameraOnboarding(context);
            boolean shouldShowLocationOnboarding = OnboardingManager.sharedInstance().shouldShowLocationOnboarding(context);
            boolean shouldShowPushTagInitialSettings = PushTagManager.sharedInstance().shouldShowPushTagInitialSettings(context);

            // Camera and location onboarding only count on Marshmallow and above; push tag initial
            // settings count on every version.
            boolean shouldOnboardingShow = AppUtils.isDeviceRunningMarshmallowAndAbove() && (shouldShowCameraOnboarding || shouldShowLocationOnboarding);

            // The splash screen handles pending onboarding or push tag settings. Otherwise those
            // settings are marked as done before the main tabs open directly.
            if (shouldOnboardingShow || shouldShowPushTagInitialSettings) {
                // Launch splash screen
                ClickerSDK.launchSplashActivity(context, bundleDataFromIntent, true, true);
            } else {
                // Mark the Push Tag Initial Settings as already set
                PushTagManager.setPushTagInitialSettingsAlreadySet(context, true);

                AppUtils.launchMainTabsActivity(context, bundleDataFromIntent, "notification_action");
            }

        } else {
            // Records that a launch from a notification is pending, so it can be read through
            // shouldSendTrackEventOnStartup after startup.
            setShouldSendTrackEventOnStartup(true);

            //Starting the host app from notification center, so that clicker gets initialized if it is not already started.
            final SharedPreferences sharedPref = SharedPreferencesUtils.getSharedPref(context);
            if (showLoadMdm) {
                // The splash screen is used only when no "ini_error_msg_id" is stored. If that key
                // exists, or showLoadMdm is false, the host app is launched instead.
                if (!sharedPref.contains("ini_error_msg_id")) {
                    ClickerSDK.launchSplashActivity(context, bundleDataFromIntent, true, true);
                } else {
                    ClickerSDK.launchHostApp(context);
                }
            } else {
                ClickerSDK.launchHostApp(context);
            }
        }
    }
}
