package com.runner;

import android.app.Activity;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * "authenticate" [winTarget, successRule, successParams, errorRule, errorParams] starts this
 * activity, which reads a fingerprint; FingerprintHandler sends the outcome to the rules.
 */
public class FingerprintUtils extends Activity {

    public static String winTarget;
    public static String successRule;
    public static JSONArray successParams;
    public static String errorRule;
    public static JSONArray errorParams;

    public String execute(String action, JSONArray args) throws JSONException {
        if (action.equals("authenticate")) {
            winTarget = args.get(0).toString();
            successRule = args.get(1).toString();
            successParams = args.getJSONArray(2);
            errorRule = args.get(3).toString();
            errorParams = args.getJSONArray(4);

            new FingerprintHandler(app.contexto).initActivity();
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
        new FingerprintHandler(this).startAuth(fingerprintManager, null);
    }
}
