/*
 * Stand-in for Play services' location.LocationServices class: makes the fused location client.
 */
package com.google.android.gms.location;

import android.content.Context;

/**
 * Entry point to the location services.
 */
public final class LocationServices {

    private LocationServices() {
    }

    /**
     * @param context the context
     * @return a client for the device's last known location
     */
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
