// Stand-in for GeoFire (see GeoFire): geo queries over the in-memory database of the stubs.
package com.firebase.geofire;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Each added listener watches every child of the reference, tests its great-circle distance and
 * tracks the keys inside the radius. Unlike GeoFire, which calls onKeyMoved only when a key's
 * location changes, this stub calls it for any change to a key inside the radius.
 */
public class GeoQuery {

    private static final double EARTH_RADIUS_KM = 6371.0;

    private final DatabaseReference reference;
    private final GeoLocation center;
    private final double radius;
    private final List<ChildEventListener> childListeners = new ArrayList<>();

    GeoQuery(DatabaseReference reference, GeoLocation center, double radius) {
        this.reference = reference;
        this.center = center;
        this.radius = radius;
    }

    /** Reports the keys within the radius, then ready, then each key that enters, leaves or moves. */
    public void addGeoQueryEventListener(final GeoQueryEventListener listener) {
        final Set<String> inside = new HashSet<>();
        ChildEventListener childListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                update(snapshot);
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                update(snapshot);
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                if (inside.remove(snapshot.getKey())) {
                    listener.onKeyExited(snapshot.getKey());
                }
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(DatabaseError error) {
                listener.onGeoQueryError(error);
            }

            private void update(DataSnapshot snapshot) {
                String key = snapshot.getKey();
                GeoLocation location = GeoFire.locationOf(snapshot.getValue());
                boolean within = location != null && distance(center, location) <= radius;
                if (within && inside.add(key)) {
                    listener.onKeyEntered(snapshot, key, location);
                } else if (within) {
                    listener.onKeyMoved(snapshot, key, location);
                } else if (inside.remove(key)) {
                    listener.onKeyExited(key);
                }
            }
        };
        childListeners.add(childListener);
        reference.addChildEventListener(childListener);
        // Queued after the added events of the keys already stored.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onGeoQueryReady();
            }
        });
    }

    public void removeAllListeners() {
        for (ChildEventListener childListener : childListeners) {
            reference.removeEventListener(childListener);
        }
        childListeners.clear();
    }

    /** Great-circle distance in kilometres. */
    static double distance(GeoLocation a, GeoLocation b) {
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLon = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(h));
    }
}
