/*
 * Debug reports of the game, written to the Android log.
 */
package com.godgame.ToolBox;

import android.util.Log;

public class DebugLog {

    public static void sendDebugLog(String bundleID, String gameVersion, String message) {
        Log.w("DebugLog", bundleID + " " + gameVersion + ": " + message);
    }
}
