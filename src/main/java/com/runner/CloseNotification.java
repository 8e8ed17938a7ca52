package com.runner;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * A started-only service. Swiping the app's task away cancels the keep-running notification,
 * posted under Utils.NOTIFICATION_ID.
 */
public class CloseNotification extends Service {

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(Utils.NOTIFICATION_ID);
        stopSelf();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
