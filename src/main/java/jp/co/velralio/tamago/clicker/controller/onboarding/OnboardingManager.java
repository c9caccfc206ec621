package jp.co.velralio.tamago.clicker.controller.onboarding;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.CustomizableSettingsUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.SharedPreferencesUtils;

/**
 * A class to retrieve values related to the onboarding feature.
 */
public class OnboardingManager {
    protected static final String CAMERA_ALLOW_ACCESS_BTN_TEXT_STRING_ID = "zclicker_ids_lbl_onboarding_allow_camera_access";
    protected static final String LOCATION_ALLOW_ACCESS_BTN_TEXT_STRING_ID = "zclicker_ids_lbl_onboarding_allow_location_access";
    protected static final String RVS_LOGS_ACCEPT_BTN_TEXT_STRING_ID = "zclicker_ids_lbl_onboarding_accept_privacy_policy";
    protected static final String INTRO_STRING_ID = "zclicker_ids_lbl_permission_alert_description";
    protected static final String CAMERA_DESC_STRING_ID = "zclicker_ids_msg_onboarding_camera_info";
    protected static final String RVS_LOGS_DESC_STRING_ID = "zclicker_ids_lbl_onboarding_privacy_policy_overview";
    protected static final String LOCATION_DESC_STRING_ID = "zclicker_ids_msg_onboarding_location_info";
    protected static final String RVS_LOGS_URL_LINK_TEXT_STRING_ID = "zclicker_ids_lbl_onboarding_privacy_policy_link";
    public static final String ASK_RVS_LOGS_PERMISSION_BROADCAST_MANAGER_ID = "broadcast_ask_rvs_logs_permission";
    public static final String ASK_CAMERA_PERMISSION_BROADCAST_MANAGER_ID = "broadcast_ask_camera_permission";
    public static final String ASK_LOCATION_PERMISSION_BROADCAST_MANAGER_ID = "broadcast_ask_location_permission";
    public static final String BUTTON_BROADCAST_MANAGER_ID = "button_broadcast_manager_id";
    public static final String BUTTON_TEXT_ARG_ID = "button_text";
    public static final String BUTTON_CANCEL_TEXT_ARG_ID = "cancel_text";
    public static final String DESCRIPTION_TEXT_ARG_ID = "description_text";
    public static final String URL_LINK_TEXT_ARG_ID = "url_link_text";
    /**
     * Created lazily by sharedInstance(). The private constructor keeps this the only instance.
     */
    private static OnboardingManager onboardingManager;

    private OnboardingManager() {
    }

    /**
     * Gets the instance of this class.
     *
     * @return The unique instance of the class.
     */
    public static OnboardingManager sharedInstance() {
        // Created on the first call; every later call returns that same object.
        if (onboardingManager == null) {
            onboardingManager = new OnboardingManager();
        }
        return onboardingManager;
    }

    /**
     * Creates the pages to show during onboarding.
     *
     * @param context      The application context.
     * @param shouldShowRvs <code> true </code> if it is necessary to show the RVS page.
     * @return A list containing the pages to show.
     */
    public ArrayList<OnboardingPage> createOnboardingPages(Context context, boolean shouldShowRvs) {
        // Only the RVS page can appear here, and the intro page is never added. If shouldShowRvs
        // is false the list is empty, never null. context is not used.
        ArrayList<OnboardingPage> arrayList = new ArrayList<>();
        if (shouldShowRvs) {
            arrayList.add(new OnboardingPage(RVS_LOGS_DESC_STRING_ID, RVS_LOGS_ACCEPT_BTN_TEXT_STRING_ID,
                    ASK_RVS_LOGS_PERMISSION_BROADCAST_MANAGER_ID, RVS_LOGS_URL_LINK_TEXT_STRING_ID));
        }

        return arrayList;
    }

