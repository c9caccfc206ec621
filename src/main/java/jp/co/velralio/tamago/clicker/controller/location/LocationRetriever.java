/*
 * Collects a location fix from the platform GPS and network providers, keeps the most accurate
 * recent fix and reports it to a LocationRetrieverListener. A lazily created singleton reads its
 * timing and accuracy limits once, from a raw settings resource. startLocationRetrieval registers
 * for updates on each enabled provider and posts a timeout message. onLocationChanged drops stale
 * fixes, keeps the best one, publishes it to BaseActivity and flags the web tabs to reload. It
 * stops once a fix is accurate enough or enough fixes have arrived. stopLocationRetrieval, reached
 * from onLocationChanged, the timeout or a caller, unregisters, cancels the timer, tells the
 * listener and drops it.
 */
package jp.co.velralio.tamago.clicker.controller.location;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.CustomizableSettingsUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.SharedPreferencesUtils;
import jp.co.velralio.tamago.clicker.debug.DebugTrace;
import jp.co.velralio.tamago.clicker.view.base.BaseActivity;
import jp.co.velralio.tamago.clicker.view.fragment.WebTabFragment;

public class LocationRetriever implements LocationListener, Handler.Callback {

    private static final String TAG = "LocationRetriever";

    /**
     * INDETERMINATE means a provider is enabled but the GPS preference has never been stored.
     */
    public enum AuthorizationStatus {
        STATUS_INDETERMINATE,
        STATUS_UNAUTHORIZED,
        STATUS_AUTHORIZED
    }

    private static final String[] SUPPORTED_LOCATION_PROVIDERS = {
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER
    };

    /**
     * Code of the delayed timeout message; handleMessage ignores any other code.
     */
    private static final int MESSAGE_TIMEOUT  = 0x10001;

    private final long     autoUpdateDuration;     // Auto-update the location periodically
    private final long     retrievalTimeout;       // retrieval time out
    private final long     waitDuration;           // Wait duration
    /**
     * Maximum fix age in milliseconds; older fixes are ignored and do not count toward infoCount.
     */
    private final long     timeStampThreshold;
    /**
     * Accuracy in meters; a fix whose accuracy is strictly below this ends retrieval.
     */
    private final float    distanceThreshold;
    /**
     * Number of fresh fixes after which retrieval stops, whatever their accuracy.
     */
    private final int      infoCount;

    private static LocationRetriever sLocationRetriever;

    private LocationManager          mLocationManager;
    private Location                 mBestLocation;
    private LocationRetrieverListener mListener;
    private boolean                  mIsWaitingForUpdates;
    private Handler                  mTimeoutHandler;
    /**
     * Counts fresh fixes since the last start; startLocationRetrieval resets it.
     */
    private int                      mRetryCount;

