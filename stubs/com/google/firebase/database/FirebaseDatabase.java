// Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database, not on
// Maven Central), working in process: one tree of values by path, kept in memory for the life of
// the process. Writes are applied at once and in order; child listeners hear what each write added,
// changed or removed, on the main looper, as the real client's local events.
// A node with children is a sorted map that is never changed after it is made: a write copies the
// maps along its path, so snapshots taken earlier keep their values.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private Object root;
    private final List<ChildRegistration> childRegistrations = new CopyOnWriteArrayList<ChildRegistration>();

    private static class ChildRegistration {
        final List<String> path;
        final ChildEventListener listener;

        ChildRegistration(List<String> path, ChildEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    private FirebaseDatabase() {
    }

    /**
     * Never throws here; Firebase's getInstance fails when no default app is initialized.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    synchronized Object read(List<String> path) {
        return nodeAt(root, path);
    }

    /** Applies the values (already normalised; null removes) at their paths, in order, then tells the child listeners. */
    synchronized void write(Map<List<String>, Object> values) {
        Object oldRoot = root;
        for (Map.Entry<List<String>, Object> e : values.entrySet()) {
            root = put(root, e.getKey(), 0, e.getValue());
        }
        for (ChildRegistration reg : childRegistrations) {
            postChildEvents(reg, nodeAt(oldRoot, reg.path), nodeAt(root, reg.path));
        }
    }

    synchronized void addChildListener(List<String> path, ChildEventListener listener) {
        ChildRegistration reg = new ChildRegistration(path, listener);
        childRegistrations.add(reg);
        postChildEvents(reg, null, nodeAt(root, path));
    }

    synchronized void removeChildListener(List<String> path, ChildEventListener listener) {
        for (ChildRegistration reg : childRegistrations) {
            if (reg.listener == listener && reg.path.equals(path)) {
                childRegistrations.remove(reg);
            }
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private void postChildEvents(final ChildRegistration reg, Object oldNode, Object newNode) {
        Map<String, Object> oldChildren = children(oldNode);
        Map<String, Object> newChildren = children(newNode);
        for (Map.Entry<String, Object> e : oldChildren.entrySet()) {
            if (!newChildren.containsKey(e.getKey())) {
                final DataSnapshot removed = new DataSnapshot(e.getValue());
                post(new Runnable() {
                    public void run() {
                        if (childRegistrations.contains(reg)) reg.listener.onChildRemoved(removed);
                    }
                });
            }
        }
        // previousChildName follows the plain string order of keys, so with whole-number keys it
        // can differ from Firebase, which orders those keys numerically.
        String previous = null;
        for (Map.Entry<String, Object> e : newChildren.entrySet()) {
            final Object old = oldChildren.get(e.getKey());
            if (!e.getValue().equals(old)) {
                final DataSnapshot snapshot = new DataSnapshot(e.getValue());
                final String previousChildName = previous;
                post(new Runnable() {
                    public void run() {
                        if (!childRegistrations.contains(reg)) return;
                        if (old == null) {
                            reg.listener.onChildAdded(snapshot, previousChildName);
                        } else {
                            reg.listener.onChildChanged(snapshot, previousChildName);
                        }
                    }
                });
            }
            previous = e.getKey();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : new TreeMap<String, Object>();
    }

    private static Object nodeAt(Object node, List<String> path) {
        for (String key : path) {
            node = children(node).get(key);
        }
        return node;
    }

    /** A copy of node with value set at path[i..]; empty nodes disappear, as in Firebase. */
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        TreeMap<String, Object> copy = new TreeMap<String, Object>(children(node));
        Object child = put(copy.get(path.get(i)), path, i + 1, value);
        if (child == null) {
            copy.remove(path.get(i));
        } else {
            copy.put(path.get(i), child);
        }
        return copy.isEmpty() ? null : copy;
    }

    static String checkKey(String key) {
        // ASCII control characters and keys over 768 bytes pass here; Firebase rejects those too.
        if (key.length() == 0 || key.matches(".*[.#$\\[\\]].*")) {
            throw new IllegalArgumentException("Invalid Firebase Database key: " + key);
        }
        return key;
    }

    /**
     * The value as Firebase stores it: whole numbers as Long, other numbers as Double, String,
     * Boolean, maps and lists as nodes of children (list items under "0", "1"...); null or an
     * empty node means nothing.
     */
    static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9007199254740992.0 ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        TreeMap<String, Object> node = new TreeMap<String, Object>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(e.getValue());
                // A map key holding '/' is kept as one key here, where Firebase rejects it inside
                // a value.
                if (child != null) node.put(checkKey(String.valueOf(e.getKey())), child);
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                Object child = normalize(list.get(i));
                if (child != null) node.put(String.valueOf(i), child);
            }
        } else {
            // Any other class is refused here, where Firebase maps a bean's getters and public
            // fields to children.
            throw new IllegalArgumentException("Firebase Database cannot store a " + value.getClass().getName());
        }
        return node.isEmpty() ? null : node;
    }
}