    /**
     * Creates the pages to show during onboarding.
     *
     * @param context       The application context.
     * @param shouldShowCamera <code> true </code> if it is necessary to show the camera page.
     * @param shouldShowGps    <code> true </code> if it is necessary to show the location page.
     * @param shouldShowRvs    <code> true </code> if it is necessary to show the RVS page.
     * @return A list containing the pages to show.
     */
    public ArrayList<OnboardingPage> createOnboardingPages(Context context, boolean shouldShowCamera, boolean shouldShowGps,
                                                           boolean shouldShowRvs) {
        ArrayList<OnboardingPage> arrayList = new ArrayList<>();

        // The intro page is added only when at least one page will follow it. All-false flags give
        // an empty list, not a lone intro.
        if (shouldShowCamera || shouldShowGps || shouldShowRvs) {
            arrayList.add(new OnboardingPage(INTRO_STRING_ID));
        }

        // Page order is fixed: intro, RVS, camera, location. For example, camera and GPS true with
        // RVS false gives three pages: intro, camera, location.
        if (shouldShowRvs) {
            arrayList.add(new OnboardingPage(RVS_LOGS_DESC_STRING_ID, RVS_LOGS_ACCEPT_BTN_TEXT_STRING_ID,
                    ASK_RVS_LOGS_PERMISSION_BROADCAST_MANAGER_ID, RVS_LOGS_URL_LINK_TEXT_STRING_ID));
        }
        if (shouldShowCamera) {
            // Camera and location pages are built without link text, so getUrlLinkIdStringId()
            // returns null for them.
            arrayList.add(new OnboardingPage(CAMERA_DESC_STRING_ID, CAMERA_ALLOW_ACCESS_BTN_TEXT_STRING_ID,
                    ASK_CAMERA_PERMISSION_BROADCAST_MANAGER_ID));
        }
        if (shouldShowGps) {
            arrayList.add(new OnboardingPage(LOCATION_DESC_STRING_ID, LOCATION_ALLOW_ACCESS_BTN_TEXT_STRING_ID,
                    ASK_LOCATION_PERMISSION_BROADCAST_MANAGER_ID));
        }
        return arrayList;
    }

    /**
     * Sets the legacy Location Services setting in Preferences.
     *
     * @param context           The application context.
     * @param permissionEnabled <code> true </code> if the Location settings was enabled.
     */
    public void setLegacyLocationPermissionPreference(Context context, boolean permissionEnabled) {
        // commit() writes synchronously, so a read straight after this call sees the new value.
        SharedPreferences.Editor editor = SharedPreferencesUtils.getSharedPref(context).edit();
        editor.putBoolean("pref_key_gps", permissionEnabled);
        editor.commit();
    }

    /**
     * Sets the value that defines if the Location Services permission error dialog has already
     * been shown.
     *
     * @param context          The application context.
     * @param isAlreadyRequested <code> true </code> if the GPS error dialog has already been shown.
     */
    public void setLocationServicesPermissionErrorPreference(Context context, boolean isAlreadyRequested) {
        SharedPreferences.Editor editor = SharedPreferencesUtils.getSharedPref(context).edit();
        editor.putBoolean("pref_location_services_error_already_shown", isAlreadyRequested);
        editor.commit();
    }

    /**
     * Sets the value that defines if the Location Services permission dialog has already been
     * shown.
     *
     * @param context          The application context.
     * @param isAlreadyRequested <code> true </code> if the GPS permission dialog has already been
     *                           shown.
     */
    public void setLocationServicesPermissionPreference(Context context, boolean isAlreadyRequested) {
        SharedPreferences.Editor editor = SharedPreferencesUtils.getSharedPref(context).edit();
        editor.putBoolean("pref_location_services_permission_already_shown", isAlreadyRequested);
        editor.commit();
    }

    /**
     * Marks a particular onboarding page as already shown.
     *
     * @param context        The application context.
     * @param onboardingPage The page identifier.
     */
    public void setOnboardingAlreadyShown(Context context, String onboardingPage) {
        // The page identifier is used directly as the preference key. It must match a key read by
        // a shouldShow method, such as "pref_camera_onboarding_already_shown". This only ever
        // stores true; nothing in this class resets it.
        SharedPreferences.Editor editor = SharedPreferencesUtils.getSharedPref(context).edit();
        editor.putBoolean(onboardingPage, true);
        editor.commit();
    }