    private LocationRetriever(Context context) {
        mLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        // Handler(Callback) binds to the calling thread's Looper, so construction needs a thread
        // that has one; timeout messages return to handleMessage.
        mTimeoutHandler = new Handler(this);
        mBestLocation = null;
        mIsWaitingForUpdates = false;
        mRetryCount = 0;

        // Read settings
        String jsonSettings = (String)ResourceUtils.readRawResource(context, "zclicker_settings");

        // Auto-update duration
        float autoUpdateDurationInMin = CustomizableSettingsUtils.getCustomizableFloat(jsonSettings, "GPSAutoUpdate", AppConstants.DEFAULT_GPS_AUTO_UPDATE, AppConstants.MIN_GPS_AUTO_UPDATE, AppConstants.MAX_GPS_AUTO_UPDATE);
        // Converts minutes to milliseconds: 1.5 minutes gives 90000.
        autoUpdateDuration = (long)(autoUpdateDurationInMin * 60000.0F);

        // Retrieval timeout
        float retrievalTimeoutInSec = CustomizableSettingsUtils.getCustomizableFloat(jsonSettings, "GPSRetrievalTimeout", AppConstants.DEFAULT_GPS_TIMEOUT, AppConstants.MIN_GPS_TIMEOUT, AppConstants.MAX_GPS_TIMEOUT);
        // Converts seconds to milliseconds: 2.5 seconds gives 2500.
        retrievalTimeout = (long)(retrievalTimeoutInSec * 1000);

        // Wait duration
        float waitDurationInSec = CustomizableSettingsUtils.getCustomizableFloat(jsonSettings, "GPSInfoWaitBeforeRVSSend", AppConstants.DEFAULT_GPS_WAIT_TIME, AppConstants.MIN_GPS_WAIT_TIME, AppConstants.MAX_GPS_WAIT_TIME);
        waitDuration = (long)(waitDurationInSec * 1000);

        // Time stamp threshold
        float timeStampThresholdInSec = CustomizableSettingsUtils.getCustomizableFloat(jsonSettings, "GPSTimeStampThreshold", AppConstants.DEFAULT_GPS_TIME_THRESHOLD, AppConstants.MIN_GPS_TIME_THRESHOLD, AppConstants.MAX_GPS_TIME_THRESHOLD);
        timeStampThreshold = (long)(timeStampThresholdInSec * 1000);

        // Distance [Accuracy] threshold
        float distanceThresholdInMeters = CustomizableSettingsUtils.getCustomizableFloat(jsonSettings, "GPSMinAccuracy", AppConstants.DEFAULT_GPS_DISTANCE_THRESHOLD, AppConstants.MIN_GPS_DISTANCE_THRESHOLD, AppConstants.MAX_GPS_DISTANCE_THRESHOLD);
        distanceThreshold = distanceThresholdInMeters;

        // Info count
        int infoCount = (int)CustomizableSettingsUtils.getCustomizableFloat(jsonSettings, "GPSInfoCount", AppConstants.DEFAULT_GPS_INFO_COUNT, AppConstants.MIN_GPS_INFO_COUNT, AppConstants.MAX_GPS_INFO_COUNT);
        // The int cast drops any fraction from the setting, so 3.9 becomes 3.
        this.infoCount = infoCount;

    }


    //region Private methods
    private void cancelTimeout() {
        // Removes a pending timeout so it cannot run stopLocationRetrieval again later.
        mTimeoutHandler.removeMessages(MESSAGE_TIMEOUT);
    }
    //endregion


    //region Public interface
    public static LocationRetriever getInstance(Context context) {
        if (sLocationRetriever == null) {
            sLocationRetriever = new LocationRetriever(context);
        }

        return sLocationRetriever;
    }

    public static boolean isAnyProviderEnabled(Context context) {
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = false;
        // Stops at the first enabled provider; returns false only when none is enabled.
        for (String provider : SUPPORTED_LOCATION_PROVIDERS) {
            enabled = locationManager.isProviderEnabled(provider);
            if (enabled) {
                // Done
                break;
            }
        }

        return enabled;
    }

    /**
     * Returns the authorization status
     */
    public static AuthorizationStatus isAuthorized(Context context) {
        boolean enabled = isAnyProviderEnabled(context);
        boolean granted = isPermissionGranted(context);
        Boolean gpsSet = isGpsSet(context);
        // The null case is tested first; the next branch reaches the unboxing of gpsSet only when
        // enabled is true, so gpsSet is then non-null.
        if (enabled && gpsSet == null) {
            return AuthorizationStatus.STATUS_INDETERMINATE;
        } else if (enabled && granted && gpsSet) {
            return AuthorizationStatus.STATUS_AUTHORIZED;
        } else {
            return AuthorizationStatus.STATUS_UNAUTHORIZED;
        }
    }

    /**
     * returns the preference saved for whether gps is enabled or not
     */
    public static boolean isGpsEnabled(Context context) {
        // Defaults to true when the key has never been written.
        return SharedPreferencesUtils.getSharedPref(context).getBoolean("pref_key_gps_enabled", true);
    }

    public static Boolean isGpsSet(Context context) {
        if(AppUtils.isDeviceRunningMarshmallowAndAbove()) {
            return true;
        }

        //no preference was set. means, user did not accept gps based settings dialog,
        //or never encountered it.
        SharedPreferences sharedPreferences = SharedPreferencesUtils.getSharedPref(context);

        // containsKey separates a missing value, returned as null, from a stored false, because
        // getBoolean alone cannot report absence.
        if(sharedPreferences.getAll().containsKey("pref_key_gps")) {
            return sharedPreferences.getBoolean("pref_key_gps", false);
        } else {
            return null;
        }
    }


