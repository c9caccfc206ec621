/*
 * Wraps the Google Play services fused location client in a lazily created singleton and uses it
 * to compare the device's last known location with the location stored in BaseActivity.
 * retrieveLocation requires the fine location permission and the GPS setting reported by
 * LocationRetriever.isGpsSet, then asks for the last location asynchronously. On success
 * isLocationChanged decides whether the result differs from the stored one; if so, the result is
 * stored and the home and how-to tabs are flagged to reload. A null result, or no stored location,
 * asks SplashActivity to retry, while a missing permission or setting clears the stored location.
 */
package jp.co.velralio.tamago.clicker.controller.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import jp.co.velralio.tamago.clicker.view.SplashActivity;
import jp.co.velralio.tamago.clicker.view.base.BaseActivity;
import jp.co.velralio.tamago.clicker.view.fragment.WebTabFragment;

public class FusedLocationRetriever {

    public static FusedLocationRetriever _instance;
    public static FusedLocationProviderClient mFusedLocationClient; // Google GMS fused location provider

    private FusedLocationRetriever() {
        
    }

    /**
     * The client is created from the context of the first call only; contexts passed in later
     * calls are ignored.
     */
    public static FusedLocationRetriever sharedInstance(Context context) {
        if (_instance == null) {
            _instance = new FusedLocationRetriever();
            //Gets the fused location provider
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        }

        return _instance;
    }

    /**
     * Rounds the stored location's coordinates up to four decimals and builds a window of 0.0001
     * on each side. It returns true when lastLocation lies outside that window on either axis. For
     * example, a stored latitude of 35.12341 formats to 35.1235, giving the window 35.1234 to
     * 35.1236. The stored location must be non-null, which the caller checks first.
     */
    public boolean isLocationChanged(Location lastLocation) {

        Location currentLocation = BaseActivity.getLocation();
        // US symbols force a '.' decimal separator, so Double.valueOf can parse the formatted
        // text; a comma would make it throw NumberFormatException.
        DecimalFormat df = new DecimalFormat("#.####", new DecimalFormatSymbols(Locale.US));
        df.setRoundingMode(RoundingMode.CEILING);
        Double longitude = 0.0;
        Double latitude = 0.0;

        longitude = currentLocation.getLongitude();
        latitude = currentLocation.getLatitude();

        Double longitudeBoundUp = Double.valueOf(df.format(longitude)) + 0.0001;
        Double longitudeBoundDown = Double.valueOf(df.format(longitude)) - 0.0001;

        Double latitudeBoundUp = Double.valueOf(df.format(latitude)) + 0.0001;
        Double latitudeBoundDown = Double.valueOf(df.format(latitude)) - 0.0001;

        return !(lastLocation.getLatitude() >= latitudeBoundDown && lastLocation.getLatitude() <= latitudeBoundUp &&
                lastLocation.getLongitude() >= longitudeBoundDown && lastLocation.getLongitude() <= longitudeBoundUp);
    }

    public void retrieveLocation(Context context) {
        boolean isPermissionGranted = ActivityCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        // isGpsSet can return null, so the null test must come before the value is unboxed.
        boolean isGpsSet = (LocationRetriever.isGpsSet(context) != null && LocationRetriever.isGpsSet(context));

        if (isPermissionGranted && isGpsSet  ) {
            // Only a success listener is attached, so a failed request changes no state here.
            mFusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                public void handleLastLocation(Location location) {
                    if (location != null && BaseActivity.getLocation() != null){

                        if (isLocationChanged(location)){
                            BaseActivity.setLastLocation(location);
                            //Reload home tab & how-to tab
                            WebTabFragment.homeTabReloadPair.setLocationTagChanged(true);
                            WebTabFragment.howToTabReloadPair.setLocationTagChanged(true);
                        }
                    } else{
                        SplashActivity.setShouldRetryLocationRetrieval(true);
                    }
                }

                @Override
                public void onSuccess(Location location) {
                    handleLastLocation(location);
                }
            });

        } else {
            // Without the permission or the GPS setting, the stored location is cleared.
            BaseActivity.setLastLocation(null);
        }
    }
}
