/*
 * Runs named Firebase Realtime Database actions whose arguments come as a positional JSONArray:
 * writes, one-time reads, child monitoring and onDisconnect writes. The "connect" action must come
 * first, because it sets mDatabase and every other action dereferences it. Reads and monitoring
 * send results back through app.aSyncReturn using a form id, a rule name and a caller-supplied
 * params array whose leading slots are overwritten. Async writes report to app.currentForm
 * instead. Static helpers convert org.json values to Java Map and List for writes, and snapshot
 * maps back to JSONObject for reads. Child listeners are recorded per path in listeners so that
 * stopMonitoring can detach them.
 */
package com.runner;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@IgnoreExtraProperties
public class FirebaseDatabaseUtils extends Activity {
    /**
     * Root reference, null until initDatabase has run.
     */
    private DatabaseReference mDatabase;
    /**
     * Maps a path string to the ArrayList of ChildEventListener objects that monitoring registered
     * for it; values are stored as Object and cast back when read.
     */
    private Map<String, Object> listeners = null;

    public FirebaseDatabaseUtils(){
     listeners = new HashMap<>();
    }

    /**
     * Only writeData (the record key) and connect ("true"/"false") return a value; every other
     * action, and any unknown action, returns null. A missing position makes args.get throw
     * JSONException, and a non-array where a JSONArray is expected throws ClassCastException.
     */
    public String execute( String action, final JSONArray args) throws Exception {
        switch ( action ) {
            case "writeData":
                // Positions: path, uid, value, async flag, success rule, success params, error
                // rule, error params.
                return writeData(args.get(0).toString(), args.get(1).toString(),
                        args.get(2), args.getBoolean(3),
                        args.getString(4), (JSONArray) args.get(5),
                        args.getString(6), (JSONArray) args.get(7));

            case "readData":
                // Positions: form id, success rule, success params, path, filter JSON, order type,
                // order key, error rule, error params.
                readData( args.get(0).toString(), args.get(1).toString(),
                        (JSONArray) args.get(2), args.get(3).toString(), args.get(4).toString(),
                        args.get(5).toString(), args.get(6).toString(), args.get(7).toString(), (JSONArray) args.get(8));
                break;

            case "monitoring":
                // Same first seven positions as readData; this action takes no error rule.
                monitoring( args.get(0).toString(), args.get(1).toString(),
                        (JSONArray) args.get(2), args.get(3).toString(), args.get(4).toString(),
                        args.get(5).toString(), args.get(6).toString());
                break;

            case "stopMonitoring":
                stopMonitoring(args.get(0).toString());
                break;

            case "onDisconnect":
                onDisconnect( args.get(0).toString(), args.get(1) );
                break;

            case "connect":
                return initDatabase();
        }
        return null;
    }

    private String initDatabase() {
        try {
            // Any exception from obtaining the instance is reported as "false" rather than thrown.
            mDatabase = FirebaseDatabase.getInstance().getReference();
            return "true";
        } catch ( Exception e ) {
            return "false";
        }
    }

