package com.telrobex.iap.play_v3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase: the store's purchase data JSON and its signature, both kept as received.
 */
public class Purchase {
    private final String itemType;
    private final String sku;
    /**
     * Null for a purchase that did not complete, which has no token to consume.
     */
    private final String token;
    private final String originalJson;
    private final String signature;

    /**
     * Throws JSONException when productId or purchaseToken is missing. originalJson keeps the
     * input text unchanged so the signature still matches it.
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.itemType = itemType;
        this.sku = o.getString("productId");
        this.token = o.getString("purchaseToken");
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
    }

    /** A purchase that did not complete: only the sku asked for is known. */
    Purchase(String itemType, String sku) {
        this.itemType = itemType;
        this.sku = sku;
        this.token = null;
        this.originalJson = "";
        this.signature = "";
    }

    public String getSku() {
        return sku;
    }

    String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public boolean isInAppPurchase() {
        return IabHelper.ITEM_TYPE_INAPP.equals(itemType);
    }
}
