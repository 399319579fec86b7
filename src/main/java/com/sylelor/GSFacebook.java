/*
 * Facebook login for the game. The activity given to initWithContext is the listener; the result
 * of the Facebook login screen (Facebook's login request code) becomes one listener call: success,
 * cancel, or error (a result that carries an "error" extra).
 */
package com.sylelor;

import android.app.Activity;
import android.content.Intent;

import java.util.Collection;

public class GSFacebook {

    public interface FBLoginManagerListener {
        void onFBSuccess();

        void onFBError();

        void onFBCancel();

        void onFBLogout();
    }

    /**
     * Facebook's request code for its login screen.
     */
    public static final int FB_LOGIN_REQUEST_CODE = 64206;

    private static FBLoginManagerListener sListener = null;

    public static void initWithContext(Activity activity, Collection<String> permissions) {
        sListener = (FBLoginManagerListener) activity;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != FB_LOGIN_REQUEST_CODE || sListener == null) {
            return;
        }
        if (data != null && data.hasExtra("error")) {
            sListener.onFBError();
        } else if (resultCode == Activity.RESULT_OK) {
            sListener.onFBSuccess();
        } else {
            sListener.onFBCancel();
        }
    }
}
