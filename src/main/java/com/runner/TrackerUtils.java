/*
 * Sends Firebase Analytics events for four actions that execute dispatches. The instance keeps the
 * current screen name, which setVisitedScreen stores and which every later sendEvent and
 * sendComponent attaches as "screen". Each helper catches and prints its own exceptions, and
 * execute ignores the rest.
 */
package com.runner;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import org.json.JSONArray;

public class TrackerUtils extends app {

    Activity activity;


    public FirebaseAnalytics mFirebaseAnalytics;
    {
        // Runs at each construction after the superclass constructor; contexto must hold an
        // Activity, otherwise the cast throws and construction fails.
        activity = (Activity) contexto;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }

    /**
     * Holds the literal text "null" until setVisitedScreen is first called.
     */
    public String screenName = "null";

    public String execute(String fun, JSONArray args) throws Exception {
        try {
            if (fun.equals("sendEvent")) {


                // The last argument is the event name and the earlier ones are parameters;
                // ["item","42","purchase"] logs "purchase" with item=42, and empty args give the
                // name "".
                String eventName = "";
                ArrayList params = new ArrayList();
                for(int n = 0; n < args.length(); n++) {
                    if (n == args.length() - 1) {
                        eventName = args.get(n).toString();
                    }  else {

                        params.add(args.get(n).toString());
                    }
                }
                sendEvent(eventName, params);

            } else if (fun.equals("setVisitedScreen")) {
                screenName = args.get(0).toString();
                setVisitedScreen();
            } else if (fun.equals("sendComponent")) {
                sendComponent(args.get(0).toString());
            } else if (fun.equals("sendUserProperty")) {
                // The value comes first in args and the property name second.
                String value = args.get(0).toString();
                sendUserProperty(args.get(1).toString(), value);
            }




        } catch (Exception e) {

        }
        // Returns "null" for every action and every failure.
        return "null";
    }

    public void sendEvent(String eventName, ArrayList params) {
        /*
            Envia o evento para o firebase com a tela atual.
            Os parametros vem em pares chave/valor.
         */

        try {
            Bundle bundle = new Bundle();
            bundle.putString ("screen", screenName);
            // Parameters are read as key/value pairs; an odd count such as ["a","1","b"] reaches
            // get(3), which throws, so the event is not logged.
            for(int i = 0; i < params.size(); i+=2) {
                bundle.putString(params.get(i).toString(), params.get(i+1).toString());
            }

            mFirebaseAnalytics.logEvent(eventName, bundle);

        } catch(Exception e) {

            System.out.print(e);
        }
    }

    public void sendComponent(String componentName) {

        try {
            Bundle bundle = new Bundle();
            bundle.putString ("screen", screenName);
            bundle.putString ("component", componentName);

            mFirebaseAnalytics.logEvent("component_click", bundle);

        } catch(Exception e) {

            System.out.print(e);
        }
    }

    public void sendUserProperty(String propertyName, String value) {
        try{

            mFirebaseAnalytics.setUserProperty(propertyName, value);

        }catch(Exception e) {

            System.out.print(e);
        }
    }

    public void setVisitedScreen() {
        try{

            Bundle bundle = new Bundle();
            // This event uses the key "screen_name", not "screen".
            bundle.putString("screen_name", screenName);

            mFirebaseAnalytics.logEvent("visited_screen", bundle);

        }catch(Exception e) {

            System.out.print(e);
        }
    }
}
