package com.google.android.fcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.runner.app;

import java.util.concurrent.Executor;

/**
 * Keeps the push token in preferences "TokenFirebase" under "IdToken", where PushPlugin reads it.
 */
public class FCMFirebaseHandler {

    // Runs a listener as soon as its task is complete, so a token at hand is stored before
    // onTokenRefresh returns.
    private static final Executor DIRECT = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };

    private SharedPreferences preferences() {
        return app.contexto.getSharedPreferences("TokenFirebase", Context.MODE_PRIVATE);
    }

    public void onTokenRefresh() {
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(DIRECT, new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String token) {
                preferences().edit().putString("IdToken", token).commit();
            }
        });
    }

    public void deleteToken(String value) {
        FirebaseMessaging.getInstance().deleteToken();
        preferences().edit().remove("IdToken").commit();
    }
}
