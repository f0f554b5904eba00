// Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database, not on
// Maven Central): one path in FirebaseDatabase's in-process tree, to write, read and listen to.
// Completion and value callbacks come on the main looper, with no error: nothing here can fail.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference {
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /** The reference at pathString below this one; pathString may hold several keys split by '/'. */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, append(pathString));
    }

    public Task<Void> setValue(Object value) {
        database.write(Collections.singletonMap(path, FirebaseDatabase.normalize(value)));
        // The task is already complete here; Firebase completes it only when the server has the
        // write.
        return Tasks.forResult(null);
    }

    /** Sets each value at its path (a key may hold '/') below this reference, all in one write. */
    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        Map<List<String>, Object> values = new LinkedHashMap<List<String>, Object>();
        // Overlapping paths are applied in order here, the later one winning; Firebase rejects an
        // update in which one path is an ancestor of another.
        for (Map.Entry<String, Object> e : update.entrySet()) {
            values.put(append(e.getKey()), FirebaseDatabase.normalize(e.getValue()));
        }
        database.write(values);
        complete(listener);
    }

    public void removeValue(CompletionListener listener) {
        database.write(Collections.singletonMap(path, (Object) null));
        complete(listener);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        FirebaseDatabase.post(new Runnable() {
            public void run() {
                listener.onDataChange(new DataSnapshot(database.read(path)));
            }
        });
    }

    /** The listener first hears every child already there as added, then each later change. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addChildListener(path, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeChildListener(path, listener);
    }

    private List<String> append(String pathString) {
        List<String> keys = new ArrayList<String>(path);
        for (String key : pathString.split("/")) {
            if (key.length() > 0) keys.add(FirebaseDatabase.checkKey(key));
        }
        return keys;
    }

    private void complete(final CompletionListener listener) {
        if (listener == null) return;
        FirebaseDatabase.post(new Runnable() {
            public void run() {
                listener.onComplete(null, DatabaseReference.this);
            }
        });
    }
}
