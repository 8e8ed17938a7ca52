/*
 * Receives Waze SDK messages on the handler's thread and turns msg.what into a message type by
 * enum ordinal. A connection status of false brings the app activity to the front and shuts the
 * SDK down; instruction, exit, distance and lane messages are parsed and logged, and route and ETA
 * messages are ignored.
 */
package com.runner;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.waze.sdk.WazeSDKManager;

import java.lang.ref.WeakReference;

public class WazeMessageHandler extends Handler {

    /**
     * A weak reference so a pending message does not keep the activity from being collected.
     */
    private final WeakReference<app> mActivity;

    public WazeMessageHandler(app mainActivity) {
        mActivity = new WeakReference<>(mainActivity);
    }

    @Override
    public void handleMessage(Message msg) {
        // msg.what must be a valid ordinal of the message enum, or the array lookup throws.
        WazeSDKManager.Waze_Message messageCode = WazeSDKManager.Waze_Message.values()[msg.what];

        switch (messageCode) {
            case Waze_Message_CONNECTION_STATUS:
                // Any text other than "true" (case-insensitive), including null, parses as false
                // and triggers the reconnect-to-app branch.
                boolean status = Boolean.valueOf(msg.getData().getString("STATUS"));
                if (!status) {
                    Intent wazeeixo = new Intent(app.contexto, app.class);
                    // REORDER_TO_FRONT moves an existing instance of the activity forward instead
                    // of creating another.
                    wazeeixo.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    ContextCompat.startActivity(app.contexto, wazeeixo, null);
                    WazeSDKManager.getInstance().terminateSDK();
                }

                break;
            case Waze_Message_ROUTE:
                break;
            case Waze_Message_ETA:
                break;
            case Waze_Message_INSTRUCTION:
                String instruction = msg.getData().getString("INSTRUCTION");

                // Integer.valueOf throws NumberFormatException if the instruction text is not a
                // decimal integer; the same holds for the exit value below.
                int instructionint = Integer.valueOf(instruction);

                Log.e("Instruction", "Instruction: " + instruction);

                break;
            case Waze_Message_INSTRUCTION_EXIT:
                String instruction_exit = msg.getData().getString("INSTRUCTION_EXIT");

                int instruction_exitint = Integer.valueOf(instruction_exit);

                Log.e("Transportation", "INSTRUCTION EXIT MSG: " + instruction_exit);

                break;
            case Waze_Message_DISTANCE:
                String distance_meters = msg.getData().getString("DISTANCE_METERS");
                String distance_display = msg.getData().getString("DISTANCE_DISPLAY");

                Log.e("Transportation", "Distance MSG: " + distance_meters + " Meters");
                Log.e("Transportation", "Distance MSG DISPLAY: " + distance_display);

                break;
            case Waze_Message_DIRECTION_SIDE:
                String direction_sideStr = msg.getData().getString("LEFT_LANE");
                Boolean left_lane = Boolean.valueOf(direction_sideStr);

                Log.e("Transportation", "Left Lane: " + left_lane);

                break;
            default:
                break;
        }
    }
}
