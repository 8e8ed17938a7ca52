package com.runner;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs the Google account in to Firebase and sends the user to the flow kept in app.Extra.
 */
public class AuthUtils {

    public static void firebaseAuthWithGoogle(GoogleSignInAccount account) {
        if (account == null) {
            sendError("Falha no login com o Google.");
            return;
        }

        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(account.getIdToken(), null))
                .addOnCompleteListener((Activity) app.contexto, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (!task.isSuccessful()) {
                            sendError(task.getException().getMessage());
                            return;
                        }
                        try {
                            FirebaseUser user = task.getResult().getUser();
                            JSONObject jsonUser = new JSONObject();
                            jsonUser.put("uid", user.getUid());
                            jsonUser.put("name", user.getDisplayName());
                            jsonUser.put("email", user.getEmail());

                            app.Extra.getJSONArray("onSuccessParams").put(0, jsonUser.toString());
                            app.aSyncReturn(app.getJSONTargetReturn(app.Extra.getString("winTarget"), app.Extra.getString("onSuccess"), app.Extra.getJSONArray("onSuccessParams")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    private static void sendError(String message) {
        try {
            app.Extra.getJSONArray("onErrorParams").put(0, message);
            app.aSyncReturn(app.getJSONTargetReturn(app.Extra.getString("winTarget"), app.Extra.getString("onError"), app.Extra.getJSONArray("onErrorParams")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
