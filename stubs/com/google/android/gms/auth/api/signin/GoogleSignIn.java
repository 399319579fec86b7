/*
 * Stand-in for Google Sign-In, a service that is not rebuilt here. No Google account is on this
 * machine: the account that the sign-in screen returned is the one signed in, until signOut.
 * The screen, which is not here either, puts its outcome in its result intent: an ID token under
 * EXTRA_ID_TOKEN, or a status code under EXTRA_STATUS_CODE; a result with neither is a cancel.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {

    static final String EXTRA_ID_TOKEN = "idToken";
    static final String EXTRA_STATUS_CODE = "statusCode";

    static GoogleSignInAccount sSignedInAccount = null;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data != null && data.hasExtra(EXTRA_ID_TOKEN)) {
            sSignedInAccount = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID_TOKEN));
            return new Task<>(sSignedInAccount, null);
        }
        int statusCode = data != null
                ? data.getIntExtra(EXTRA_STATUS_CODE, GoogleSignInStatusCodes.SIGN_IN_CANCELLED)
                : GoogleSignInStatusCodes.SIGN_IN_CANCELLED;
        return new Task<>(null, new ApiException(statusCode));
    }
}
