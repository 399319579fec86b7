/*
 * Google Play in-app billing for the purchase page. buyItem sets billing up first where it is not
 * ready, then launches the purchase flow; its outcome reaches the GSPurchaseFinishedListener with
 * an empty result exactly when the purchase failed, and then errorMessage says why. Bought
 * purchases are kept by sku until the page asks to consume them.
 */
package com.sylelor;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.godgame.purchaseV3.GodGamePurchase;
import com.sylelor.activity.GSJSNativeMethod;

import org.json.JSONException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One shared instance is both the store's purchase listener and its connection listener, so every
 * billing callback works on sInstance's state.
 */
public class GSPurchase implements PurchasesUpdatedListener, BillingClientStateListener {

    private static final String TAG = "GSPurchase";

    public interface GSPurchaseFinishedListener {
        /**
         * On success, result is "OK" and purchaseData is set; on failure, result is "" and
         * purchaseData is null. In both cases response is the billing response code as decimal
         * text.
         */
        void onPurchaseFinished(String result, String response, String errorMessage, GodGamePurchase purchaseData);
    }

    private static final GSPurchase sInstance = new GSPurchase();

    private BillingClient mBillingClient = null;
    /**
     * These three fields describe the waiting purchase. buyItem sets them and finishPurchase
     * clears them together; a non-null product id is what tells onBillingSetupFinished to go on
     * with a purchase.
     */
    private GSPurchaseFinishedListener mPurchaseListener = null;
    private String mPendingProductId = null;
    private String mPendingPayload = null;
    /**
     * Purchases reported by the store, keyed by sku. A later purchase of the same sku replaces its
     * entry, and an entry is removed only after the store confirms a consume.
     */
    private final Map<String, GodGamePurchase> mOwnedPurchases = new HashMap<>();

    public static GSPurchase getInstance() {
        return sInstance;
    }

    public void setup() {
        // The client is built once and reused; onDestroy clears it, so the next setup builds a new
        // one.
        if (mBillingClient == null) {
            mBillingClient = BillingClient.newBuilder(GSGameInstance.getSharedInstance().getContext())
                    .setListener(this).build();
        }
        if (!mBillingClient.isReady()) {
            // Connecting is asynchronous, and its result arrives in onBillingSetupFinished.
            mBillingClient.startConnection(this);
        }
    }

    /**
     * Reconnects to the store after the game comes back, where set up before.
     */
    public void onResume() {
        // Does nothing before the first setup or after onDestroy.
        if (mBillingClient != null && !mBillingClient.isReady()) {
            mBillingClient.startConnection(this);
        }
    }

