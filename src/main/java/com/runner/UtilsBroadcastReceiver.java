package com.runner;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

/**
 * Receives the location updates requested with app.getPendingIntent() and the "Sair da aplicação"
 * action of the keep-running notification.
 */
public class UtilsBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ((context.getPackageName() + Consts.ACTION_LOCATION_UPDATES).equals(action)) {
            // Kept where the page reads stored values: Utils getallpreferences ["locationUpdates"].
            Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
            if (location != null) {
                new Utils().createsharedpreferences("locationUpdates", location.getLatitude() + "," + location.getLongitude());
            }
        } else if ((context.getPackageName() + Consts.ACTION_CLOSE_NOTIFICATION).equals(action)) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(Utils.NOTIFICATION_ID);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
