/*
 * Copies a Play Billing Purchase into plain public fields and encodes them as JSON under fixed key
 * names. One constructor reads each value from a Purchase, and the other takes every value
 * directly. encodeToJson only reads the fields.
 */
package com.zalvovan.googleplay;

import com.android.billingclient.api.Purchase;
import com.zalvovan.googleplay.internal.JsonSerializable;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayBillingPurchase implements JsonSerializable {
    public List<String> skus;
    public int quantity;
    public String orderId;
    public String purchaseToken;
    /**
     * Holds the library's Purchase.PurchaseState value as a raw int.
     */
    public int purchaseState;
    /**
     * Milliseconds since the epoch, as returned by Purchase.getPurchaseTime.
     */
    public long purchaseTime;
    public boolean isAutoRenewing;
    public boolean isAcknowledged;

    public String obfuscatedAccountId;
    public String obfuscatedProfileId;

    /**
     * The purchase's raw JSON text, kept as a string, so it appears escaped inside the encoded
     * object rather than nested.
     */
    public String originalJson;

    public GooglePlayBillingPurchase(
            List<String> skus, int quantity,
            String orderId, String purchaseToken, int purchaseState,
            long purchaseTime, boolean isAutoRenewing, boolean isAcknowledged,
            String obfuscatedAccountId, String obfuscatedProfileId, String originalJson) {
        this.skus = skus;
        this.quantity = quantity;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.purchaseTime = purchaseTime;
        this.isAutoRenewing = isAutoRenewing;
        this.isAcknowledged = isAcknowledged;
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.obfuscatedProfileId = obfuscatedProfileId;
        this.originalJson = originalJson;
    }

    /**
     * The product ID list from getProducts is stored as skus. getAccountIdentifiers is called
     * separately for each of the two account identifier fields.
     */
    public GooglePlayBillingPurchase(Purchase purchase) {
        this(
                purchase.getProducts(),
                purchase.getQuantity(),
                purchase.getOrderId(),
                purchase.getPurchaseToken(),
                purchase.getPurchaseState(),
                purchase.getPurchaseTime(),
                purchase.isAutoRenewing(),
                purchase.isAcknowledged(),
                purchase.getAccountIdentifiers().getObfuscatedAccountId(),
                purchase.getAccountIdentifiers().getObfuscatedProfileId(),
                purchase.getOriginalJson()
        );
    }

    @Override
    public JSONObject encodeToJson() {
        JSONObject jsonObject = new JSONObject();

        JSONArray skuListArray = new JSONArray();
        try {
            // A null list still produces an empty "skus" array rather than leaving the key out.
            if (null != skus) {
                for (String sku : skus) {
                    skuListArray.put(sku);
                }
            }

            // String fields that are null, such as orderId, drop out of the object, since
            // JSONObject.put removes a name whose value is null.
            jsonObject.put("skus", skuListArray)
                    .put("quantity", quantity)
                    .put("orderId", orderId)
                    .put("purchaseToken", purchaseToken)
                    .put("purchaseState", purchaseState)
                    .put("purchaseTime", purchaseTime)
                    .put("isAutoRenewing", isAutoRenewing)
                    .put("isAcknowledged", isAcknowledged)
                    .put("obfuscatedAccountId", obfuscatedAccountId)
                    .put("obfuscatedProfileId", obfuscatedProfileId)
                    .put("originalJson", originalJson);

        } catch (JSONException e) {
            // On a JSONException the error is only printed, and whatever was already put is
            // returned.
            e.printStackTrace();
        }

        return jsonObject;
    }
}
