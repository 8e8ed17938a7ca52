// Stand-in for GeoFire, whose served library needs the Firebase Realtime Database client that no
// registry serves: it keeps each key's latitude and longitude under the reference, in the
// in-memory database of the stubs, and its queries find keys by great-circle distance.
package com.firebase.geofire;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeoFire {

    public interface CompletionListener {
        void onComplete(String key, DatabaseError error) throws Exception;
    }

    private final DatabaseReference reference;

    public GeoFire(DatabaseReference reference) {
        this.reference = reference;
    }

    public void setLocation(final String key, GeoLocation location, final CompletionListener listener) {
        Map<String, Object> value = new HashMap<>();
        value.put("l", Arrays.asList(location.latitude, location.longitude));
        reference.child(key).setValue(value).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                try {
                    listener.onComplete(key, null);
                } catch (Exception e) {
                    Log.w("GeoFire", "Erro ao gravar a posição de " + key, e);
                }
            }
        });
    }

    public GeoQuery queryAtLocation(GeoLocation center, double radius) {
        return new GeoQuery(reference, center, radius);
    }

    /** The location stored for a key: {"l": [latitude, longitude]}, or null. */
    static GeoLocation locationOf(Object value) {
        Object l = value instanceof Map ? ((Map<?, ?>) value).get("l") : null;
        if (!(l instanceof List) || ((List<?>) l).size() != 2 || !(((List<?>) l).get(0) instanceof Number) || !(((List<?>) l).get(1) instanceof Number)) {
            return null;
        }
        return new GeoLocation(((Number) ((List<?>) l).get(0)).doubleValue(), ((Number) ((List<?>) l).get(1)).doubleValue());
    }
}
