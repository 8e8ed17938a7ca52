package com.runner;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

/**
 * Bound by app in onStart when ServicoGPS=true. Location updates go to UtilsBroadcastReceiver
 * through app.getPendingIntent().
 */
public class LocationUpdatesService extends Service {

    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;

    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        LocationUpdatesService getService() {
            return LocationUpdatesService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Without location permission it asks for it (app's answer 102 calls this again).
     */
    public void requestLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            app.requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION },
                    "locationService", Consts.PERMISSIONS_REQUEST_LOCATION_FOR_SERVICE);
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_INTERVAL_IN_MILLISECONDS, 0, app.getPendingIntent());
        Utils.setRequestingLocationUpdates(this, true);
    }
}
