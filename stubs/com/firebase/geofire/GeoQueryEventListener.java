// Stand-in for GeoFire (see GeoFire): geo queries over the in-memory database of the stubs.
package com.firebase.geofire;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

public interface GeoQueryEventListener {

    void onKeyEntered(DataSnapshot snapshot, String key, GeoLocation location);

    void onKeyExited(String key);

    void onKeyMoved(DataSnapshot snapshot, String key, GeoLocation location);

    void onGeoQueryReady();

    void onGeoQueryError(DatabaseError error);
}
