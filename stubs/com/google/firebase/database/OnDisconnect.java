// Stand-in for the Firebase Realtime Database client (see FirebaseDatabase): an in-memory database
// in the app's process.
// The value is held for the server to write when this client disconnects, which an in-process
// database never sees during a run.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class OnDisconnect {

    private final FirebaseDatabase database;
    private final List<String> path;

    OnDisconnect(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public Task<Void> setValue(Object value) {
        synchronized (database) {
            database.onDisconnectWrites.put(path, FirebaseDatabase.normalize(value));
        }
        return Tasks.forResult(null);
    }
}
