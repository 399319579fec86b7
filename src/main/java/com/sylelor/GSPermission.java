/*
 * Permissions that native code asks for. A result is taken (true) only for a request made here,
 * and its outcome goes to native code on the GL thread; any other request code is left to the
 * caller.
 */
package com.sylelor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GSPermission {

    private static final Set<Integer> sRequestCodes = new HashSet<>();

    /**
     * Native code's request for one permission, under a request code of its own.
     */
    public static void requestPermission(final String permission, final int requestCode) {
        sRequestCodes.add(requestCode);
        GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                GSGameInstance.getSharedInstance().getActivity()
                        .requestPermissions(new String[] { permission }, requestCode);
            }
        });
    }

    public static boolean onPermissionsGranted(int requestCode, List<String> perms) {
        return callbackToC(requestCode, true);
    }

    public static boolean onPermissionsDenied(int requestCode, List<String> perms) {
        return callbackToC(requestCode, false);
    }

    private static boolean callbackToC(final int requestCode, final boolean isGranted) {
        if (!sRequestCodes.remove(requestCode)) {
            return false;
        }
        GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                permissionCallback(requestCode, isGranted);
            }
        });
        return true;
    }

    private native static void permissionCallback(int requestCode, boolean isGranted);
}
