package jp.co.velralio.tamago.clicker.controller.util.app;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.urlscheme.UrlSchemeManager;
import jp.co.velralio.tamago.clicker.controller.util.StringUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.OnboardingActivity;
import jp.co.velralio.tamago.clicker.view.PushTagInitialSettingsActivity;

public class AppUtils {

    static final String TAG = AppUtils.class.getSimpleName();

    /**
     * Checks whether any clicker screen (main tabs, onboarding on Marshmallow and above, or push
     * tag initial settings) has been displayed.
     */
    public static boolean areClickerScreensDisplayed() {
        // These are static flags on the activity classes. The onboarding flag only counts on API
        // 23 and up.
        return MainTabsActivity.hasDisplayedFirstTab
                || (isDeviceRunningMarshmallowAndAbove() && OnboardingActivity.isOnboardingDisplayed)
                || PushTagInitialSettingsActivity.isPushTagInitialSettingsDisplayed;
    }

    /**
     * Gets app version name from the context by package name.
     *
     * @param context
     *            current context.
     * @return empty string if package manager cannot read version information or receive
     *         exception.
     */
    public static String getAppVersion(Context context) {
        // A null context throws on the first lookup and is caught, and the context check below
        // then skips the fallback as well. A null versionName retries the lookup with the
        // application info's package name.
        String version = null;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (NullPointerException e) {

        } catch (PackageManager.NameNotFoundException e) {

        }

        if (version == null && context != null) {
            String packageName = context.getApplicationInfo().packageName;
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                version = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        // Never returns null; any failure gives an empty string.
        return version == null ? "" : version;
    }

    /**
     * Gets app version code from the context by package name.
     *
     * @param context
     *            current context.
     * @return 0 if package manager cannot read version information or receive exception.
     */
    public static int getAppVersionCode(Context context) {
        // 0 stands for unknown. A real version code of 0 also triggers the second lookup and still
        // returns 0.
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (NullPointerException e) {

        } catch (PackageManager.NameNotFoundException e) {

        }

        if (versionCode == 0 && context != null) {
            String packageName = context.getApplicationInfo().packageName;
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                versionCode = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        return versionCode;
    }

    /**
     * Gets Ver. prefix string since the format might be different between languages
     *
     * @param context
     * @return the prefix, or an empty string if it cannot be read
     */
    public static String getVersionPrefix(Context context) {
        String versionPrefix = "";

        // A null context or a missing resource yields the empty prefix instead of an exception.
        try {
            versionPrefix = context.getResources().getString(
                    ResourceUtils.getResourceId(context, "zclicker_ids_lbl_app_ver_prefix", ResourceType.STRING));
        } catch (NullPointerException e) {
        } catch (Resources.NotFoundException e) {
        }

        return versionPrefix;
    }

    /**
     * Checks if context is current activity that the state is finishing (calling method:
     * {@link Activity#finish()}) or not.
     *
     * @param context
     *            the lately current activity
     * @return
     *            <ul>
     *            <li>true if the activity is in finishing state</li>
     *            <li>false if you cannot get {@linkplain Activity} from the context or the
     *             {@linkplain Activity} is not in finishing state</li>
     *            </ul>
     */
    public static boolean isActivityContextFinishing(Context context) {
        // Activity is itself a ContextWrapper, so it has to be tested before unwrapping, or the
        // loop would step past it. A null context, or a chain that ends in a context that is not a
        // wrapper, returns false.
        while (!(context instanceof Activity)) {
            if (context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            else {
                return false;
            }
        }
        return ((Activity) context).isFinishing();
    }

    /**
     * Checks if application is running in dark mode or not
     *
     * @param context
     *            the current activity
     * @return
     *            <ul>
     *            <li>true if application is running in dark mode</li>
     *            <li>false otherwise</li>
     *            </ul>
     */
    public static boolean isDeviceRunningDarkMode(Context context) {
        if (context == null) {
            return false;
        }
        Configuration configuration = context.getResources().getConfiguration();
        // uiMode packs several fields. The mask keeps only the night bits, so
        // UI_MODE_NIGHT_UNDEFINED counts as not dark.
        return (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Checks if device is running on Android Lollipop (API 21 or 22). See also
     * {@link #isDeviceRunningLollipopAndAbove()}
     */
    public static boolean isDeviceRunningLollipop() {
        // True only on API 21 or 22 exactly.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /**
     * Checks if device is running on Android Lollipop and above. >= 21
     */
    public static boolean isDeviceRunningLollipopAndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isDeviceRunningMarshmallowAndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;// API 23+
    }

    /**
     * <p>Checks if device is running on Android Marshmallow and below. (<= 23)
     *
     * @return if device is running on Android Marshmallow and below, it is true.
     */
    public static boolean isDeviceRunningMarshmallowAndBelow() {
        // This includes API 23, so on 23 both this method and isDeviceRunningMarshmallowAndAbove
        // return true.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.M;// API 23-
    }

    /**
     * Checks if device is running on Android Oreo (API 26). See also
     * {@link #isDeviceRunningOreoAndAbove()}
     */
    public static boolean isDeviceRunningOreo() {
        // Build.VERSION.SDK_INT = 26 return OS version 8.0
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.O;
    }

    /**
     * Checks if device is running on Android Oreo (and above). >= 26
     */
    public static boolean isDeviceRunningOreoAndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isDeviceRunningPieAndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean isDeviceRunningQAndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Checks if the fragment is still alive or not. Logical states defined in {@link
     * Fragment} (isRemoving/getActivity/isDetached/isAdded/getView) will be used.
     *
     * @param fragment current fragment that needs to check.
     * @return <ul>
     *            <li>true if the fragment is in these states</li>
     *            <ul>
     *                <li>Not removed out of activity</li>
     *                <li>Activity of fragment is not null</li>
     *                <li>Not detached from activity</li>
     *                <li>Is added to activity</li>
     *                <li>This fragment's UI view is not null</li>
     *            </ul>
     *            <li>false if the fragment is not in these states</li>
     *         </ul>.
     */
    public static boolean isFragmentStillAlive(Fragment fragment) {
        if (fragment == null) {
            return false;
        }

        // All five checks must pass. getView is null before onCreateView and after onDestroyView,
        // so a fragment that is added but has no view counts as not alive.
        return ! fragment.isRemoving() &&
                fragment.getActivity() != null &&
                ! fragment.isDetached() &&
                fragment.isAdded() &&
                fragment.getView() != null;
    }

    /**
     * Checks if application is allowed to write to external storage or not. On Marshmallow and
     * above the runtime permission is checked.
     *
     * @return
     * <ul>
     *     <li>true if application is allowed to use external storage</li>
     *     <li>false otherwise</li>
     * </ul>
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isStoragePermissionEnabled(Context context) {
        // Runtime permissions start at API 23. This guard also keeps checkSelfPermission, an API
        // 23 method, from running on older devices.
        if (! isDeviceRunningMarshmallowAndAbove()) {
            // no runtime permissions below Marshmallow
            return true;
        }

        // On API 23 and up, a null context reports the permission as not granted.
        return (context != null && context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
    }

    public static void launchMainTabsActivity(Context context, Bundle data, String action) {
        if (context == null) {
            return;
        }

        // All three stay null while the app is upgrading, so no screen extra is added then.
        UrlSchemeManager urlSchemeManager = null;
        String callerUrl = null;
        String screen = null;

        // Url scheme info is only read when the app is not upgrading
        if (! BookmarkClicker.isUpgrading()) {
            urlSchemeManager = UrlSchemeManager.getInstance();
            callerUrl = urlSchemeManager.getCallerUrl();
            screen = urlSchemeManager.getScreenName();
        }

        Intent intent = new Intent(context, MainTabsActivity.class);

        // setFlags replaces any existing flags. CLEAR_TOP closes the activities above an existing
        // MainTabsActivity in the task, so it returns to the top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Set the screen parameter if known
        if (screen != null && ! screen.isEmpty()) {
            intent.putExtra("screen", screen);
        } else if (callerUrl != null && ! callerUrl.isEmpty()) { // Cannot get screen name
            intent.putExtra("screen", "camera"); // Default to the camera screen
        }

        // Pass extras if any
        if (data != null && !data.isEmpty()) {
            // Extras are added after the screen extra, so a screen key in data overrides the value
            // set above.
            intent.putExtras(data);
        }

        // The action is set only when StringUtils.isValidString accepts it.
        if (StringUtils.isValidString(action)) {
            intent.setAction(action);
        }

        context.startActivity(intent);
    }
}
