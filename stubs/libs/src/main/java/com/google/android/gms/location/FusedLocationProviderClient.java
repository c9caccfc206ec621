/*
 * Stand-in for Play services' location.FusedLocationProviderClient: the last known location,
 * taken from the platform LocationManager as the newest of the GPS, network and passive providers'
 * last fixes.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.List;

/**
 * Gives the device's last known location.
 */
public class FusedLocationProviderClient {

    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Looks up the last known location: the newest last fix of the GPS, network and passive
     * providers, the more accurate one if two are equally new. The caller must hold a location
     * permission.
     *
     * @return a task whose success listeners get the location, or null if there is none, on the
     *         main thread
     */
    public Task<Location> getLastLocation() {
        final Location location = findLastLocation();
        return new Task<Location>() {
            @Override
            public Task<Location> addOnSuccessListener(final OnSuccessListener<? super Location> listener) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(location);
                    }
                });
                return this;
            }
        };
    }

    private Location findLastLocation() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> existing = locationManager.getAllProviders();
        Location best = null;
        for (String provider : PROVIDERS) {
            if (!existing.contains(provider)) {
                continue;
            }
            Location location = locationManager.getLastKnownLocation(provider);
            if (location == null) {
                continue;
            }
            if (best == null || location.getTime() > best.getTime()
                    || (location.getTime() == best.getTime() && location.hasAccuracy()
                    && (!best.hasAccuracy() || location.getAccuracy() < best.getAccuracy()))) {
                best = location;
            }
        }
        return best;
    }
}
