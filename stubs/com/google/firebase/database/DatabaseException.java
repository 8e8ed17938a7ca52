// Stand-in for the Firebase Realtime Database client (see FirebaseDatabase): an in-memory database
// in the app's process.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    DatabaseException(String message) {
        super(message);
    }
}
