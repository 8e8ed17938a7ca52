/*
 * Exposes device, storage, dialog, notification, Bluetooth printing and media helpers to a
 * string-based action dispatcher: execute maps each action name and its JSON arguments to one
 * method and returns a string, empty unless the action yields a value. Calls connectBT, sendTextBt
 * and disconnectBt share the btSocket field, so a connection opened by one call is reused by the
 * next until disconnectBt clears it. createNotification stores its rule and destination parameters
 * in the "notificationRule" preferences, which returnNotificationRule later reads, forwards
 * through aSyncReturn and clears. Both notification builders share one channel ID and run only
 * when checkNotificationPermission allows it.
 */
package com.runner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils extends app {
    public static final int REQ_CODE_SPEECH_INPUT = 1001;
    static final String KEY_REQUESTING_LOCATION_UPDATES = "requesting_locaction_updates";
    /**
     * Resolved once per class load and shared by every instance; device lookup in connectBT reads
     * its bonded devices.
     */
    private static final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Holds the open RFCOMM connection between connectBT, sendTextBt and disconnectBt; null means
     * no connection has been made or it was closed.
     */
    private BluetoothSocket btSocket = null;
    static final int NOTIFICATION_ID = 123456;

    /**
     * Dispatches on an exact, case-sensitive action name; unknown actions and every action that
     * produces no value fall through to the final empty string, so callers cannot tell the two
     * apart.
     */
    public String execute(String action, JSONArray args) throws JSONException {
        if (action.equals("printTextBT")) {
            printTextBT(args.get(0).toString(), args.get(1).toString());
        } else if (action.equals("connectBT")) {
            connectBT(args.get(0).toString());
        } else if (action.equals("disconnectBt")) {
            disconnectBt();
        } else if (action.equals("createsharedpreferences")) {
            createsharedpreferences(args.get(0).toString(), args.get(1).toString());
        } else if (action.equals("startPlaying")) {
            startPlaying(args.get(0).toString());
        } else if (action.equals("getallpreferences")) {
            return getallpreferences(args.get(0).toString());
        } else if (action.equals("clearpreferences")) {
            clearpreferences(args.get(0).toString());
        } else if (action.equals("systemExit")) {
            systemExit();
        } else if (action.equals("showAlert")) {
            alertshow(args.get(0).toString(), args.get(1).toString());
        } else if (action.equals("isInBackground")) {
            return isInBackground();
        } else if (action.equals("confirmshow")) {
            String dialogType = args.get(0).toString();
            String title = args.get(1).toString();
            String message = args.get(2).toString();
            String rule = args.get(3).toString();
            String extra = args.get(4).toString();
            String formGuid = args.get(5).toString();
            // A JSON null in slot 4 prints as "null", which selects the no-extras branch;
            // otherwise slot 4 must be a JSONArray, or the cast throws.
            if (extra.equals("null")) {
                confirmshow(dialogType, title, message, rule, null, formGuid);
            }
            else {
                JSONArray arrayExtraParams = (JSONArray) args.get(4);
                String[] extraParams = new String[arrayExtraParams.length()];
                // Copies the extras to a String array; confirmshow later overwrites its first slot
                // with the answer.
                for (int iExtraParam = 0; iExtraParam < arrayExtraParams.length(); iExtraParam++) {
                    extraParams[iExtraParam] = arrayExtraParams.getString(iExtraParam);
                }
                confirmshow(dialogType, title, message, rule, extraParams, formGuid);
            }

        } else if (action.equals("createNotification")) {
            createNotification(args);
        } else if (action.equals("returnNotification")) {
            returnNotificationRule();
        } else if (action.equals("openUrl")) {
            openUrl(args.get(0).toString());
        } else if (action.equals("OpenUrlOnNewTab")) {
            openUrlOnNewTab(args.get(0).toString());
        } else if (action.equals("SetHardwareAccelerated")) {
            SetHardwareAccelerated((boolean) args.get(0));
        } else if (action.equals("getAppVersion")) {
            return getAppVersion();
        } else if (action.equals("getPackageName")) {
            return getPackageName();
        } else if (action.equals("appBringToFront")) {
            appBringToFront();
        } else if (action.equals("getDeviceInfo")) {
            // Builds a flat JSON object of display-ready labels; a JSONException here yields an
            // empty string rather than propagating.
            try {
                JSONObject objDevice = new JSONObject();
                objDevice.put("App Version", getAppVersion());
                objDevice.put("Battery Level", getBatteryPercentage());
                objDevice.put("Device Manufacturer", Build.MANUFACTURER);
                objDevice.put("Device Model", Build.MODEL);
                objDevice.put("OS Type", "Android");
                objDevice.put("OS Version", Build.VERSION.RELEASE);
                return objDevice.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            }

        } else if (action.equals("enableDebugMode")) {
            enableDebugMode((Boolean) args.get(0));
        }

        return "";
    }

    public void appBringToFront() {
        Intent intentbtfront = new Intent(contexto, app.class);
        intentbtfront.setAction(Intent.ACTION_MAIN);
        intentbtfront.addCategory(Intent.CATEGORY_LAUNCHER);
        // CLEAR_TOP finishes activities above an existing instance so that instance comes forward
        // instead of a new one stacking on top.
        intentbtfront.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        contexto.startActivity(intentbtfront);
    }


    /**
     * Reads the sticky battery broadcast by registering a null receiver, which returns the last
     * broadcast without listening for more. Example: level 45 with scale 100 gives 0.45, then 45.
     */
    public static int getBatteryPercentage() {

        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = contexto.registerReceiver(null, iFilter);

        int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        float batteryPct = level / (float) scale;

        return (int) (batteryPct * 100);
    }

    @SuppressLint("MissingPermission")
    public void printTextBT(String printerBTName, String text) {
        connectBT(printerBTName);
        sendTextBt(text);
    }

    @SuppressLint("MissingPermission")
    public void connectBT(String printerBTName) {
        // A socket that exists but is no longer connected is replaced rather than reused.
        if (btSocket == null || !btSocket.isConnected()) {
            BluetoothDevice device = null;
            Set<BluetoothDevice> pariedDevices = btAdapter.getBondedDevices();
            // Matches by exact device name among paired devices only; the first match wins.
            for (BluetoothDevice bt : pariedDevices)
                if (printerBTName.equals(bt.getName())) {
                    device = bt;
                    break;
                }

            try {
                // Uses the first service UUID the device advertises; connect() blocks the calling
                // thread until it succeeds or throws.
                btSocket = device.createRfcommSocketToServiceRecord(device.getUuids()[0].getUuid());
                btSocket.connect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requires a socket set by connectBT; I/O failures are printed and swallowed, so callers get
     * no signal that the write failed.
     */
    public void sendTextBt(String text) {
        OutputStream output = null;
        try {
            output = btSocket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Encodes with the platform default charset, so non-ASCII text reaches the printer in
        // whatever bytes that charset produces.
        byte[] buffer = text.getBytes();

        try {
            output.write(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void disconnectBt() {
        if (btSocket != null) {
            try {
                btSocket.close();
                // Cleared only after close succeeds, so a failed close leaves the old socket in
                // place and connectBT will check its state next time.
                btSocket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends a value under a fresh key rather than updating one; an example key is a 17-digit
     * timestamp followed by "_3" when three entries already exist.
     */
    public void createsharedpreferences(String preferencename, String itemvalue) {

        SharedPreferences sharedPref = contexto.getSharedPreferences(preferencename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // The date and the count of stored values make each key new, so no value overwrites another.
        DateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        Date today = Calendar.getInstance().getTime();
        String reportDate = df.format(today) + "_" + sharedPref.getAll().size();
        editor.putString(reportDate, itemvalue);

        // commit writes synchronously, so a following getallpreferences sees the new value.
        editor.commit();

    }

    public String getallpreferences(String preferencename) {

        SharedPreferences sharedPref = contexto.getSharedPreferences(preferencename, Context.MODE_PRIVATE);

        Map<String, ?> valores = sharedPref.getAll();

        String rowsretun = "";

        // Returning early avoids trimming an empty string, which would pass a negative end index
        // to substring.
        if (valores.size() == 0) return "";

        Iterator<? extends Map.Entry<String, ?>> itr = valores.entrySet().iterator();

        while (itr.hasNext()) {
            Map.Entry<String, ?> ent = itr.next();
            rowsretun = ent.getValue().toString() + "@@@" + rowsretun;
        }

        rowsretun = rowsretun.substring(0, rowsretun.length() - 3);

        return rowsretun;

    }

    public void clearpreferences(String preferencename) {

        SharedPreferences sharedPref = contexto.getSharedPreferences(preferencename, Context.MODE_PRIVATE);

        sharedPref.edit().clear().commit();

    }

    /**
     * Creates a new player per call; prepare() loads synchronously and blocks the caller while the
     * source is read. The player is released on completion or when preparation fails, so each call
     * owns and frees its own player.
     */
    public void startPlaying(String playpath) {
        MediaPlayer player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopPlaying(mp);
            }
        });

        try {
            player.setDataSource(playpath);
            player.prepare();
            player.start();
        } catch (IOException e) {
            Log.e("LOG_TAG", "prepare() failed");
            stopPlaying(player);
        }
    }

    private void stopPlaying(MediaPlayer player) {
        player.release();
    }

    /**
     * Kills the current process immediately; nothing after killProcess is guaranteed to run.
     */
    public void systemExit() {
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
        super.onDestroy();
    }

    /**
     * Returns the inherited status flag as the text "true" or "false".
     */
    private String isInBackground() {
        return String.valueOf(status);
    }

    /**
     * Shows a one-button dialog whose button only dismisses it; no result is reported back.
     */
    public void alertshow(String title, String stringmessage) {
        AlertDialog alertDialog = new AlertDialog.Builder(contexto).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(stringmessage);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alertDialog.show();
    }

    /**
     * Expects argsnot as: 0 rule or null, 1 destination array or null, 2 title, 3 text, 4
     * auto-cancel, 5 ongoing, 6 notification id. When permission is missing nothing is posted and
     * the stored rule is left untouched.
     */
    public void createNotification(JSONArray argsnot) throws JSONException {
        NotificationManager notificationManager = (NotificationManager) contexto.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel notificationChannel = null;

        String CHANNEL_ID = "MakerMobileChannel";
        String description = contexto.getPackageName();

        // Notification channels exist only from Android O; the channel is created each call, which
        // the platform allows and which keeps the first settings of an existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            notificationChannel = new NotificationChannel(CHANNEL_ID, description, importance);
            notificationChannel.setSound(null, null);
            notificationChannel.setVibrationPattern(null);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        if (checkNotificationPermission()) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(contexto, CHANNEL_ID)
                    .setSmallIcon(getResource("drawable", "ic_stat_info_outline"))
                    .setContentTitle(argsnot.getString(2))
                    .setContentText(argsnot.getString(3))
                    .setAutoCancel(argsnot.getBoolean(4))
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setOngoing(argsnot.getBoolean(5));

            Intent intent = new Intent(contexto, app.class);
            // CLEAR_TOP with SINGLE_TOP delivers the tap to the existing activity instance instead
            // of starting a new one; the extra marks the launch as coming from a notification.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("MakerMobileNotification", true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(notificationChannel.getId());
            }

            builder.setContentIntent(PendingIntent.getActivity(contexto, 0, intent, flag));

            SharedPreferences sharedPref = contexto.getSharedPreferences("notificationRule", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            // A JSON null rule is stored as null, which removes the key, so returnNotificationRule
            // will read its "null" default and skip forwarding.
            editor.putString("notificationRule", (!argsnot.get(0).toString().equals("null") ? argsnot.getString(0) : null));
            editor.commit();

            editor = sharedPref.edit();

            List<String> destinationList = new ArrayList<String>();

            JSONArray destinationArray = null;

            if (!argsnot.get(1).toString().equals("null"))
                destinationArray = argsnot.getJSONArray(1);

            if (destinationArray != null) {
                for (int i = 0; i < destinationArray.length(); i++) {
                    destinationList.add(destinationArray.get(i).toString());
                }
            }


            // Stored as a set, so duplicate destinations collapse and their order is not kept.
            editor.putStringSet("notificationParams", new HashSet<String>(destinationList));
            editor.commit();

            // The inherited status flag decides whether the notification marker is also put into
            // Extra.
            if (!app.status) Extra.put("MakerMobileNotification", true);

            notificationManager.notify(argsnot.getInt(6), builder.build());
        }
    }

    /**
     * Runs once per stored notification: returns early when nothing is stored, forwards the rule
     * with its parameters, then clears the preferences so a later call sends nothing.
     */
    public static void returnNotificationRule() throws JSONException {
        SharedPreferences sharedPref = contexto.getSharedPreferences("notificationRule", Context.MODE_PRIVATE);

        if (sharedPref.getAll().size() == 0) return;

        String notificationRule = sharedPref.getString("notificationRule", "null");

        JSONArray destinationArray = new JSONArray();
        // The default single-item set applies only when no parameters key exists.
        Set<String> destinationList = sharedPref.getStringSet("notificationParams", new HashSet<String>(Arrays.asList("Aplicativo aberto após exibir notificação.")));

        for (int i = 0; i < destinationList.size(); i++) {
            // The array order is the set's iteration order, not the order the parameters were
            // given in.
            destinationArray.put(destinationList.toArray()[i]);
        }

        if (!notificationRule.equals("null"))
            aSyncReturn(getJSONTargetReturn("{00000000-0000-0000-0000-000000000000}", notificationRule, destinationArray));

        sharedPref.edit().clear().commit();
    }

    /**
     * Opens the URL in a browser custom tab within the current task.
     */
    public void openUrlOnNewTab(String url) {
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(contexto, Uri.parse(url));
    }

    /**
     * Plain paths and file URIs are rewritten to content URIs, while other schemes such as http or
     * content pass through unchanged. Any failure, including no app to view the data, is logged
     * and otherwise ignored.
     */
    @SuppressLint("WrongConstant")
    public void openUrl(String pdfFileName) {
        try {
            Uri uriPath = Uri.parse(pdfFileName);

            Intent intent = new Intent(Intent.ACTION_VIEW);

            Uri pdfPath = uriPath;
            boolean IsNotFileUri = uriPath.getScheme() == null;

            // A plain path or a file: URI is shared through the FileProvider.
            if (IsNotFileUri || "file".equals(uriPath.getScheme())) {
                File pdf = new File(IsNotFileUri ? pdfFileName : uriPath.getPath());
                // The provider authority is the package name, so a FileProvider must be declared
                // with exactly that authority and cover this file's directory, or getUriForFile
                // throws.
                pdfPath = FileProvider.getUriForFile(contexto, contexto.getPackageName(), pdf);
            }

            // The read grant lets the receiving app open the content URI without holding storage
            // permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setData(pdfPath);
            contexto.startActivity(intent);
        } catch (Exception ex) {
            Log.e("MakerMobile", ex.getMessage());
        }
    }

    @SuppressLint("WrongConstant")
    public static Notification createNotificationforBackground() {
        NotificationChannel notificationChannel = null;

        Intent intentClose = new Intent(contexto, UtilsBroadcastReceiver.class);
        // The action string is the package name plus a constant, so the receiver must filter on
        // that same combined action.
        intentClose.setAction(contexto.getPackageName() + Consts.ACTION_CLOSE_NOTIFICATION);

        // Request code 1 keeps this broadcast PendingIntent distinct from the content intent,
        // which uses request code 0.
        PendingIntent pIntent = PendingIntent.getBroadcast(contexto, 1, intentClose, flag);

        NotificationManager notificationManager = (NotificationManager) contexto.getSystemService(Context.NOTIFICATION_SERVICE);

        String CHANNEL_ID = "MakerMobileChannel";
        String description = contexto.getPackageName();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            notificationChannel = new NotificationChannel(CHANNEL_ID, description, importance);
            notificationChannel.setSound(null, null);
            notificationChannel.setVibrationPattern(null);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        if (checkNotificationPermission()) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(contexto, CHANNEL_ID)
                    .setSmallIcon(getResource("drawable", "ic_stat_info_outline"))
                    .setContentTitle("Em execução")
                    .setContentText("Toque para abrir")
                    .setAutoCancel(true)
                    .addAction(android.R.color.transparent, "Sair da aplicação", pIntent)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setSound(null)
                    .setPriority(NotificationCompat.PRIORITY_LOW);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(notificationChannel.getId());
            }

            Intent intent = new Intent(contexto, app.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("MakerMobileNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(contexto, 0, intent, flag));

            notificationManager.notify(NOTIFICATION_ID, builder.build());
            return builder.build();
        }

        return null;
    }

    /**
     * Layer type changes are posted to the UI thread because view methods must run there; true
     * selects hardware layers, false software.
     */
    public void SetHardwareAccelerated(boolean valor) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (valor)
                    appView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                else
                    appView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        });
    }

    /**
     * Returns the manifest version name, or an empty string if the lookup fails.
     */
    public String getAppVersion() {
        try {
            PackageInfo pInfo = contexto.getPackageManager().getPackageInfo(contexto.getPackageName(), 0);
            return pInfo.versionName;
        } catch (Exception ex) {
            return "";
        }
    }

    @Override
    public String getPackageName() {
        try {
            return contexto.getPackageName();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Reports the answer by writing "1" (positive) or "0" (negative or closed) into the first
     * parameter slot and calling executeshowalert with the rule and form id. With no extras a
     * one-slot array is used.
     */
    public void confirmshow(final String dialogueType, String title, final String stringmessage, final String rule, final String[] arrayParams, final String formGuid) {
        final String[] confirmParam = arrayParams != null && arrayParams.length > 0 ? arrayParams : new String[1];

        AlertDialog.Builder myDialog = new AlertDialog.Builder(contexto);

        myDialog.setTitle(title);
        myDialog.setMessage(stringmessage);

        String btnPositive = "OK";
        String btnNegative = "Cancelar";

        // Type "D" only swaps the labels: the positive button then reads "Cancelar" but still
        // reports "1".
        if (dialogueType.equals("D")) {
            btnPositive = "Cancelar";
            btnNegative = "OK";
        }

        myDialog.setPositiveButton(btnPositive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirmParam[0] = "1";
                executeshowalert(rule, confirmParam, formGuid);
                dialog.dismiss();
            }
        });

        myDialog.setNegativeButton(btnNegative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirmParam[0] = "0";
                executeshowalert(rule, confirmParam, formGuid);
                dialog.dismiss();
            }
        });

        // Dismissal also follows a button click, so this reports "0" only when no button has set
        // the slot, such as a back press, ensuring exactly one result per dialog.
        myDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (confirmParam[0] != "1" && confirmParam[0] != "0") {
                    confirmParam[0] = "0";
                    executeshowalert(rule, confirmParam, formGuid);
                }
            }
        });

        AlertDialog confirmDialog = myDialog.create();

        confirmDialog.show();
    }

    /**
     * Defaults to false when the flag was never stored.
     */
    static boolean requestingLocationUpdates(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_REQUESTING_LOCATION_UPDATES, false);
    }

    static void setRequestingLocationUpdates(Context context, boolean requestingLocationUpdates) {
        // apply writes asynchronously, unlike the commit calls used for the other preferences
        // here.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_REQUESTING_LOCATION_UPDATES, requestingLocationUpdates).apply();
    }

    /**
     * Before Android 13 no runtime permission exists, so this always returns true. On 13 and later
     * a missing grant triggers a permission request and returns false at once; the user's answer
     * arrives later through the activity's permission callback, so the current notification is
     * skipped. contexto must be an Activity for the cast.
     */
    public static boolean checkNotificationPermission() {
        boolean hasPermission = true;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return hasPermission;

        if (ContextCompat.checkSelfPermission(contexto, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) contexto, new String[]{Manifest.permission.POST_NOTIFICATIONS}, Consts.PERMISSIONS_REQUEST_POST_NOTIFICATION);
            hasPermission = false;
        }

        return hasPermission;
    }
}
