/*
 * Google sign-in as native code calls it, and activity results with Facebook's.
 */
package com.sylelor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sylelor.activity.GameActivity;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/**
 * Drives GSGoogleSignIn through the private static entry points that native code calls, and checks
 * the strings each step leaves in calls along with the stored ID token.
 */
public class SignInTest extends GameTestBase {

    private GameActivity game;

    @Before
    public void startSignedOut() throws Exception {
        // Each test starts signed out. The stub keeps the signed-in account in a static field, so
        // without this logout an account left by an earlier test would make the first login
        // silent. Clearing calls drops what the setup recorded.
        game = startGame(null).get();
        GSGoogleSignIn.init("client-1");
        nativeCall("logoutByGoogle");
        calls.clear();
    }

    /** Native code reaches the private statics through JNI. */
    private static void nativeCall(String name) throws Exception {
        Method method = GSGoogleSignIn.class.getDeclaredMethod(name);
        // This lifts the private check. A null target works because the method is static, and only
        // no-argument methods are found.
        method.setAccessible(true);
        method.invoke(null);
        idle();
    }

    private void expectSignInScreen() {
        // This gives null if nothing was started for a result, and the next line then fails the
        // test.
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(9001, started.requestCode);
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", started.intent.getAction());
    }

    private void signInResult(int resultCode, Intent data) {
        game.onActivityResult(9001, resultCode, data);
        idle();
    }

    @Test
    public void loginFallsBackToTheSignInScreenThenSignsInSilentlyUntilLogout() throws Exception {
        // No account is signed in, so login opens the sign-in screen and reports nothing until a
        // result arrives.
        nativeCall("loginByGoogle");
        expectSignInScreen();
        assertEquals(List.of(), calls);

        signInResult(Activity.RESULT_OK, new Intent().putExtra("idToken", "token-9"));
        assertEquals(List.of("googleSignInCallback 1"), calls);
        assertEquals("token-9", GSGoogleSignIn.getGoogleToken());

        // The stub kept the account from the screen's result, so this login succeeds silently: it
        // reports code 1 again and opens no screen.
        nativeCall("loginByGoogle");
        assertEquals(List.of("googleSignInCallback 1", "googleSignInCallback 1"), calls);
        assertEquals("token-9", GSGoogleSignIn.getGoogleToken());

        nativeCall("logoutByGoogle");
        assertEquals("", GSGoogleSignIn.getGoogleToken());
        nativeCall("loginByGoogle");
        expectSignInScreen();
    }

    @Test
    public void aCancelledOrFailedSignInIsReportedByItsKind() {
        // The stub turns a null result into status 12501 (cancelled). That result and 12500 both
        // report 2, while status 7 reports 4.
        signInResult(Activity.RESULT_CANCELED, null);
        signInResult(Activity.RESULT_CANCELED, new Intent().putExtra("statusCode", 12500));
        signInResult(Activity.RESULT_CANCELED, new Intent().putExtra("statusCode", 7));
        assertEquals(List.of("googleSignInCallback 2", "googleSignInCallback 2", "googleSignInCallback 4"), calls);
        assertEquals("", GSGoogleSignIn.getGoogleToken());
    }

    @Test
    public void facebookLoginErrorsAndCancelsTellNativeCodeAndOtherResultsReachNoModule() {
        // The error result and the cancel each send fb_connect [0, ""]. The OK result without an
        // error and the unknown request code 1234 add nothing.
        game.onActivityResult(GSFacebook.FB_LOGIN_REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("error", "denied"));
        game.onActivityResult(GSFacebook.FB_LOGIN_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        game.onActivityResult(GSFacebook.FB_LOGIN_REQUEST_CODE, Activity.RESULT_OK, new Intent());
        game.onActivityResult(1234, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(List.of("receiveSocketString fb_connect [0, \"\"]", "receiveSocketString fb_connect [0, \"\"]"), calls);
    }
}
