// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Auth, not on Maven Central). No
// account is signed in, and signInWithCredential ends in failure unless the credential holds the id
// token of the account a test signed in to Google sign-in's stand-in (GoogleSignInApi.signInForTest):
// then that user is signed in. Auth-state listeners hear each change on the main looper.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;

    private FirebaseUser currentUser;
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<AuthStateListener>();

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        GoogleSignInAccount account = GoogleSignInApi.accountForIdToken(credential.idToken);
        if (account != null) {
            // The user is set before the task is returned, where Firebase finishes sign-in
            // asynchronously; the uid is the Google account id, not a uid Firebase assigns.
            setCurrentUser(new FirebaseUser(account.getId()));
            return Tasks.forResult((AuthResult) new AuthResult() {
            });
        }
        return Tasks.forException(new FirebaseException("No account can sign in with " + credential.getProvider() + " here"));
    }

    public void signOut() {
        setCurrentUser(null);
    }

    public void addAuthStateListener(final AuthStateListener listener) {
        listeners.add(listener);
        notifyListener(listener);
    }

    private void setCurrentUser(FirebaseUser user) {
        currentUser = user;
        for (AuthStateListener l : listeners) {
            notifyListener(l);
        }
    }

    private void notifyListener(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }
}
