// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInApi (Google sign-in,
// play-services-auth, not on Maven Central). No Google account can be signed in here: the result of
// any sign-in intent is a failure (SIGN_IN_REQUIRED) without an account, unless a test has called
// signInForTest(email), which makes the following results a success with an account of that email.
// Signing out succeeds.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    private static GoogleSignInAccount testAccount;

    /** For tests: the following sign-ins give an account of this email (null: they fail again). */
    public static void signInForTest(String email) {
        testAccount = email == null ? null
                : new GoogleSignInAccount(Integer.toString(email.hashCode() & 0x7fffffff), "id-token:" + email, email, email.split("@")[0]);
    }

    /** The account a test signed in whose id token this is, or null; Firebase Auth's stand-in asks it. */
    public static GoogleSignInAccount accountForIdToken(String idToken) {
        GoogleSignInAccount account = testAccount;
        return account != null && account.getIdToken().equals(idToken) ? account : null;
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    /**
     * The intent is ignored here, unlike the library, which reads the result from it; the outcome
     * depends only on signInForTest.
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (testAccount != null) {
            return new GoogleSignInResult(testAccount, Status.RESULT_SUCCESS);
        }
        return new GoogleSignInResult(null, new Status(CommonStatusCodes.SIGN_IN_REQUIRED));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<Status>(Status.RESULT_SUCCESS);
    }
}
