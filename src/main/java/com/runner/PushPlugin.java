/*
 * Bridges the "register", "unregister" and "getPushId" actions to Firebase Cloud Messaging.
 * Register turns auto-init on, asks FCMFirebaseHandler to refresh the token, then sends the token
 * saved in the "TokenFirebase" preferences under "IdToken" to the given target and callback
 * through app.aSyncReturn. Unregister turns auto-init off and has the handler delete the token.
 * getPushId reads that same stored value.
 */
package com.runner;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.fcm.FCMFirebaseHandler;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONArray;
import org.json.JSONException;

public class PushPlugin {

    /**
     * Returns null for register, unregister, unknown actions and any thrown exception, such as a
     * missing argument; only getPushId returns a value.
     */
    public String execute(String fun, JSONArray args) {
        try {
          if(fun.equals("register")){
            pushRegister(args.getString(0),args.getString(1));
            return null;
          }

          if(fun.equals("unregister")){
            pushUnregister(args.getString(0));
            return null;
          }

          if(fun.equals("getPushId")){
            return getPushId();
          }

        } catch (Exception e) { System.out.println(e);  }
        return null;
    }

    public static void pushRegister(String  target, String  callbackId ){

      FCMFirebaseHandler fcm = new FCMFirebaseHandler();
      FirebaseMessaging.getInstance().setAutoInitEnabled(true);
      fcm.onTokenRefresh();

      SharedPreferences prefs = app.contexto.getSharedPreferences("TokenFirebase", Context.MODE_PRIVATE);


      JSONArray jTargetReturn = new JSONArray();
      // If no token is stored yet, the callback receives an empty string.
      jTargetReturn.put(prefs.getString("IdToken",""));

      try{
        app.aSyncReturn(app. getJSONTargetReturn(target,  callbackId, jTargetReturn  ));
      }catch( JSONException e ) {
        e.printStackTrace();
      }
    }

    public static void pushUnregister( String value){
      FCMFirebaseHandler fcm = new FCMFirebaseHandler();
      FirebaseMessaging.getInstance().setAutoInitEnabled(false);
      fcm.deleteToken(value);
    }

    public static String getPushId( ){
      return app.contexto.getSharedPreferences("TokenFirebase", Context.MODE_PRIVATE).getString("IdToken","");
    }


}
