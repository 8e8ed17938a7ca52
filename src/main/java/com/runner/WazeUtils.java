/*
 * Dispatches Waze actions by name to the SDK singleton, returning an empty string unless an action
 * yields text. startSDK initialises the SDK with a messenger whose handler processes SDK
 * callbacks, waits two seconds, then either returns a JSON error message or sends a drive request
 * built from argument indexes 2 and 1.
 */
package com.runner;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Messenger;

import com.waze.sdk.WazeSDKManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WazeUtils extends app {

    private boolean initiateSDK;

    public String execute(String action, JSONArray args) throws JSONException {
        if (action.equals("startSDK")) {
            Intent intent = new Intent(contexto, app.class);

            // SDK callbacks arrive through this messenger and are handled by WazeMessageHandler;
            // contexto must be an app instance for the cast.
            final Messenger messenger = new Messenger(new WazeMessageHandler((app) contexto));

            // Request code 1 distinguishes this PendingIntent from others the app creates for the
            // same activity.
            PendingIntent pendingIntent = PendingIntent.getActivity(contexto, 1, intent, flag);

            initiateSDK = WazeSDKManager.getInstance().initSDK(contexto, messenger, pendingIntent,
                    -1.0,
                    -1.0,
                    args.get(0).toString());

            try {
                // Blocks the calling thread for two seconds before the drive request is sent; an
                // interrupt ends the wait early and is only printed.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The failure is reported as a JSON object with a "mensagem" field, while success
            // returns an empty string.
            if (!initiateSDK) {
                JSONObject notInitiateSDK = new JSONObject();
                notInitiateSDK.put("mensagem", "Não foi possível inicializar o Waze");
                return notInitiateSDK.toString();
            }

            WazeSDKManager.getInstance().driveRequest(args.getDouble(2), args.getDouble(1));
        } else if (action.equals("terminateSDK")) {
            WazeSDKManager.getInstance().terminateSDK();
        } else if (action.equals("openWaze")) {
            WazeSDKManager.getInstance().openWaze();
        } else if (action.equals("getWazebuildnumber")) {
            return WazeSDKManager.getInstance().getWazebuildnumber(contexto);
        } else if (action.equals("stopNavigationRequest")) {
            WazeSDKManager.getInstance().stopNavigationRequest();
        } else if (action.equals("searchRequestWithNavigation")) {
            WazeSDKManager.getInstance().searchRequestWithNavigation(args.get(0).toString(), args.getDouble(2), args.getDouble(1));
        } else if (action.equals("searchRequest")) {
            WazeSDKManager.getInstance().searchRequest(args.get(0).toString());
        } else if (action.equals("driveRequest")) {
            WazeSDKManager.getInstance().driveRequest(args.getDouble(2), args.getDouble(1));
        }

        return "";
    }
}
