// Stand-in for com.google.firebase.database.DatabaseError (Firebase Realtime Database, not on Maven
// Central). The in-process database here has no permissions or network to fail on, so listeners
// are always handed null for it.
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
