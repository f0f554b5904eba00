// Stand-in for com.google.firebase.FirebaseApp (firebase-common, not on Maven Central): the one
// default app; there is no Firebase project behind it here.
package com.google.firebase;

public class FirebaseApp {
    private static FirebaseApp instance;

    private FirebaseApp() {
    }

    /**
     * Never throws, unlike Firebase, which throws when the default app is not initialized.
     */
    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            instance = new FirebaseApp();
        }
        return instance;
    }
}
