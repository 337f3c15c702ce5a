/*
 * Wraps the system LocationManager to check whether the GPS provider is on and to ask it for one
 * fix, which is delivered as a broadcast of the caller's Intent.
 */
package com.beardedhen.formhatcher.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

public class GpsLocator {

    private LocationManager locationManager;
    private Context context;

    public GpsLocator(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean isGpsEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public void requestLocationUpdate(Intent intent, int requestCode) {
        PendingIntent pendingIntent;
        // FLAG_ONE_SHOT lets the pending intent fire once, and the request code keeps pending
        // intents built from equal Intents apart.
        pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_ONE_SHOT);
        this.locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, pendingIntent);
    }
}
