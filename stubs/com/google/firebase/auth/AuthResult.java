// Stand-in for com.google.firebase.auth.AuthResult (Firebase Auth, not on Maven Central). No sign-in
// succeeds here, so this is a type only.
package com.google.firebase.auth;

public interface AuthResult {
}