    @TargetApi(23)
    public static boolean isPermissionGranted(Context context) {

        // Runtime permissions start at API 23, so older devices count as granted.
        if(! AppUtils.isDeviceRunningMarshmallowAndAbove()) {
            return true;
        }

        try {
            int status = 0;
            status = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);

            if(status == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        } catch (ClassCastException ex) {
        }
        return false;

    }

    public long getAutoUpdateDuration() {
        return autoUpdateDuration;
    }
    public float getDistanceThreshold() {
        return distanceThreshold;
    }
    public long getInfoCount() {
        return infoCount;
    }
    public long getRetrievalTimeout() {
        return retrievalTimeout;
    }
    public long getTimeStampThreshold() {
        return timeStampThreshold;
    }
    public long getWaitDuration() {
        return waitDuration;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MESSAGE_TIMEOUT) {
            timeout();

            // Message is processed.
            return true;
        }

        // Message is not processed.
        return false;
    }

    public boolean isWaitingForUpdates() {
        // True only while a retrieval is running and no fix has been accepted yet.
        return mIsWaitingForUpdates && mBestLocation == null;
    }

    @Override
    public void onLocationChanged(Location location) {
        DebugTrace.log("onLocationChanged: " + location.toString());

        // If it is too old, we don't need to proceed.
        if ((float)(System.currentTimeMillis() - location.getTime()) > getTimeStampThreshold()) {
            return;
        }


        // Check if the current location is better than the previous
        if (mBestLocation == null || location.getAccuracy() <= mBestLocation.getAccuracy()) {
            mBestLocation = location;
            if (mListener != null) {
                mListener.locationRetrieved(mBestLocation);  // Send the proper location to the listener
            }

        }

        //this is the place where we should reload the home page and how to page
        BaseActivity.setLastLocation(mBestLocation);
        //Reload home tab & how-to tab
        WebTabFragment.homeTabReloadPair.setLocationTagChanged(true);
        WebTabFragment.howToTabReloadPair.setLocationTagChanged(true);

        mRetryCount++;

        // Check if we should stop
        boolean qualifiedForAccuracy = (location.getAccuracy() < distanceThreshold);
        boolean qualifiedForRetryLimit = (mRetryCount >= infoCount);

        if (qualifiedForAccuracy || qualifiedForRetryLimit) {
            stopLocationRetrieval();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Start update. Once a location is retrieved, the listener is notified.
     */
    public void startLocationRetrieval(LocationRetrieverListener listener) {
        // Save the listener and initialize the best location
        mListener = listener;
        // Resetting the best fix and the count discards any result from an earlier run.
        mBestLocation = null;
        mRetryCount = 0;

        // Start updates
        for (String provider : SUPPORTED_LOCATION_PROVIDERS) {
            if (mLocationManager.isProviderEnabled(provider)) {
                try {
                    // A time of 0 and a distance of 0 ask for every update the provider sends. A
                    // SecurityException leaves that provider silent, so only the timeout ends such
                    // a run.
                    mLocationManager.requestLocationUpdates(provider, 0, 0.0f, this);
                } catch (SecurityException e) {
                    // No permission
                }
            }
        }

        // Start timer
        mTimeoutHandler.sendEmptyMessageDelayed(MESSAGE_TIMEOUT, getRetrievalTimeout());

        mIsWaitingForUpdates = true;
    }

    /**
     * Stop update explicitly.
     */
    public void stopLocationRetrieval() {
        try {
            mLocationManager.removeUpdates(this);
        } catch (SecurityException e) {
            // No permission
        }
        mIsWaitingForUpdates = false;

        // Cancel timeout
        cancelTimeout();

        // The listener is told before it is cleared, whether the stop came from accuracy, the
        // count, the timeout or a caller.
        if (mListener != null) {
            mListener.retrieverStopped();
        }

        // With the listener cleared, a later stop does not notify it again.
        mListener = null;

    }
    //endregion


    //region Internal methods
    /**
     * Time-out. We stop the update.
     */
    private void timeout() {
        stopLocationRetrieval();
    }


    //endregion
}
