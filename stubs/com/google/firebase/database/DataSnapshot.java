// Stand-in for the Firebase Realtime Database client (see FirebaseDatabase): an in-memory database
// in the app's process.
package com.google.firebase.database;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** A node with children as a HashMap of them (a list for keys 0, 1, ...), a leaf as its value, a missing node as null. */
    public Object getValue() {
        return FirebaseDatabase.export(value);
    }
}
