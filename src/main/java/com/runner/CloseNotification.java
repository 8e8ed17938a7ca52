package com.runner;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * A started-only service. Swiping the app's task away cancels notification 123456, which must
 * match the id used when it was posted.
 */
public class CloseNotification extends Service {

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);

        Context contexto = app.contexto;

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(123456);
        stopSelf();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
