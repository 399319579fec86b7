/*
 * The game's notifications: those still showing are cleared when the game starts.
 */
package com.sylelor.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

public class GSNotify {

    /**
     * The one shared instance that getInstance returns, so the activity's onCreate and onDestroy
     * calls both act on the same mActivity.
     */
    private static final GSNotify sInstance = new GSNotify();

    private Activity mActivity = null;

    public static GSNotify getInstance() {
        return sInstance;
    }

    /**
     * Cancels every notification this app has posted, so any still showing from before are gone
     * once the game's activity is created.
     */
    public void onCreate(Activity activity) {
        mActivity = activity;
        ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    public void onDestroy() {
        // Drops the reference so the static instance does not keep a destroyed activity alive.
        mActivity = null;
    }
}
