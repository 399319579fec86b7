/*
 * Where the installed APK came from: the installer's package name, and whether it is the Play
 * Store.
 */
package com.sylelor;

import android.content.Context;

public class GSUpdateAPK {

    private static final String GOOGLE_PLAY_STORE = "com.android.vending";

    public static boolean checkIsDownloadFromGooglePlay(Context context) {
        return GOOGLE_PLAY_STORE.equals(getInstallerPackageName(context));
    }

    public static String getInstallerPackageName(Context context) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return installer != null ? installer : "";
    }
}
