/*
 * Stand-in for Play Core's appupdate.AppUpdateManagerFactory class: makes the update manager.
 */
package com.google.android.play.core.appupdate;

import android.content.Context;

/**
 * Creates {@link AppUpdateManager} instances.
 */
public final class AppUpdateManagerFactory {

    private AppUpdateManagerFactory() {
    }

    /**
     * @param context the context of the app to check
     * @return an update manager for the app
     */
    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager();
    }
}
