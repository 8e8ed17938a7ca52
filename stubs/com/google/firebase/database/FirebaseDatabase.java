// Stand-in for the Firebase Realtime Database, a server that can't be had here: an in-memory
// database in the app's process. Values are kept as the Map tree that FirebaseDatabaseUtils.jsonToMap
// builds (lists as maps keyed "0", "1", ..., handed out as lists again; null or an empty map removes
// a node). Like the real client, it refuses to store anything but text, numbers, booleans, maps and
// lists. Writes done with onDisconnect() are held to be written when this client disconnects from
// the server, which an in-process database never sees during a run, so they are never applied.
// Listeners are called on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();
    final Map<List<String>, Object> onDisconnectWrites = new HashMap<>();
    private final Random random = new Random();
    private Object root;
    private long lastPushTime;

    private static class Registration {
        final Query query;
        final ChildEventListener listener;
        Map<String, Object> children = new LinkedHashMap<>();

        Registration(Query query, ChildEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, segments(path));
    }

    static List<String> segments(String path) {
        List<String> segments = new ArrayList<>(Arrays.asList(path.split("/")));
        segments.removeIf(String::isEmpty);
        return segments;
    }

    synchronized Object get(List<String> path) {
        Object node = root;
        for (String segment : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return copy(node);
    }

    synchronized void write(List<String> path, Object value) {
        root = set(root, path, 0, normalize(value));
        for (Registration registration : registrations) {
            dispatch(registration);
        }
    }

    synchronized void register(Query query, ChildEventListener listener) {
        Registration registration = new Registration(query, listener);
        registrations.add(registration);
        dispatch(registration);
    }

    void unregister(ChildEventListener listener) {
        for (Registration registration : registrations) {
            if (registration.listener == listener) {
                registrations.remove(registration);
            }
        }
    }

    void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /** A new key of 20 characters: the time first, so later keys sort after earlier ones. */
    synchronized String pushKey() {
        long time = Math.max(System.currentTimeMillis(), lastPushTime + 1);
        lastPushTime = time;
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--, time /= 64) {
            key[i] = PUSH_CHARS.charAt((int) (time % 64));
        }
        for (int i = 8; i < key.length; i++) {
            key[i] = PUSH_CHARS.charAt(random.nextInt(64));
        }
        return new String(key);
    }

    /** Tells the listener what changed among the children its query matches since it last heard. */
    private void dispatch(final Registration registration) {
        Map<String, Object> now = registration.query.children();
        String previous = null;
        for (Map.Entry<String, Object> child : now.entrySet()) {
            final DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
            final String previousKey = previous;
            if (!registration.children.containsKey(child.getKey())) {
                post(registration, () -> registration.listener.onChildAdded(snapshot, previousKey));
            } else if (!registration.children.get(child.getKey()).equals(child.getValue())) {
                post(registration, () -> registration.listener.onChildChanged(snapshot, previousKey));
            }
            previous = child.getKey();
        }
        for (Map.Entry<String, Object> child : registration.children.entrySet()) {
            if (!now.containsKey(child.getKey())) {
                final DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
                post(registration, () -> registration.listener.onChildRemoved(snapshot));
            }
        }
        registration.children = now;
    }

    private void post(final Registration registration, final Runnable event) {
        post(() -> {
            if (registrations.contains(registration)) {
                event.run();
            }
        });
    }

    private static Object set(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new HashMap<String, Object>();
        Object child = set(map.get(path.get(index)), path, index + 1, value);
        if (child == null) {
            map.remove(path.get(index));
        } else {
            map.put(path.get(index), child);
        }
        return map.isEmpty() ? null : map;
    }

    static Object normalize(Object value) {
        if (value instanceof List) {
            Map<String, Object> map = new HashMap<>();
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                map.put(String.valueOf(i), list.get(i));
            }
            value = map;
        }
        if (value instanceof Map) {
            Map<String, Object> node = new HashMap<>();
            for (Map.Entry<?, ?> child : ((Map<?, ?>) value).entrySet()) {
                Object childValue = normalize(child.getValue());
                if (childValue != null) {
                    node.put(String.valueOf(child.getKey()), childValue);
                }
            }
            return node.isEmpty() ? null : node;
        }
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        throw new DatabaseException("Cannot store a value of " + value.getClass().getName());
    }

    /** A node as the client hands it out: one whose keys are all indexes, the highest below twice their count, as a list. */
    static Object export(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> children = new LinkedHashMap<>();
        boolean indexed = true;
        int last = -1;
        for (Map.Entry<String, Object> child : ((Map<String, Object>) value).entrySet()) {
            children.put(child.getKey(), export(child.getValue()));
            indexed &= child.getKey().matches("0|[1-9][0-9]{0,8}");
            last = indexed ? Math.max(last, Integer.parseInt(child.getKey())) : last;
        }
        if (!indexed || last >= 2 * children.size()) {
            return children;
        }
        List<Object> list = new ArrayList<>();
        for (int i = 0; i <= last; i++) {
            list.add(children.get(String.valueOf(i)));
        }
        return list;
    }

    static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        HashMap<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : ((Map<String, Object>) value).entrySet()) {
            map.put(child.getKey(), copy(child.getValue()));
        }
        return map;
    }
}
