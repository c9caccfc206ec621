/*
 * Stand-in for Play Core's appupdate.AppUpdateInfo class: the app store's answer to an update
 * check.
 */
package com.google.android.play.core.appupdate;

/**
 * Whether an update of the app is available.
 */
public class AppUpdateInfo {

    private final int updateAvailability;

    AppUpdateInfo(int updateAvailability) {
        this.updateAvailability = updateAvailability;
    }

    /**
     * @return one of the {@link com.google.android.play.core.install.model.UpdateAvailability}
     *         values
     */
    public int updateAvailability() {
        return updateAvailability;
    }
}
