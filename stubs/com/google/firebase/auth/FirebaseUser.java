// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Auth, not on Maven Central): a
// signed-in user (only an account a test signed in to Google sign-in's stand-in, see
// GoogleSignInApi.signInForTest).
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
