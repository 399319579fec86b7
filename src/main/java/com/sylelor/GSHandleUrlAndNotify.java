/*
 * What an intent that opened the game carries: a link goes to the game's script on the GL thread,
 * and a notification's id is kept as EntryActivity keeps it.
 */
package com.sylelor;

import android.content.Intent;
import android.net.Uri;

import com.sylelor.activity.GSJSNativeMethod;
import com.sylelor.activity.GameInstance;

public class GSHandleUrlAndNotify {

    public static void processUrlData(Intent intent) {
        if (intent == null) {
            return;
        }

        final Uri data = intent.getData();
        if (data != null) {
            GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    GSJSNativeMethod.postNotificationMessageWithValue("NotifyOpenURL", data.toString());
                }
            });
        }

        String notifyID = intent.getStringExtra("GCM_NOTIFY_ID");
        if (notifyID != null && notifyID.length() > 0) {
            GameInstance.NOTIFY_ID_STRING = notifyID;
            GSDeviceInfo.setNotifyID(GameInstance.NOTIFY_ID_STRING);
        }
    }
}
