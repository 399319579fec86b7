/*
 * Stand-in for the Axmol engine's activity: its context is the Cocos2d-x activity's.
 */
package org.axmol.lib;

import android.content.Context;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AxmolActivity {

    public static Context getContext() {
        return Cocos2dxActivity.getContext();
    }
}
