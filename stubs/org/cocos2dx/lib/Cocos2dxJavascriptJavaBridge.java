/*
 * Stand-in for the Cocos2d-x JavaScript bridge. No script engine is here, so each script goes to
 * the Android log.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    public static void evalString(String script) {
        Log.i("Cocos2dxJavascriptJavaBridge", script);
    }
}
