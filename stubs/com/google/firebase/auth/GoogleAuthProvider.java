// Stand-in for Firebase Authentication, a sign-in service that can't be had here (see FirebaseAuth).
package com.google.firebase.auth;

public class GoogleAuthProvider {

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
