// Stand-in for the Play Billing Library's BillingClient (the library only talks to the Play Store
// app, which is not here). Products come from catalog.json beside this file. The user never pays:
// a purchase flow ends USER_CANCELED with no purchase. Only code among the tests may turn the
// private userPays switch on; a flow then ends OK with a new purchase that queryPurchasesAsync
// lists, consumeAsync removes and acknowledgePurchase marks. Results arrive on the main thread,
// as the library delivers them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
        public static final String PRODUCT_DETAILS = "fff";
    }

    private static boolean userPays = false;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Purchase> owned = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * Ignores params here; the library's builder records them to enable pending purchases.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    public BillingResult isFeatureSupported(String feature) {
        // Gives a fixed answer for just these two features, whereas the library's client asks the
        // Play Store service.
        boolean supported = FeatureType.PRODUCT_DETAILS.equals(feature) || FeatureType.SUBSCRIPTIONS.equals(feature);
        return supported ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.FEATURE_NOT_SUPPORTED, feature);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        List<QueryProductDetailsParams.Product> unfetched = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = findProduct(product.productId, product.productType);
            if (details != null) {
                found.add(details);
            } else {
                unfetched.add(product);
            }
        }
        mainHandler.post(() -> responseListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""),
                new QueryProductDetailsResult(found, unfetched)));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (params.productDetailsParamsList.isEmpty()) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "No product to buy.");
        }
        ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        // No purchase screen is shown here; the library opens Google Play's purchase dialog over
        // the given activity.
        if (!userPays) {
            mainHandler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled."), null));
            return result(BillingResponseCode.OK, "");
        }
        Purchase purchase = new Purchase(details.getProductType(), Collections.singletonList(details.getProductId()),
                "GPA." + digits(4) + "-" + digits(4) + "-" + digits(4) + "-" + digits(5), newToken(),
                System.currentTimeMillis(),
                new Purchase.AccountIdentifiers(params.obfuscatedAccountId, params.obfuscatedProfileId));
        synchronized (owned) {
            owned.add(purchase);
        }
        mainHandler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), Collections.singletonList(purchase)));
        return result(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> list = new ArrayList<>();
        synchronized (owned) {
            for (Purchase purchase : owned) {
                if (purchase.getProductType().equals(params.productType)) {
                    list.add(purchase);
                }
            }
        }
        mainHandler.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), list));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Purchase purchase = findOwned(params.purchaseToken);
        BillingResult billingResult;
        if (purchase == null) {
            billingResult = result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
        } else {
            synchronized (owned) {
                owned.remove(purchase);
            }
            billingResult = result(BillingResponseCode.OK, "");
        }
        mainHandler.post(() -> responseListener.onConsumeResponse(billingResult, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = findOwned(params.purchaseToken);
        BillingResult billingResult;
        if (purchase == null) {
            billingResult = result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
        } else {
            purchase.acknowledge();
            billingResult = result(BillingResponseCode.OK, "");
        }
        mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(billingResult));
    }

    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener responseListener) {
        // Always NO_ACTION_NEEDED here; the library can show Google Play messages, such as one
        // about a declined payment, over the activity.
        mainHandler.post(() -> responseListener.onInAppMessageResponse(new InAppMessageResult(InAppMessageResult.NO_ACTION_NEEDED, null)));
        return result(BillingResponseCode.OK, "");
    }

    /** The billing country is the one of the device's locale. */
    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener responseListener) {
        // The country comes from the device locale here, whereas the library reports the country
        // of the user's Google Play billing setup.
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        mainHandler.post(() -> responseListener.onBillingConfigResponse(result(BillingResponseCode.OK, ""),
                new BillingConfig(locale.getCountry())));
    }

    private Purchase findOwned(String token) {
        synchronized (owned) {
            for (Purchase purchase : owned) {
                if (purchase.getPurchaseToken().equals(token)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    private static JSONArray catalog;

    private static synchronized JSONArray catalog() {
        if (catalog == null) {
            try (InputStream in = BillingClient.class.getResourceAsStream("catalog.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                catalog = new JSONObject(out.toString(StandardCharsets.UTF_8.name())).getJSONArray("products");
            } catch (Exception e) {
                throw new IllegalStateException("The billing stand-in's catalog can't be read", e);
            }
        }
        return catalog;
    }

    private ProductDetails findProduct(String productId, String productType) {
        JSONArray products = catalog();
        for (int i = 0; i < products.length(); i++) {
            JSONObject entry = products.optJSONObject(i);
            if (entry.optString("productId").equals(productId) && entry.optString("type").equals(productType)) {
                return new ProductDetails(entry);
            }
        }
        return null;
    }

    private String digits(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(random.nextInt(10));
        }
        return builder.toString();
    }

    private String newToken() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 48; i++) {
            builder.append((char) ('a' + random.nextInt(26)));
        }
        return builder.toString();
    }
}
