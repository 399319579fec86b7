/*
 * Stand-in for the Crasheye crash-report SDK: crash reports are not sent from here.
 */
package com.xsj.crasheye;

import android.content.Context;

public class Crasheye {

    public static void init(Context context, String appKey) {
    }
}
