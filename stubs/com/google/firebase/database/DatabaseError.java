// Stand-in for the Firebase Realtime Database client (see FirebaseDatabase): an in-memory database
// in the app's process.
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
