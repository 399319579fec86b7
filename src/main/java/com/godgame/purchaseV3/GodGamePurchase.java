/*
 * One Google Play purchase as the game keeps it: the store's JSON and signature, and the product
 * (sku) and purchase token read from that JSON or set by the purchase page.
 */
package com.godgame.purchaseV3;

import org.json.JSONException;
import org.json.JSONObject;

public class GodGamePurchase {

    private final String mOriginalJson;
    private final String mSignature;
    private String mSku;
    private String mToken;

    /**
     * An empty originalJson stands for a purchase that the page names by sku and token alone.
     */
    public GodGamePurchase(String itemType, String originalJson, String signature) throws JSONException {
        mOriginalJson = originalJson;
        mSignature = signature;

        JSONObject json = new JSONObject(originalJson.length() > 0 ? originalJson : "{}");
        mSku = json.optString("productId");
        mToken = json.optString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    public void setSku(String sku) {
        mSku = sku;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
