// Stand-in for com.google.firebase.auth.AuthCredential (Firebase Auth, not on Maven Central): the
// credential of one sign-in provider.
package com.google.firebase.auth;

public class AuthCredential {
    private final String provider;
    final String idToken;

    AuthCredential(String provider, String idToken) {
        this.provider = provider;
        this.idToken = idToken;
    }

    public String getProvider() {
        return provider;
    }
}
