/*
 * Stand-in for the push SDK's PermissionUtils class: a check whether the app holds a permission.
 */
package com.growthbeat.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Permission helpers.
 */
public final class PermissionUtils {

    private PermissionUtils() {
    }

    /**
     * @param context the context
     * @param permission the permission name, such as {@code android.permission.VIBRATE}
     * @return true if the permission is granted to this app (or to the process calling it)
     */
    public static boolean permitted(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
