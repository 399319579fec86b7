/*
 * Reports to native code, on the GL thread, the outcome of the storage permission asked for with
 * GSPermissionEnum.WRITE_EXTERNAL_STORAGE's ordinal.
 */
package com.sylelor;

import java.util.List;

public class GSOpenApp {

    public static void onPermissionsGranted(int requestCode, List<String> perms) {
        callbackToC(true);
    }

    public static void onPermissionsDenied(int requestCode, List<String> perms) {
        callbackToC(false);
    }

    private static void callbackToC(final boolean isGranted) {
        GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                storagePermissionCallback(isGranted);
            }
        });
    }

    private native static void storagePermissionCallback(boolean isGranted);
}
