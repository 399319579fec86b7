/*
 * Connects Google Sign-In to native game code. A login first tries a silent sign-in. If that
 * fails, it launches the interactive sign-in activity, and its result comes back through
 * onActivityResult. Every outcome becomes a GSGoogleSignInEnum value, which is passed to native
 * code on the GL thread by its ordinal. The client ID, the lazily built client and the last ID
 * token are shared static state. So init must run before the first login, and getGoogleToken holds
 * a token only after a successful sign-in.
 */
package com.sylelor;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class GSGoogleSignIn {

    private static final String TAG = "GSGoogleSignIn";

    /**
     * Read only when the client is first built, so a later init call does not change a client that
     * already exists.
     */
    private static String mClientId = "";
    private static String mIdToken = "";
    private static GoogleSignInClient mGoogleSignInClient = null;


    public static void init(String clientId) {

        mClientId = clientId;

        return;
    }

    /**
     * Builds the client with default sign-in options plus an ID token request for mClientId, bound
     * to the game's activity. loginByGoogle calls this only while the client is still null and
     * reuses it afterwards.
     */
    private static void initGoogleSignInClient() {

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                                    GoogleSignInOptions.DEFAULT_SIGN_IN)
                                    .requestIdToken(mClientId)
                                    .build();


        mGoogleSignInClient =
                GoogleSignIn.getClient(GSGameInstance.getSharedInstance().getActivity(), gso);

        return;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {

        // resultCode is not checked; success or failure is read from the task built from data.
        if (requestCode == RC_SIGN_IN) {

            Task<GoogleSignInAccount> task =
                    GoogleSignIn.getSignedInAccountFromIntent(data);

            handleSignInResult(task);
        }

        return;
    }

    private static void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {

            // getResult throws ApiException when the sign-in task failed, which moves control to
            // the catch block with its status code.
            GoogleSignInAccount account =
                    completedTask.getResult(ApiException.class);

            // Signed in successfully, keep the ID token.
            mIdToken = account.getIdToken();

            callbackToC(GSGoogleSignIn.GSGoogleSignInEnum.LOGIN_SUCCESS);

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            mIdToken = "";
            // The token is cleared first, so a failed attempt leaves no earlier token readable.
            // Cancelled, failed and in-progress sign-ins all report USER_CANCELED; any other
            // status code reports REQUEST_FAIL.
            switch (e.getStatusCode()) {
                case GoogleSignInStatusCodes.SIGN_IN_CANCELLED:
                    callbackToC(GSGoogleSignIn.GSGoogleSignInEnum.USER_CANCELED);
                    break;
                case GoogleSignInStatusCodes.SIGN_IN_FAILED:
                    callbackToC(GSGoogleSignIn.GSGoogleSignInEnum.USER_CANCELED);
                    break;
                case GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS:
                    callbackToC(GSGoogleSignIn.GSGoogleSignInEnum.USER_CANCELED);
                    break;
                default:
                    callbackToC(GSGoogleSignIn.GSGoogleSignInEnum.REQUEST_FAIL);
                    break;
            }
        }
    }

//------------------------------------------------------------------------------------------------------------------------------
    private final static int RC_SIGN_IN = 9001;

    private static void loginByGoogle() {


        // Try a silent sign-in first; on failure fall back to the interactive sign-in intent.

        if (mGoogleSignInClient == null) {

            initGoogleSignInClient();
        }

        // Cleared before the silent attempt, so getGoogleToken returns an empty string until one
        // of the success paths stores a token.
        mIdToken = "";

        // Only one listener fires. Success reports LOGIN_SUCCESS straight away, while failure
        // starts the interactive flow, which ends later in handleSignInResult.
        mGoogleSignInClient.silentSignIn()
                .addOnSuccessListener(
                        new OnSuccessListener<GoogleSignInAccount>() {
                            @Override
                            public void onSuccess(GoogleSignInAccount account) {

                                mIdToken = account.getIdToken();

                                callbackToC(GSGoogleSignIn.GSGoogleSignInEnum.LOGIN_SUCCESS);
                            }
                        })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {

                                // The sign-in activity is launched from the UI thread through the
                                // game instance, not from the listener's own thread.
                                GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {

                                    @Override
                                    public void run() {

                                        Intent signInIntent =
                                                mGoogleSignInClient.getSignInIntent();

                                        GSGameInstance.getSharedInstance().getActivity()
                                            .startActivityForResult(signInIntent, RC_SIGN_IN);
                                    }
                                });

                            }

                        });

        return;
    }

    private static void logoutByGoogle() {

        if (mGoogleSignInClient == null) {

            return;
        }

        // The token is cleared at once, before signOut completes. If no client was ever built, the
        // method has already returned and the token is left as it was.
        mIdToken = "";

        Activity activity = GSGameInstance.getSharedInstance().getActivity();

        mGoogleSignInClient.signOut()
                .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                    }
                });
        
        return;
    }

    public static String getGoogleToken () {

        return mIdToken;
    }

//====================================================================================================================================
    enum GSGoogleSignInEnum {

        /**
         * Native code receives these as ordinals: NONE 0, LOGIN_SUCCESS 1, USER_CANCELED 2,
         * NO_CREDENTIALS 3, REQUEST_FAIL 4. Inserting or reordering constants changes the numbers
         * native code sees.
         */
        NONE,

        LOGIN_SUCCESS,
        USER_CANCELED,
        NO_CREDENTIALS,

        REQUEST_FAIL,
    }

    private native static void googleSignInCallback(int status);

//------------------------------------------------------------------------------------------------------------------------------
    private static void callbackToC(final GSGoogleSignIn.GSGoogleSignInEnum type) {


        // Every result, whether from a Play services listener or the activity result path, reaches
        // native code on the GL thread. type is final so the Runnable can capture it.
        GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {

            @Override
            public void run() {
                googleSignInCallback(type.ordinal());
            }
        }) ;
    }

}
