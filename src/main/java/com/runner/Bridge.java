package com.runner;

import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Registered on the page as "Bridge". Runs execute(action, args) on the com.runner class named by
 * service, keeping one instance of each service for the app's life.
 */
public class Bridge {

    private final Map<String, Object> services = new HashMap<>();

    @JavascriptInterface
    public String exec(String service, String action, String args) {
        try {
            Object instance = services.get(service);
            if (instance == null) {
                instance = Class.forName("com.runner." + service).getDeclaredConstructor().newInstance();
                services.put(service, instance);
            }
            Object result = instance.getClass().getMethod("execute", String.class, JSONArray.class)
                    .invoke(instance, action, new JSONArray(args));
            return result == null ? null : result.toString();
        } catch (Exception e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            Log.d("MakerMobile", "Erro ao executar " + service + "." + action + ": " + cause);
            return null;
        }
    }
}
