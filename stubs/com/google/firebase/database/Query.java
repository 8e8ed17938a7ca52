// Stand-in for the Firebase Realtime Database client (see FirebaseDatabase): an in-memory database
// in the app's process.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each call returns a new query with the step appended, and a read applies the steps in call
 * order. The Firebase client throws on a second orderBy call, a repeated bound or limit, or a
 * limit below 1; this stub accepts them all, keeping the last order.
 */
public class Query {

    private static final String BY_KEY = ".key";
    private static final String BY_VALUE = ".value";

    final FirebaseDatabase database;
    final List<String> path;
    /** BY_KEY, BY_VALUE or the name of the child to order by; null orders by key. */
    private final String order;
    /** Filters and limits, each {name, value}, applied in the order they were added. */
    private final List<Object[]> steps;

    Query(FirebaseDatabase database, List<String> path, String order, List<Object[]> steps) {
        this.database = database;
        this.path = path;
        this.order = order;
        this.steps = steps;
    }

    private Query with(String order, String step, Object value) {
        List<Object[]> next = new ArrayList<>(steps);
        if (step != null) {
            next.add(new Object[] { step, value });
        }
        return new Query(database, path, order, next);
    }

    public Query orderByKey() { return with(BY_KEY, null, null); }
    public Query orderByValue() { return with(BY_VALUE, null, null); }
    public Query orderByChild(String key) { return with(key, null, null); }

    /**
     * With orderByKey, Firebase throws unless the bound is a String; this stub turns a number or
     * boolean into text, so startAt(5) compares keys against "5.0".
     */
    public Query startAt(String value) { return with(order, "startAt", value); }
    public Query startAt(double value) { return with(order, "startAt", value); }
    public Query startAt(boolean value) { return with(order, "startAt", value); }
    public Query endAt(String value) { return with(order, "endAt", value); }
    public Query endAt(double value) { return with(order, "endAt", value); }
    public Query endAt(boolean value) { return with(order, "endAt", value); }
    public Query equalTo(String value) { return with(order, "equalTo", value); }
    public Query equalTo(double value) { return with(order, "equalTo", value); }
    public Query equalTo(boolean value) { return with(order, "equalTo", value); }
    public Query limitToFirst(int limit) { return with(order, "first", limit); }
    public Query limitToLast(int limit) { return with(order, "last", limit); }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        Object node = database.get(path);
        Map<String, Object> children = children(node);
        final DataSnapshot snapshot = new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1),
                node instanceof Map ? (children.isEmpty() ? null : children) : node);
        database.post(() -> listener.onDataChange(snapshot));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.register(this, listener);
        return listener;
    }

    /**
     * Firebase removes the listener only at this query's location; this stub drops every
     * registration of that listener.
     */
    public void removeEventListener(ChildEventListener listener) {
        database.unregister(listener);
    }

    /** The children this query matches, in its order. */
    Map<String, Object> children() {
        return children(database.get(path));
    }

    private Map<String, Object> children(Object node) {
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        if (node instanceof Map) {
            entries.addAll(((Map<String, Object>) node).entrySet());
        }
        entries.sort((a, b) -> {
            int compared = isByKey() ? 0 : compareValues(orderValue(a), orderValue(b));
            return compared != 0 ? compared : compareKeys(a.getKey(), b.getKey());
        });
        for (Object[] step : steps) {
            switch ((String) step[0]) {
                case "startAt": entries.removeIf(entry -> compareTo(entry, step[1]) < 0); break;
                case "endAt": entries.removeIf(entry -> compareTo(entry, step[1]) > 0); break;
                case "equalTo": entries.removeIf(entry -> compareTo(entry, step[1]) != 0); break;
                case "first": entries = entries.subList(0, Math.min((int) step[1], entries.size())); break;
                case "last": entries = entries.subList(Math.max(0, entries.size() - (int) step[1]), entries.size()); break;
            }
        }
        Map<String, Object> children = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : entries) {
            children.put(entry.getKey(), entry.getValue());
        }
        return children;
    }

    private boolean isByKey() {
        return order == null || order.equals(BY_KEY);
    }

    private Object orderValue(Map.Entry<String, Object> entry) {
        if (BY_VALUE.equals(order)) {
            return entry.getValue();
        }
        // Only a direct child is read, while Firebase's orderByChild also accepts a
        // slash-separated path to a nested child.
        return entry.getValue() instanceof Map ? ((Map<?, ?>) entry.getValue()).get(order) : null;
    }

    private int compareTo(Map.Entry<String, Object> entry, Object bound) {
        return isByKey() ? compareKeys(entry.getKey(), String.valueOf(bound)) : compareValues(orderValue(entry), bound);
    }

    /** Keys that are 32-bit integers come first, in numeric order, then the others as text. */
    private static int compareKeys(String a, String b) {
        Integer x = asInt(a);
        Integer y = asInt(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (x != null || y != null) {
            return x != null ? -1 : 1;
        }
        return a.compareTo(b);
    }

    private static Integer asInt(String key) {
        try {
            return Integer.valueOf(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** null, then false, true, numbers, text and last nodes with children. */
    private static int compareValues(Object a, Object b) {
        int compared = Integer.compare(rank(a), rank(b));
        if (compared != 0) {
            return compared;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return (Boolean) value ? 2 : 1;
        if (value instanceof Number) return 3;
        if (value instanceof String) return 4;
        return 5;
    }
}
