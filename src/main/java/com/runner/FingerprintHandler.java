/*
 * Turns fingerprint authentication callbacks into asynchronous results for the target form named
 * in FingerprintUtils.winTarget. startAuth starts authentication with a new CancellationSignal and
 * registers this object as the callback. Error, help and failed outcomes write a message into slot
 * 0 of the shared FingerprintUtils.errorParams and send it with errorRule. Success writes slot 0
 * of successParams and sends it with successRule. initActivity separately opens the
 * FingerprintUtils activity from app.contexto and only logs if that activity cannot be found.
 */
package com.runner;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.util.Log;

import org.json.JSONException;

class FingerprintHandler extends FingerprintManager.AuthenticationCallback {
    /**
     * Replaced on every startAuth call, so it only refers to the most recent authentication.
     */
    private CancellationSignal cancellationSignal;
    private Context appContext;

    protected void initActivity() {
        Intent myIntent = new Intent(app.contexto, FingerprintUtils.class);
        try {
            ((Activity) app.contexto).startActivity(myIntent);
        } catch (ActivityNotFoundException e) {
            Log.e("FingerprintUtils", Log.getStackTraceString(e) );
        }
    }

    public FingerprintHandler(Context context) {
        appContext = context;
    }

    public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
        cancellationSignal = new CancellationSignal();
        // The null handler argument leaves the thread that callbacks run on to the framework
        // default.
        manager.authenticate(cryptoObject,cancellationSignal,0,this,null);
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        try {
            // Slot 0 of the shared error array is overwritten, so each report replaces the message
            // from the previous one.
            FingerprintUtils.errorParams.put(0, "Authentication error \n" + errString );
            app.aSyncReturn(app.getJSONTargetReturn(FingerprintUtils.winTarget, FingerprintUtils.errorRule, FingerprintUtils.errorParams));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        try {
            // Help hints go out under the error rule as well, so the receiver can only tell them
            // apart by the text prefix.
            FingerprintUtils.errorParams.put(0, "Authentication help \n" + helpString );
            app.aSyncReturn(app.getJSONTargetReturn(FingerprintUtils.winTarget, FingerprintUtils.errorRule, FingerprintUtils.errorParams));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onAuthenticationFailed() {
        try {
            // The platform calls this when a finger is read but not recognized, and authentication
            // can still succeed on a later attempt.
            FingerprintUtils.errorParams.put(0, "Erro na autenticação.");
            app.aSyncReturn(app.getJSONTargetReturn(FingerprintUtils.winTarget, FingerprintUtils.errorRule, FingerprintUtils.errorParams));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        try {
            FingerprintUtils.successParams.put(0,"Autenticado com sucesso!!");
            app.aSyncReturn(app.getJSONTargetReturn(FingerprintUtils.winTarget, FingerprintUtils.successRule, FingerprintUtils.successParams));
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