    /**
     * Indicates whether the camera onboarding page needs to be shown.
     *
     * @param context The application context.
     * @return <code> true </code> if the camera onboarding page needs to be shown.
     */
    public boolean shouldShowCameraOnboarding(Context context) {
        SharedPreferences sharedPref = SharedPreferencesUtils.getSharedPref(context);
        boolean hasCameraOnboardingAlreadyShownBefore = sharedPref.getBoolean("pref_camera_onboarding_already_shown", false);
        // The camera page is shown once at most, and only on Marshmallow and above, whatever the
        // stored flag says.
        return !hasCameraOnboardingAlreadyShownBefore && AppUtils.isDeviceRunningMarshmallowAndAbove();
    }

    /**
     * Indicates whether the location permission page needs to be shown.
     *
     * @param context The application context.
     * @return <code> true </code> if the location permission page needs to be shown.
     */
    public boolean shouldShowLocationOnboarding(Context context) {
        SharedPreferences sharedPref = SharedPreferencesUtils.getSharedPref(context);
        // A missing "pref_key_gps_enabled" counts as enabled, so on a fresh install the page is
        // shown until it is marked as shown.
        boolean isLocationPermissionEnabled = sharedPref.getBoolean("pref_key_gps_enabled", true);
        boolean hasLocationOnboardingAlreadyShownBefore = sharedPref.getBoolean("pref_location_onboarding_already_shown", false);
        return isLocationPermissionEnabled && !hasLocationOnboardingAlreadyShownBefore;
    }

    /**
     * Indicates whether the location error dialog needs to be shown.
     *
     * @param context The application context.
     * @return <code> true </code> if the location error dialog needs to be shown.
     */
    public boolean shouldShowLocationServicesErrorDialog(Context context) {
        SharedPreferences sharedPref = SharedPreferencesUtils.getSharedPref(context);
        // Each location dialog uses the same enabled rule but has its own "already shown" flag.
        // Showing one dialog does not suppress the others.
        boolean isLocationPermissionEnabled = sharedPref.getBoolean("pref_key_gps_enabled", true);
        boolean hasLocationErrorAlreadyShownBefore = sharedPref.getBoolean("pref_location_services_error_already_shown", false);
        return isLocationPermissionEnabled && !hasLocationErrorAlreadyShownBefore;
    }

    /**
     * Indicates whether the location permission dialog needs to be shown.
     *
     * @param context The application context.
     * @return <code> true </code> if the location permission dialog needs to be shown.
     */
    public boolean shouldShowLocationServicesPermissionDialog(Context context) {
        SharedPreferences sharedPref = SharedPreferencesUtils.getSharedPref(context);
        boolean isLocationPermissionEnabled = sharedPref.getBoolean("pref_key_gps_enabled", true);
        boolean hasLocationPermissionAlreadyShownBefore = sharedPref.getBoolean("pref_location_services_permission_already_shown", false);
        return isLocationPermissionEnabled && !hasLocationPermissionAlreadyShownBefore;
    }

    /**
     * Indicates whether the RVS onboarding page needs to be shown.
     *
     * @param context The application context.
     * @return <code> true </code> if the RVS onboarding page needs to be shown.
     */
    public boolean shouldShowRVSLogsOnboarding(Context context) {
        SharedPreferences sharedPref = SharedPreferencesUtils.getSharedPref(context);
        boolean hasRvsLogsOnboardingAlreadyShownBefore = sharedPref.getBoolean("pref_rvs_logs_onboarding_already_shown", false);
        // The raw settings resource is read again on every call. If it has no
        // "PrivacyPolicyEnabled" entry, the default true applies.
        String customizableSettingsContent = (String) ResourceUtils.readRawResource(context, "zclicker_settings");
        boolean isPrivacyPolicyEnabled = CustomizableSettingsUtils.getCustomizableBoolean(customizableSettingsContent,
                "PrivacyPolicyEnabled", true);
        // The page is shown only if the privacy policy is enabled and the page has not been shown
        // before.
        return isPrivacyPolicyEnabled && !hasRvsLogsOnboardingAlreadyShownBefore;
    }

}
