/*
 * Stand-in for the Cocos2d-x Facebook plug-in wrapper. The Facebook SDK is not here, so it holds
 * nothing and takes no result; onAcitivityResult keeps the spelling that its caller uses.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Intent;

public class FacebookWrapper {

    public static void onCreate(Activity activity) {
    }

    public static void onAcitivityResult(int requestCode, int resultCode, Intent data) {
    }
}
