// Stand-in for the Play Billing Library (it only talks to the Play Store app, which is not here).
// A purchase the stand-in's store made.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public final class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String productType;
    private final List<String> products;
    private final String orderId;
    private final String purchaseToken;
    private final long purchaseTime;
    private final AccountIdentifiers accountIdentifiers;
    private boolean acknowledged;

    Purchase(String productType, List<String> products, String orderId, String purchaseToken, long purchaseTime,
             AccountIdentifiers accountIdentifiers) {
        this.productType = productType;
        this.products = products;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
        this.accountIdentifiers = accountIdentifiers;
    }

    String getProductType() {
        return productType;
    }

    void acknowledge() {
        acknowledged = true;
    }

    public List<String> getProducts() {
        return products;
    }

    public int getQuantity() {
        return 1;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    /** Subscriptions renew until cancelled; one-time products don't. */
    public boolean isAutoRenewing() {
        return BillingClient.ProductType.SUBS.equals(productType);
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return accountIdentifiers;
    }

    public String getOriginalJson() {
        try {
            return new JSONObject()
                    .put("orderId", orderId)
                    .put("productIds", new JSONArray(products))
                    .put("purchaseTime", purchaseTime)
                    .put("purchaseState", 0)
                    .put("purchaseToken", purchaseToken)
                    .put("obfuscatedAccountId", accountIdentifiers.getObfuscatedAccountId())
                    .put("obfuscatedProfileId", accountIdentifiers.getObfuscatedProfileId())
                    .put("quantity", getQuantity())
                    .put("autoRenewing", isAutoRenewing())
                    .put("acknowledged", acknowledged)
                    .toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    public static final class AccountIdentifiers {
        private final String obfuscatedAccountId;
        private final String obfuscatedProfileId;

        AccountIdentifiers(String obfuscatedAccountId, String obfuscatedProfileId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
            this.obfuscatedProfileId = obfuscatedProfileId;
        }

        public String getObfuscatedAccountId() {
            return obfuscatedAccountId;
        }

        public String getObfuscatedProfileId() {
            return obfuscatedProfileId;
        }
    }
}
