// Stand-in for com.google.firebase.auth.GoogleAuthProvider (Firebase Auth, not on Maven Central):
// wraps Google tokens in a credential.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        // The access token is ignored here.
        return new AuthCredential("google.com", idToken);
    }
}
