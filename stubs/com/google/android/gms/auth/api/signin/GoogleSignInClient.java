/*
 * Stand-in for Google Sign-In's client (see GoogleSignIn): a silent sign-in succeeds only while an
 * account is signed in; the sign-in intent names Google's sign-in screen, which is not here.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {

    private final GoogleSignInOptions mOptions;

    GoogleSignInClient(GoogleSignInOptions options) {
        mOptions = options;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        if (GoogleSignIn.sSignedInAccount != null) {
            return new Task<>(GoogleSignIn.sSignedInAccount, null);
        }
        return new Task<>(null, new ApiException(GoogleSignInStatusCodes.SIGN_IN_REQUIRED));
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .putExtra("serverClientId", mOptions.mServerClientId);
    }

    public Task<Void> signOut() {
        GoogleSignIn.sSignedInAccount = null;
        return new Task<>(null, null);
    }
}
