// Stand-in for com.google.firebase.auth.AuthResult (Firebase Auth, not on Maven Central): the result
// of a sign-in that succeeded; the app reads nothing of it.
package com.google.firebase.auth;

public interface AuthResult {
}
