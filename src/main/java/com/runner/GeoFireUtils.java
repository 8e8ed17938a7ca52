/*
 * Runs GeoFire actions on a Firebase Realtime Database path. setPosition stores a key's latitude
 * and longitude and can report completion to a form. watch starts a radius query and reports each
 * key that enters, exits or moves. stopWatching removes the listeners from that query. geoQuery
 * holds only the query from the latest watch, so a second watch replaces it and stopWatching
 * reaches only that latest query. Events are sent through app.aSyncReturn as [event, snapshot
 * JSON, key] in the caller's params array.
 */
package com.runner;

import android.app.Activity;
import android.util.Log;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoFireUtils extends Activity {
    private GeoFire geoFire;
    /**
     * Set by watch and read by stopMonitoring; null until the first watch.
     */
    private GeoQuery geoQuery;
    private DatabaseReference mDatabase;
    private DatabaseReference watchDatabase;

    public String execute( String action, final JSONArray args) throws Exception {
        switch (action) {
            case "setPosition":
                // Positions: form id, success rule, params, path, key, latitude, longitude.
                mDatabase = FirebaseDatabase.getInstance().getReference( args.get(3).toString() );
                geoFire = new GeoFire(mDatabase);
                geoFire.setLocation(args.get(4).toString(), new GeoLocation( Double.parseDouble(args.get(5).toString()), Double.parseDouble(args.get(6).toString()) ), new GeoFire.CompletionListener() {
                    @Override
                    public void onComplete(String key, DatabaseError error) throws Exception {
                        if (error != null) {
                            // On error the message goes only into the thrown exception, and
                            // nothing is sent to the form.
                            throw new Exception(error.getMessage());
                        } else {
                            // A result is sent only when a rule name is given that is neither
                            // empty nor "null", with true in slot 0.
                            if ( !args.get(1).toString().equals("null") && !args.get(1).toString().equals("") ){
                                JSONArray params = (JSONArray) args.get(2);
                                params.put(0, true);
                                app.aSyncReturn(app.getJSONTargetReturn(args.get(0).toString(), args.get(1).toString(), params));
                            }
                        }
                    }
                });
                break;

            case "watch":
                // Positions: form id, rule, params, path, latitude, longitude, radius; GeoFire
                // measures the radius in kilometers.
                watch( args.get(0).toString(), args.get(1).toString(), (JSONArray) args.get(2), args.get(3).toString(),
                        Double.parseDouble(args.get(4).toString()), Double.parseDouble(args.get(5).toString()), Double.parseDouble(args.get(6).toString()));
                break;

            case "stopWatching":
                stopMonitoring();
                break;
        }
        return null;
    }

    private void stopMonitoring() {
        if ( geoQuery != null ) {
            // Detaches every listener on the latest query; before any watch this does nothing.
            geoQuery.removeAllListeners();
        }
    }

    private void watch(final String formGUID, final String onSuccess, final JSONArray onSuccessParams, String path, Double lat, Double lng, Double radius) throws JSONException {
        watchDatabase = FirebaseDatabase.getInstance().getReference( path );
        geoQuery = new GeoFire(watchDatabase).queryAtLocation(new GeoLocation( lat, lng ), radius);
        geoQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
            @Override
            public void onKeyEntered(DataSnapshot dataSnapshot, String key, GeoLocation location) {
                runEvent( "enter", dataSnapshot, key);
            }
            @Override
            public void onKeyExited(String key) {
                // An exit carries no snapshot, so slot 1 is sent as an empty JSON object.
                runEvent( "exit", null, key);
            }
            @Override
            public void onKeyMoved(DataSnapshot dataSnapshot, String key, GeoLocation location) {
                runEvent( "moved", dataSnapshot, key);
            }
            @Override
            public void onGeoQueryReady() {
                // Readiness is only logged and query errors are only printed; neither reaches the
                // form.
                Log.d("GeoFire", "Inicializado");
            }
            @Override
            public void onGeoQueryError(DatabaseError error) {
                System.err.println("There was an error with this query: " + error);
            }

            private void runEvent( String event, DataSnapshot dataSnapshot, String key ){
                try {
                    JSONObject jsonSnapshot = new JSONObject();
                    if ( dataSnapshot != null ) {
                        if( dataSnapshot.getValue() instanceof HashMap ) {
                            jsonSnapshot = FirebaseDatabaseUtils.mapToJson((Map<String, Object>) dataSnapshot.getValue());
                        }else if( dataSnapshot.getValue() instanceof JSONObject ) {
                            jsonSnapshot = (JSONObject) dataSnapshot.getValue();
                        }else{
                            // A value that is not a map is put under its own key, for example
                            // {"score":7}.
                            jsonSnapshot.put(dataSnapshot.getKey(), dataSnapshot.getValue());
                        }
                    }
                    onSuccessParams.put(0, event);
                    onSuccessParams.put(1, jsonSnapshot);
                    onSuccessParams.put(2, key);
                    app.aSyncReturn(app.getJSONTargetReturn(formGUID, onSuccess, onSuccessParams));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
