/*
 * Stand-in for Play Core's appupdate.AppUpdateManager: an update check against an app store that
 * is not there, so it always answers that no update is available. The answer is kept in a static
 * field that has no setter, as is a failure of the check (none); only tests change them, by
 * reflection.
 */
package com.google.android.play.core.appupdate;

import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

/**
 * Checks whether an update of the app is available.
 */
public class AppUpdateManager {

    /**
     * The store's answer for this app (an {@link UpdateAvailability} value). Not final, so that
     * the value is read at each check instead of being compiled in.
     */
    private static int updateAvailability = UpdateAvailability.UPDATE_NOT_AVAILABLE;

    /**
     * The error the check fails with, or null when it succeeds.
     */
    private static Exception failure = null;

    AppUpdateManager() {
    }

    /**
     * Starts an update check.
     *
     * @return a task whose success listeners get the answer, or whose failure listeners get the
     *         error, on the main thread
     */
    public Task<AppUpdateInfo> getAppUpdateInfo() {
        final AppUpdateInfo info = new AppUpdateInfo(updateAvailability);
        final Exception error = failure;
        return new Task<AppUpdateInfo>() {
            @Override
            public Task<AppUpdateInfo> addOnSuccessListener(final OnSuccessListener<? super AppUpdateInfo> listener) {
                if (error == null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(info);
                        }
                    });
                }
                return this;
            }

            @Override
            public Task<AppUpdateInfo> addOnFailureListener(final OnFailureListener listener) {
                if (error != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(error);
                        }
                    });
                }
                return this;
            }
        };
    }
}
