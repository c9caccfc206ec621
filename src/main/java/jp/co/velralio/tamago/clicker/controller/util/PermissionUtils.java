/*
 * Wraps the API 23 runtime permission calls: askPermission either shows an error dialog or
 * requests the permission, and isMarshmallowPermissionGranted checks one permission for a context.
 */
package jp.co.velralio.tamago.clicker.controller.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.ui.AlertUtils;

public final class PermissionUtils {

    private PermissionUtils() {

    }

    @TargetApi(23)
    public static void askPermission(String permission, int requestCode,
                                     String errorMessage, Activity activity) {
        // Below Marshmallow nothing is shown or requested.
        if (AppUtils.isDeviceRunningMarshmallowAndAbove()) {
            // The rationale check is false both before the first request and after the user chose
            // not to be asked again, so with a message set either case shows the dialog and no
            // request is made.
            if (!activity.shouldShowRequestPermissionRationale(permission) &&
                    StringUtils.isValidString(errorMessage)) {
                AlertUtils.showErrorDialog(activity, null, null, errorMessage);
            } else {
                activity.requestPermissions(new String[] {permission}, requestCode);
            }
        }
    }

    @TargetApi(23)
    public static boolean isMarshmallowPermissionGranted(Context context, String permission) {

        // A null context gives false; Context.checkSelfPermission exists from API 23, so callers
        // must only call this on such devices.
        return (null != context && context.checkSelfPermission(permission) ==
                PackageManager.PERMISSION_GRANTED);
    }

}