    public void onDestroy() {
        if (mBillingClient != null) {
            // Dropping the client makes a later buyItem go through setup again.
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    public static void buyItem(String productId, String payload, GSPurchaseFinishedListener listener) {
        // A new call overwrites any purchase still waiting, and the earlier listener is then never
        // called.
        sInstance.mPurchaseListener = listener;
        sInstance.mPendingProductId = productId;
        sInstance.mPendingPayload = payload;

        // If the client is ready, the purchase launches now. Otherwise setup connects, and
        // onBillingSetupFinished either launches the pending purchase or reports the failed setup.
        if (sInstance.mBillingClient != null && sInstance.mBillingClient.isReady()) {
            sInstance.launchPendingPurchase();
        } else {
            sInstance.setup();
        }
    }

    /**
     * Consumes a kept purchase of sku; with notifyGame the game's script hears of it.
     */
    public static void consumeItem(final String sku, final boolean notifyGame) {
        GodGamePurchase purchase = sInstance.mOwnedPurchases.get(sku);
        // Only skus bought in this run and not yet consumed are found here; any other sku is
        // logged and dropped.
        if (purchase == null || sInstance.mBillingClient == null) {
            Log.w(TAG, "consume " + sku + ": no purchase to consume");
            return;
        }
        sInstance.mBillingClient.consumeAsync(purchase.getToken(), new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String purchaseToken) {
                Log.i(TAG, "consume " + sku + ": response " + responseCode);
                // A failed consume leaves the purchase kept, so the page can ask to consume it
                // again.
                if (responseCode != BillingResponse.OK) {
                    return;
                }
                sInstance.mOwnedPurchases.remove(sku);
                if (notifyGame) {
                    // The game's script is told on the GL thread, not on the thread of the billing
                    // callback.
                    GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            GSJSNativeMethod.postNotificationMessage("NotifyPurchaseSuccess");
                        }
                    });
                }
            }
        });
    }

    /**
     * The query text that stands for a purchase: its JSON and its signature, each URL-encoded.
     */
    public static String generateIabPurchase(String originalJson, String signature) {
        try {
            // Example: the JSON {"a":1} with the signature "s=" gives
            // INAPP_PURCHASE_DATA=%7B%22a%22%3A1%7D&INAPP_DATA_SIGNATURE=s%3D.
            return "INAPP_PURCHASE_DATA=" + URLEncoder.encode(originalJson, "UTF-8")
                    + "&INAPP_DATA_SIGNATURE=" + URLEncoder.encode(signature, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this line is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onBillingSetupFinished(int responseCode) {
        // A connection made with no purchase waiting, such as from setup alone or from onResume,
        // reports nothing.
        if (mPendingProductId == null) {
            return;
        }
        if (responseCode == BillingResponse.OK) {
            launchPendingPurchase();
        } else {
            finishPurchase(responseCode, null);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // A cancel, an error, or an OK with an empty list all end the waiting purchase as failed.
        if (responseCode != BillingResponse.OK || purchases == null || purchases.isEmpty()) {
            finishPurchase(responseCode, null);
            return;
        }
        // finishPurchase clears the listener on its first call, so when several purchases arrive
        // only the first one reaches the listener. The rest are still kept for consuming.
        for (Purchase purchase : purchases) {
            try {
                GodGamePurchase purchaseData = new GodGamePurchase(BillingClient.SkuType.INAPP,
                        purchase.getOriginalJson(), purchase.getSignature());
                mOwnedPurchases.put(purchaseData.getSku(), purchaseData);
                finishPurchase(responseCode, purchaseData);
            } catch (JSONException e) {
                // Purchase JSON that cannot be read is reported as a general error, and that
                // purchase is not kept.
                finishPurchase(BillingResponse.ERROR, null);
            }
        }
    }

    private void launchPendingPurchase() {
        // The payload goes to the store as the flow's account id.
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSku(mPendingProductId)
                .setType(BillingClient.SkuType.INAPP)
                .setAccountId(mPendingPayload)
                .build();
        int responseCode = mBillingClient.launchBillingFlow(GSGameInstance.getSharedInstance().getActivity(), params);
        // OK here only means the store screen opened; the outcome arrives later in
        // onPurchasesUpdated.
        if (responseCode != BillingResponse.OK) {
            finishPurchase(responseCode, null);
        }
    }

    /**
     * Tells the waiting listener, once, how its purchase ended.
     */
    private void finishPurchase(int responseCode, GodGamePurchase purchaseData) {
        // The listener is taken and cleared before it is called, so a second report for the same
        // purchase cannot reach it.
        GSPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        mPendingProductId = null;
        mPendingPayload = null;
        if (listener == null) {
            return;
        }
        if (purchaseData != null) {
            listener.onPurchaseFinished("OK", Integer.toString(responseCode), "", purchaseData);
        } else {
            // For a failure code such as 6, the listener gets "", "6" and "The Google Play
            // purchase did not go through (response 6)."
            listener.onPurchaseFinished("", Integer.toString(responseCode),
                    responseCode == BillingResponse.BILLING_UNAVAILABLE
                            ? "Google Play billing is not available on this device."
                            : "The Google Play purchase did not go through (response " + responseCode + ").",
                    null);
        }
    }
}
