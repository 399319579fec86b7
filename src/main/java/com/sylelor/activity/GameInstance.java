/*
 * Shared game state on the Java side: the handler through which the modules send GodGameMessages
 * to the message processor (GameActivity), the saved purchase data, the payment bits that native
 * code sets, and the install referrer that the store hands the app.
 */
package com.sylelor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sylelor.GSGameInstance;

public class GameInstance {

    public static String NOTIFY_ID_STRING = "";

    private static final String PREFERENCES_NAME = "GameInstance";
    private static final String KEY_PURCHASE_DATA = "purchase_data";
    private static final String KEY_INSTALL_REFERRER = "install_referrer";

    private static final GameInstance sSharedInstance = new GameInstance();

    private Handler mHandler = null;
    private Handler.Callback mMessageProcessor = null;
    private int mPaymentBit = 0;

    public static GameInstance getSharedInstance() {
        return sSharedInstance;
    }

    /**
     * The messages that travel through getHandler; message.what carries the ordinal.
     */
    public enum GodGameMessages {
        PURCHASE_PROGRESS_SHOW,
        PURCHASE_GOOGLE_IAB_SETUP,
        PURCHASE_GOOGLE_IAB_RESULT,
        PURCHASE_GOOGLE_IAB_START,
        PURCHASE_GOOGLE_IAB_CONSUME,
        PURCHASE_JSCMD_BROWSER,
        PURCHASE_JSCMD_SMSAPP,
        PURCHASE_JSCMD_AUTO_FETSMS,
        PURCHASE_JSCMD_DEL_PURCHASE,
        PURCHASE_JSCMD_WEB_PURCHASE_RESULT,
        PURCHASE_JSCMD_GO_PLAY,
        PURCHASE_JSCMD_REDIRECT_TO_BILL_PAGE,
        PURCHASE_JSCMD_REQUEST_DRT,
        PURCHASE_JSCMD_SET_MONEY,
        PURCHASE_CLOSE_POPWINDOW,
        PURCHASE_OPEN_TEACHWINDOW;

        public static GodGameMessages valueOf(int ordinal) {
            return values()[ordinal];
        }
    }

    public Handler getHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    return mMessageProcessor != null && mMessageProcessor.handleMessage(message);
                }
            });
        }
        return mHandler;
    }

    public void setMessageProcessor(Handler.Callback messageProcessor) {
        mMessageProcessor = messageProcessor;
    }

    public void onDestroy() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        mHandler = null;
        mMessageProcessor = null;
    }

    /**
     * Keeps the purchase query text until the page has taken it; null removes it.
     */
    public void savePurchaseData(String data) {
        SharedPreferences.Editor editor = getPreferences(GSGameInstance.getSharedInstance().getContext()).edit();
        if (data == null) {
            editor.remove(KEY_PURCHASE_DATA);
        } else {
            editor.putString(KEY_PURCHASE_DATA, data);
        }
        editor.apply();
    }

    public String loadPurchaseData() {
        return getPreferences(GSGameInstance.getSharedInstance().getContext()).getString(KEY_PURCHASE_DATA, null);
    }

    public void setPaymentBit(int paymentBit) {
        mPaymentBit = paymentBit;
    }

    public int getPaymentBit() {
        return mPaymentBit;
    }

    /**
     * The enc value of the install referrer (such as "utm_source=site&enc=15"); empty without one.
     */
    public String getInstallReferrerEnc() {
        String referrer = getPreferences(GSGameInstance.getSharedInstance().getContext()).getString(KEY_INSTALL_REFERRER, "");
        String enc = Uri.parse("?" + referrer).getQueryParameter("enc");
        return enc != null ? enc : "";
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Keeps the referrer that the store broadcasts when the app is installed.
     */
    public static class InstallReferrerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String referrer = intent.getStringExtra("referrer");
            if (referrer != null) {
                getPreferences(context).edit().putString(KEY_INSTALL_REFERRER, referrer).apply();
            }
        }
    }
}
