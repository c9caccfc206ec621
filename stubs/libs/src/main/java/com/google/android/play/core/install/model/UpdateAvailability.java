/*
 * Stand-in for Play Core's install.model.UpdateAvailability constants: whether the app store has
 * an update of the app.
 */
package com.google.android.play.core.install.model;

/**
 * Values of {@link com.google.android.play.core.appupdate.AppUpdateInfo#updateAvailability()}.
 */
public final class UpdateAvailability {

    public static final int UPDATE_NOT_AVAILABLE = 1;
    public static final int UPDATE_AVAILABLE = 2;

    private UpdateAvailability() {
    }
}
