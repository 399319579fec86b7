/*
 * What the game reports about the device and the install: the two ids made once and kept, the
 * notification and push ids, where the APK came from, and the build's names.
 */
package com.sylelor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sylelor.mymj.android.BuildConfig;

import java.util.UUID;

public class GSDeviceInfo {

    private static final String PREFERENCES_NAME = "GSDeviceInfo";
    private static final String KEY_UUID = "uuid";
    private static final String KEY_ANOTHER_UUID = "another_uuid";

    private static Context sContext = null;
    private static String sUUID = "";
    private static String sAnotherUUID = "";
    private static String sNotifyID = "";
    private static String sPushNotifyToken = "";
    private static int sGameNumber = 0;

    public static void init() {
        sContext = GSGameInstance.getSharedInstance().getContext();
    }

    /**
     * Makes the device's two random ids on the first launch and reads them back on later ones.
     */
    public static void initDeviceID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        sUUID = preferences.getString(KEY_UUID, UUID.randomUUID().toString());
        sAnotherUUID = preferences.getString(KEY_ANOTHER_UUID, UUID.randomUUID().toString());
        preferences.edit().putString(KEY_UUID, sUUID).putString(KEY_ANOTHER_UUID, sAnotherUUID).apply();
    }

    public static String getUUID() {
        return sUUID;
    }

    public static String getAnotherUUID() {
        return sAnotherUUID;
    }

    public static void setNotifyID(String notifyID) {
        sNotifyID = notifyID;
    }

    public static void fetchFCMPushNotifyToken() {
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String token) {
                sPushNotifyToken = token;
            }
        });
    }

    /**
     * True when the CustomENC meta-data is set, that is when the APK came from the maker's site.
     */
    public static boolean getEncIsDownloadFormSylelor() {
        try {
            Bundle metaData = sContext.getPackageManager()
                    .getApplicationInfo(sContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData != null && metaData.getInt("CustomENC") != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean getIsDownloadFromGooglePlay() {
        return GSUpdateAPK.checkIsDownloadFromGooglePlay(sContext);
    }

    public static String getContainerBundleID() {
        return sContext.getPackageName();
    }

    public static String getBundleID() {
        return BuildConfig.APPLICATION_ID;
    }

    public static String getGameVersion() {
        return BuildConfig.VERSION_NAME;
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static void setGameNumber(int gameNumber) {
        sGameNumber = gameNumber;
    }

    public static int getGameNumber() {
        return sGameNumber;
    }
}
