// Stand-in for com.google.firebase.database.ValueEventListener (Firebase Realtime Database, not on
// Maven Central): hears the value at a path.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