    private String writeData(String path, String uid, Object value, Boolean isAsync, String onSuccess, JSONArray onSuccessParams, String onError, final JSONArray onErrorParams) throws JSONException {
        final String udid;
        // An empty uid, or the literal string "null", means no key was supplied.
        if (!uid.isEmpty() && !uid.equals("null")) {
            udid = uid;
        } else {
            // push().getKey() only generates a new unique child key on the client and writes
            // nothing.
            udid = mDatabase.child(path).push().getKey();
        }

        if ( isAsync ) {
            // Shared by both async write branches, whose completion listeners report only success.
            // It reports the exception text in slot 0 with the onError rule against app.currentForm.
            final OnFailureListener failureListener = new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    try {
                        onErrorParams.put(0, e.getLocalizedMessage());
                        app.aSyncReturn(app.getJSONTargetReturn(app.currentForm, onError, onErrorParams));
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            };

            try {
                // A value whose text parses as a JSON object is stored as a nested map; for any
                // other value the constructor throws and the catch branch handles it.
                JSONObject jsonObMap = new JSONObject(value.toString());
                mDatabase.child(path).child(udid).setValue(jsonToMap(jsonObMap)).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            try {
                                // On success the record key is reported in slot 0.
                                onSuccessParams.put(0, udid);
                                app.aSyncReturn(app.getJSONTargetReturn(app.currentForm, onSuccess, onSuccessParams));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).addOnFailureListener(failureListener);
            } catch (JSONException e) {
                // A value whose text is "null" skips the write, so no callback of either kind
                // fires, yet the key is still returned. For example, a value of "abc" fails to
                // parse as an object, is not "null", and is stored as the string "abc".
                if (!value.toString().equals("null")) {
                    // Arrays become Lists so they are stored as database lists; strings, numbers
                    // and booleans are stored as they are.
                    mDatabase.child(path).child(udid).setValue(value instanceof JSONArray ? toList((JSONArray) value) : value).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                try {
                                    onSuccessParams.put(0, udid);
                                    app.aSyncReturn(app.getJSONTargetReturn(app.currentForm, onSuccess, onSuccessParams));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }).addOnFailureListener(failureListener);
                }
            }
        } else {
            // The synchronous branch attaches no listeners, so write errors are not reported and
            // the key is returned before the write completes.
            try {
                JSONObject jsonObMap = new JSONObject(value.toString());
                mDatabase.child(path).child(udid).setValue(jsonToMap(jsonObMap));
            } catch (JSONException e) {
                if (!value.toString().equals("null")) {
                    mDatabase.child(path).child(udid).setValue(value instanceof JSONArray ? toList((JSONArray) value) : value);
                }
            }
        }
        return udid;
    }

    private void onDisconnect(String path, Object value) throws JSONException {
        // The string "null" as the path skips registration. Otherwise the server performs this
        // write when this client disconnects.
        if ( !path.equals("null") ) {
            try {
                JSONObject jsonObMap = new JSONObject(value.toString());
                mDatabase.child( path ).onDisconnect().setValue(jsonToMap(jsonObMap));
            } catch ( JSONException e ) {
                mDatabase.child( path ).onDisconnect().setValue(value instanceof JSONArray ? toList((JSONArray) value) : value);
            }
        }
    }

    private void readData(final String formGUID, final String onSuccess, final JSONArray onSuccessParams, String path, String filter, String type, String key, final String onError, final JSONArray onErrorParams) throws Exception {
        // Ordering is applied before the filter so that range filters compare against the chosen
        // order.
        Query query = doOrder(mDatabase.getRef().child(path), type, key);
        if (!filter.equals("null")) {
            query = doFilter(query, filter);
        }

        // A single-value listener fires once with the current data and is then detached.
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                try {
                    JSONObject jsonSnapshot;
                    // Object nodes arrive as HashMap and are converted. Any other value, lists
                    // included, is wrapped under its own key; for example, node "score" holding 7
                    // gives {"score":7} and a list gives {"key":[...]}. A missing node has a null
                    // value, and org.json drops a null put, so the result is {}.
                    if (snapshot.getValue() instanceof HashMap){
                        jsonSnapshot = mapToJson((Map<String, Object>) snapshot.getValue());
                    }else if( snapshot.getValue() instanceof JSONObject ){
                        jsonSnapshot = (JSONObject) snapshot.getValue();
                    }else{
                        jsonSnapshot = mapToJson(Collections.singletonMap(snapshot.getKey(), snapshot.getValue()));
                    }
                    onSuccessParams.put(0, jsonSnapshot);
                    app.aSyncReturn(app.getJSONTargetReturn(formGUID, onSuccess, onSuccessParams));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                try {
                    // Cancellation, for example a permission refusal, sends the error message in
                    // slot 0 under the error rule.
                    onErrorParams.put(0, databaseError.getMessage());
                    app.aSyncReturn(app.getJSONTargetReturn(formGUID, onError, onErrorParams));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Unlike readData, the listener stays attached until stopMonitoring is called for the same
     * path.
     */
    private void monitoring(final String formGUID, final String onSuccess, final JSONArray onSuccessParams, String path, String filter, String type, String key) throws Exception {
        Query query = doOrder(mDatabase.getRef().child(path), type, key);
        if (!filter.equals("null")) {
            query = doFilter(query, filter);
        }

        ChildEventListener childEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                // The database delivers one added event for each existing child when the listener
                // attaches, so the initial contents arrive as "A" events before later changes.
                runEvent("A", dataSnapshot, dataSnapshot.getKey() );
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
                runEvent("U", dataSnapshot, dataSnapshot.getKey() );
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                runEvent("D", dataSnapshot, dataSnapshot.getKey() );
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                try {
                    // Cancellation goes to app.mainForm's "handleException" rule as [message,
                    // class name, method name] instead of the caller's rule.
                    JSONArray error = new JSONArray();
                    error.put(0, databaseError.getMessage());
                    error.put(1, "FirebaseDatabaseUtils");
                    error.put(2, "monitoring");
                    app.aSyncReturn(app.getJSONTargetReturn(app.mainForm, "handleException", error));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            private void runEvent( String event, DataSnapshot dataSnapshot, String key ){
                try {
                    JSONObject jsonSnapshot;
                    // Converted the same way as in readData.
                    if( dataSnapshot.getValue() instanceof HashMap ) {
                        jsonSnapshot = mapToJson((Map<String, Object>) dataSnapshot.getValue());
                    }else if( dataSnapshot.getValue() instanceof JSONObject ){
                        jsonSnapshot = (JSONObject) dataSnapshot.getValue();
                    } else {
                        jsonSnapshot = mapToJson(Collections.singletonMap(dataSnapshot.getKey(), dataSnapshot.getValue()));
                    }
                    // Slots 0 to 2 of the shared params array are overwritten on every event:
                    // event code, snapshot JSON, child key.
                    onSuccessParams.put(0, event);
                    onSuccessParams.put(1, jsonSnapshot);
                    onSuccessParams.put(2, key);
                    app.aSyncReturn(app.getJSONTargetReturn(formGUID, onSuccess, onSuccessParams));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        query.addChildEventListener(childEventListener);

        // Each call appends another listener, even for a path that is already monitored, so each
        // one sends its own events.
        ArrayList<ChildEventListener> l = (ArrayList<ChildEventListener>) listeners.get(path);
        if ( l != null ) {
            l.add( childEventListener );
        } else {
            l = new ArrayList<>();
            l.add( childEventListener );
        }
        listeners.put( path, l );
    }

    private void stopMonitoring( String path ) {
        // A path with no recorded listeners does nothing. The list stays in the map after its
        // listeners are removed.
        ArrayList<ChildEventListener> l = (ArrayList<ChildEventListener>) listeners.get(path);
        if ( l != null ) {
            for ( int i = 0; i < l.size(); i++ ) {
                mDatabase.getRef().child(path).removeEventListener( l.get(i) );
            }
        }
    }

    /**
     * Any type other than the three codes, for example "null", returns the query unordered.
     */
    private Query doOrder(Query query, String type, String key) throws Exception {
        if (type.equals("V")) { //Value
            query = query.orderByValue();
        } else if (type.equals("F")) { //Field
            query = query.orderByChild(key);
        } else if (type.equals("C")) { //Key
            query = query.orderByKey();
        }
        return query;
    }

    /**
     * Filter keys are applied in the JSON object's iteration order, and unknown keys are ignored.
     * For example, {"startAt":"a","first":10} gives startAt("a") followed by limitToFirst(10).
     */
    private Query doFilter(Query query, String filter) throws Exception {
        if (!filter.equals("null")) {
            JSONObject jsonFilter = new JSONObject(filter);
            Iterator<String> keys = jsonFilter.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = jsonFilter.get(key);
                switch (key) {
                    case "startAt":
                    case "startWith":
                        query = doParseValue("sw", query, value);
                        break;
                    case "endAt":
                    case "endsWith":
                        query = doParseValue("ew", query, value);
                        break;
                    case "last":
                        // The cast requires the value to have parsed as an Integer.
                        query = query.limitToLast((int) value);
                        break;
                    case "first":
                        query = query.limitToFirst((int) value);
                        break;
                    case "equalTo":
                        query = doParseValue("eq", query, value);
                        break;
                }
            }
        }
        return query;
    }

    /**
     * Picks the Firebase overload from the value's runtime class name. Any class not named in a
     * case falls to the String overloads, so the value must then be a String. For example,
     * {"equalTo":true} arrives as a Boolean and gives equalTo(true).
     */
    private Query doParseValue(String op, Query query, Object value) {
        String objClassName = value.getClass().getSimpleName();
        switch ( objClassName ) {
            case "Number":
                if (op.equals("sw")) {
                    return query.startAt((double) value);
                } else if (op.equals("ew")) {
                    return query.endAt((double) value);
                } else {
                    return query.equalTo((double) value);
                }
            case "Integer":
                if (op.equals("sw")) {
                    return query.startAt((int) value);
                } else if (op.equals("ew")) {
                    return query.endAt((int) value);
                } else {
                    return query.equalTo((int) value);
                }
            case "Boolean":
                if (op.equals("sw")) {
                    return query.startAt((boolean) value);
                } else if (op.equals("ew")) {
                    return query.endAt((boolean) value);
                } else {
                    return query.equalTo((boolean) value);
                }
            case "Double":
                if (op.equals("sw")) {
                    return query.startAt((double) value);
                } else if (op.equals("ew")) {
                    return query.endAt((double) value);
                } else {
                    return query.equalTo((double) value);
                }
            default:
                if (op.equals("sw")) {
                    return query.startAt((String) value);
                } else if (op.equals("ew")) {
                    return query.endAt((String) value);
                } else {
                    return query.equalTo((String) value);
                }
        }
    }

    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        // Always returns a new mutable HashMap; an argument equal to JSONObject.NULL gives an
        // empty map.
        Map<String, Object> retMap = new HashMap<String, Object>();
        if (json != JSONObject.NULL) {
            retMap = toMap(json);
        }
        return retMap;
    }

    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            // Converts depth first: nested arrays become Lists, nested objects become Maps, and
            // JSONObject.NULL becomes Java null, leaving only plain Java values for the database.
            Object value = object.get(key);

            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            } else if (value == JSONObject.NULL) {
                value = null;
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Nested maps are converted recursively, in lists too. Other list elements are put as they
     * are.
     */
    public static JSONObject mapToJson(Map<String, Object> map) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            if (value instanceof Map<?, ?>) {
                value = mapToJson((Map<String, Object>) value);
                jsonObject.put(key, value);
            } else if (value instanceof ArrayList<?>) {
                Iterator<?> valueIter = ((ArrayList<?>) value).iterator();
                JSONArray jsonArray = new JSONArray();
                while (valueIter.hasNext()) {
                    Object val = valueIter.next();
                    jsonArray.put(val instanceof Map<?, ?> ? mapToJson((Map<String, Object>) val) : val);
                }
                jsonObject.put(key, jsonArray);
            } else {
                jsonObject.put(key, value);
            }
        }
        return jsonObject;
    }

    /**
     * As in toMap, JSONObject.NULL elements become Java null.
     */
    private static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        // Keeps the array's order and length, with null entries in the positions of
        // JSONObject.NULL.
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            } else if (value == JSONObject.NULL) {
                value = null;
            }
            list.add(value);
        }
        return list;
    }
}
