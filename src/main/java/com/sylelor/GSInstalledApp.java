/*
 * Keeps the game's main context for the installed-app checks.
 */
package com.sylelor;

import android.content.Context;

public class GSInstalledApp {

    private static Context sMainContext = null;

    public static void setMainContext(Context context) {
        sMainContext = context;
    }
}
