// Stand-in for Firebase Authentication, a sign-in service that can't be had here. It signs in
// without a server: the user is read from the claims (sub, name, email) of the Google ID token.
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            String payload = credential.idToken.split("\\.")[1];
            JSONObject claims = new JSONObject(new String(Base64.decode(payload, Base64.URL_SAFE), "UTF-8"));
            return Tasks.forResult(new AuthResult(new FirebaseUser(claims.getString("sub"), claims.optString("name"), claims.optString("email"))));
        } catch (Exception e) {
            return Tasks.forException(new Exception("O token do Google não é válido.", e));
        }
    }
}
