// Stand-in for the Waze SDK, which talks to the Waze app: requests are handed to Waze through its
// waze:// links, and the connection status is reported through the messenger the app gives.
package com.waze.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class WazeSDKManager {

    public enum Waze_Message {
        Waze_Message_CONNECTION_STATUS,
        Waze_Message_ROUTE,
        Waze_Message_ETA,
        Waze_Message_INSTRUCTION,
        Waze_Message_INSTRUCTION_EXIT,
        Waze_Message_DISTANCE,
        Waze_Message_DIRECTION_SIDE
    }

    private static final WazeSDKManager instance = new WazeSDKManager();

    private Context context;
    private Messenger messenger;

    public static WazeSDKManager getInstance() {
        return instance;
    }

    /**
     * This stub ignores the PendingIntent, coordinates and token, reports the connection as up at
     * once and returns true without reaching the Waze app, while the real SDK talks to the Waze
     * app.
     */
    public boolean initSDK(Context context, Messenger messenger, PendingIntent pendingIntent, double latitude, double longitude, String token) {
        this.context = context;
        this.messenger = messenger;
        sendStatus(messenger, true);
        return true;
    }

    public void driveRequest(double latitude, double longitude) {
        openLink("waze://?ll=" + latitude + "," + longitude + "&navigate=yes");
    }

    public void searchRequest(String query) {
        openLink("waze://?q=" + Uri.encode(query));
    }

    public void searchRequestWithNavigation(String query, double latitude, double longitude) {
        openLink("waze://?q=" + Uri.encode(query) + "&ll=" + latitude + "," + longitude + "&navigate=yes");
    }

    public void openWaze() {
        openLink("waze://");
    }

    public void stopNavigationRequest() {
        Log.i("WazeSDKManager", "stopNavigationRequest");
    }

    public String getWazebuildnumber(Context context) {
        try {
            return context.getPackageManager().getPackageInfo("com.waze", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public void terminateSDK() {
        Messenger connected = messenger;
        messenger = null;
        if (connected != null) {
            sendStatus(connected, false);
        }
    }

    private void openLink(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void sendStatus(Messenger messenger, boolean connected) {
        Message message = Message.obtain(null, Waze_Message.Waze_Message_CONNECTION_STATUS.ordinal());
        Bundle data = new Bundle();
        data.putString("STATUS", String.valueOf(connected));
        message.setData(data);
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            Log.w("WazeSDKManager", "Waze desconectado", e);
        }
    }
}
