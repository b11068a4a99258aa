/*
 * Writes the device position to the "latitude" and "longitude" preferences, and keeps no state of
 * its own. The constructor returns without doing anything when location permission is missing.
 * Otherwise it stores the first cached fix it finds among the enabled providers. Only when no
 * provider has a cached fix does it ask the best enabled provider for one update, and that update
 * is stored later when it arrives.
 */
package com.syriza.chatr.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

/**
 * Stores the device's location as "latitude"/"longitude": the last known one, or else the next
 * single update.
 */
public class LocationTracker {

    public LocationTracker(final Activity activity) {
        // The constructor returns only when both permissions are missing, so coarse permission
        // alone is enough.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Only enabled providers are listed, and their order decides which fix wins, not the fix's
        // age or accuracy.
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null) {
                store(activity, location);
                return;
            }
        }
        // The Criteria sets no requirements; the result is null when no provider is enabled, and
        // then nothing is ever stored.
        String provider = manager.getBestProvider(new Criteria(), true);
        if (provider != null) {
            // The update is delivered on the main looper, so store runs on the main thread after
            // the constructor has returned.
            manager.requestSingleUpdate(provider, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    store(activity, location);
                }
            }, Looper.getMainLooper());
        }
    }

    private static void store(Context context, Location location) {
        // Concatenation turns the double into its plain string form, for example 12.5 becomes
        // "12.5" and -3.25 becomes "-3.25".
        AppUtils.setPref(context, "latitude", "" + location.getLatitude());
        AppUtils.setPref(context, "longitude", "" + location.getLongitude());
    }
}
