/*
 * Bridges a caller to the Google Play Billing client through one lazily created instance: each
 * public static method forwards to a private instance method, checks its JSON input and replies
 * with a JSON string built by GooglePlayBillingResponse. createBillingClient must run first,
 * because every other call reports NOT_INITIALIZED_ERROR while billingClient is null. Purchase
 * requests and their results all reach purchaseListener: the request is validated, the product is
 * looked up through the executor, then the flow is launched on the main thread, and the outcome
 * comes back through onPurchasesUpdated. A process-wide lifecycle observer refreshes the billing
 * country each time the app starts, and notifies billingConfigChangeListener when the country
 * differs from the last value stored.
 */
package com.zalvovan.googleplay;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.zalvovan.googleplay.internal.BillingCallable;
import com.zalvovan.googleplay.internal.Callback;
import com.zalvovan.googleplay.internal.GooglePlayBillingExecutor;
import com.zalvovan.googleplay.internal.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The single instance is passed to the billing client as its purchases-updated listener in
 * createBillingClientInternal, so every purchase flow outcome, success or not, enters through
 * onPurchasesUpdated.
 */
public class GooglePlayBillingProvider implements PurchasesUpdatedListener {
    private static final String TAG = "PlayBillingProvider";

    /**
     * Only written to the log by the constructor, once when the singleton is first built.
     */
    private static final String VERSION = "5.0.8.1";

    /**
     * Provider holder class
     */
    private static class GooglePlayBillingProviderHolder {
        /**
         * Holder idiom: the instance is created when getInstance first touches this class, and the
         * JVM's class initialization makes that creation happen once even if several threads call
         * at the same time.
         */
        static final GooglePlayBillingProvider instance = new GooglePlayBillingProvider();
    }
    /**
     * Return singleton instance
     */
    private static GooglePlayBillingProvider getInstance() {
        return GooglePlayBillingProviderHolder.instance;
    }

    /**
     * Only the purchase path uses it. purchaseInternal hands it a callable that runs the product
     * query and a callback that relays the final response to purchaseListener.
     */
    private final GooglePlayBillingExecutor executor = new GooglePlayBillingExecutor();

    /**
     * Assigned just before a billing flow is launched and never cleared, so any later purchase
     * update is also routed through the most recently stored callback. It stays null until the
     * first product lookup in a purchase succeeds.
     */
    private Callback<String> purchaseCallback = null;
    /**
     * Receives every purchase response, including validation errors raised before any billing
     * call. It is first set by createBillingClient and can be replaced later through
     * setPurchaseListener.
     */
    private ResponseListener purchaseListener = null;
    /**
     * Stays null until createBillingClient gets a non-null Activity. Every other entry point
     * treats null here as "not initialized".
     */
    private BillingClient billingClient = null;

    // BillingConfig country change callback
    private String billingConfigCountry = "";
    /**
     * Called with the raw new country code string, not a JSON response, whenever
     * syncBillingConfigCountry sees the country change.
     */
    private ResponseListener billingConfigChangeListener = null;
    /**
     * Prevents a second process lifecycle observer from being added if registration is ever
     * reached again.
     */
    private boolean isLifecycleObserverRegistered = false;

    private GooglePlayBillingProvider() {
        // Uses the platform logger directly instead of the internal Log wrapper that the rest of
        // the class uses.
        android.util.Log.d("PlayBillingProvider", "[GooglePlayBillingProvider] version: " + VERSION);
    }

    /**
     * PurchasesUpdatedListener
     */
    @Override
    public void onPurchasesUpdated(final BillingResult result, final List<Purchase> purchases) {
        // purchases can be null, for example on some error results. The size part of the message
        // is then left blank.
        Log.d(TAG, "[onPurchasesUpdated] result: " + result.getResponseCode() + ", " + result.getDebugMessage() + ", size: " + (purchases != null ? purchases.size() : ""));

        // A null list produces an empty array, so the response always carries a "purchases" key.
        JSONArray purchaseArray = new JSONArray();

        if (purchases != null) {
            for (Purchase purchase : purchases) {
                purchaseArray.put(new GooglePlayBillingPurchase(purchase).encodeToJson());
            }
        }

        GooglePlayBillingResponse.Builder responseBuilder;

        // Maps the billing code to a response type. For example, ITEM_ALREADY_OWNED is neither OK
        // nor USER_CANCELED, so it becomes MARKET_ERROR, with the raw code and debug message kept
        // as detail.
        switch (result.getResponseCode()) {
            case BillingResponseCode.OK:
                responseBuilder = GooglePlayBillingResponse.Response.SUCCESS.getBuilder();
                break;
            case BillingResponseCode.USER_CANCELED:
                responseBuilder = GooglePlayBillingResponse.Response.USER_CANCELED.getBuilder();
                break;
            default:
                responseBuilder = GooglePlayBillingResponse.Response.MARKET_ERROR.getBuilder()
                        .setDetailCode(result.getResponseCode())
                        .setDetailMessage(result.getDebugMessage());
                break;
        }

        final String response = responseBuilder.setResponseData(getSingleMap("purchases", purchaseArray)).build().encodeToJsonString();

        // If no purchase has reached the launch step yet, the callback is null and the update is
        // logged but delivered to no one.
        if (purchaseCallback != null) {
            purchaseCallback.invoke(response);
        }
    }

    /**
     * Creates the billing client.
     *
     * @param context
     */
    public static void createBillingClient(final Activity context, final ResponseListener listener) {
        GooglePlayBillingProvider.getInstance().createBillingClientInternal(context, listener);
    }

    /**
     * Creates the billing client internal implementation.
     *
     * @param context
     */
    private void createBillingClientInternal(final Activity context, final ResponseListener listener) {
        Log.apiCalled("GooglePlayBillingProvider.createBillingClient()");

        // With a null Activity nothing is created and the listener is not stored. The listener is
        // also never invoked on any branch of this method, so the caller gets no reply either way.
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences("cpp_native_shared", Context.MODE_PRIVATE);

            if (pref != null) {
                // Any stored value other than a case-insensitive "true", or a missing key, turns
                // logging off.
                Log.useLog = pref.getString("UseLog", "false").equalsIgnoreCase("true");
            }

            // Once a client exists, repeated calls change nothing: the first listener stays and no
            // second client is built.
            if (billingClient == null) {
                purchaseListener = listener;

                // The client has automatic service reconnection enabled and no startConnection
                // call appears here, so the connection is left to the billing library. Pending
                // purchases are enabled for one-time products only.
                billingClient = BillingClient.newBuilder(context)
                        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                        .setListener(this)
                        .enableAutoServiceReconnection()
                        .build();

                // Done only when the client is first built, so the observer's sync call always
                // finds a non-null client.
                registerLifecycleObserver();
            }
        } else {
            Log.d(TAG, "Activity is NULL.");
        }

        Log.apiReturn("GooglePlayBillingProvider.createBillingClient()");
    }

    /**
     * Get sku list
     *
     * @param skuTypeAndSkuList - json string of skuType and skuList
     */
    public static void getSkuList(final String skuTypeAndSkuList, final ResponseListener listener) {
        GooglePlayBillingProvider.getInstance().getSkuListInternal(skuTypeAndSkuList, listener);
    }

    /**
     * Get sku list internal implemention
     *
     * @param skuTypeAndSkuList - json string of skuType and skuList
     */
    private void getSkuListInternal(final String skuTypeAndSkuList, final ResponseListener listener) {
        Log.apiCalled("GooglePlayBillingProvider.getSkuList()", skuTypeAndSkuList);

        // Every early exit sends an empty "skuDetails" array, so the caller can always read that
        // key.
        if (billingClient == null) {
            apiCallback(listener, "GooglePlayBillingProvider.getSkuList()", GooglePlayBillingResponse.Response.NOT_INITIALIZED_ERROR.getBuilder().setResponseData(getSingleMap("skuDetails", new JSONArray())));
            return;
        }

        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();

        String skuTypeString;
        try {
            // Expects input such as {"skuType":"inapp","skuList":["a","b"]}. A missing key or a
            // non-string entry throws JSONException, which is reported as REQUEST_PARSING_ERROR.
            JSONObject json = new JSONObject(skuTypeAndSkuList);
            skuTypeString = json.getString("skuType");

            JSONArray skuListArray = json.getJSONArray("skuList");
            // Every id in the list is queried with the same product type taken from skuType.
            for (int i = 0; i < skuListArray.length(); i++) {
                String sku = skuListArray.getString(i);
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(sku)
                        .setProductType(skuTypeString)
                        .build());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            apiCallback(listener, "GooglePlayBillingProvider.getSkuList()", GooglePlayBillingResponse.Response.REQUEST_PARSING_ERROR.getBuilder()
                    .setDetailMessage(e.getMessage())
                    .setResponseData(getSingleMap("skuDetails", new JSONArray())));
            return;
        }

        // Type is checked before the list, so input with both fields empty reports only "skuType
        // is empty.".
        if (skuTypeString.isEmpty()) {
            apiCallback(listener, "GooglePlayBillingProvider.getSkuList()", GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.getBuilder()
                    .setDetailMessage("skuType is empty.")
                    .setResponseData(getSingleMap("skuDetails", new JSONArray())));
            return;
        }
        if (productList.isEmpty()) {
            apiCallback(listener, "GooglePlayBillingProvider.getSkuList()", GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.getBuilder()
                    .setDetailMessage("skuList is empty.")
                    .setResponseData(getSingleMap("skuDetails", new JSONArray())));
            return;
        }

        // Checked after the input validation, so malformed input is reported as a parameter error
        // even on a device that lacks product details support.
        if (billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode() != BillingResponseCode.OK) {
            apiCallback(listener, "GooglePlayBillingProvider.getSkuList()", GooglePlayBillingResponse.Response.FEATURE_NOT_SUPPORTED_ERROR.getBuilder()
                    .setResponseData(getSingleMap("skuDetails", new JSONArray())));
            return;
        }

        QueryProductDetailsParams productDetailsQueryParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(productDetailsQueryParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult result, @NonNull QueryProductDetailsResult queryResult) {
                // Products the store could not return are only counted in this log line and are
                // not passed on to the caller.
                Log.d(TAG, "[queryProductDetailsAsync::onProductDetailsResponse] result: " + result.getResponseCode() + ", " + result.getDebugMessage() + ", productDetailsListSize: " + queryResult.getProductDetailsList().size() + ", unfetchedProductListSize: " + queryResult.getUnfetchedProductList().size());

                GooglePlayBillingResponse.Builder responseBuilder;
                JSONArray skuDetailsArray = new JSONArray();

                List<ProductDetails> productDetailsList = queryResult.getProductDetailsList();
                // Details are encoded before the result code is checked, so a MARKET_ERROR
                // response can still carry whatever details came back.
                for (ProductDetails skuDetails : productDetailsList) {
                    skuDetailsArray.put(GooglePlayBillingSkuDetails.create(skuDetails).encodeToJson());
                }

                if (result.getResponseCode() == BillingResponseCode.OK) {
                    responseBuilder = GooglePlayBillingResponse.Response.SUCCESS.getBuilder();
                } else {
                    responseBuilder = GooglePlayBillingResponse.Response.MARKET_ERROR.getBuilder()
                            .setDetailCode(result.getResponseCode())
                            .setDetailMessage(result.getDebugMessage());
                }

                responseBuilder.setResponseData(getSingleMap("skuDetails", skuDetailsArray));
                apiCallback(listener, "GooglePlayBillingProvider.getSkuList()", responseBuilder);
            }
        });
    }

    /**
     * Purchase the item
     *
     * @param activity
     * @param infoJsonString - A json that contains skuType, sku, playerId, profileId and optionally offerToken
     */
    public static void purchase(final Activity activity, final String infoJsonString) {
        GooglePlayBillingProvider.getInstance().purchaseInternal(activity, infoJsonString);
    }

    /**
     * Purchase internal implementation
     *
     * @param activity
     * @param infoJsonString - A json that contains skuType, sku, playerId, profileId and optionally offerToken
     */
    private void purchaseInternal(final Activity activity, final String infoJsonString) {
        Log.apiCalled("GooglePlayBillingProvider.purchase()", infoJsonString);

        // Unlike the other entry points, purchase has no listener parameter, so every error is
        // sent to the stored purchaseListener.
        if (billingClient == null) {
            GooglePlayBillingResponse.Builder responseBuilder = GooglePlayBillingResponse.Response.NOT_INITIALIZED_ERROR.getBuilder()
                    .setResponseData(getSingleMap("purchases", new JSONArray()));
            apiCallback(purchaseListener, "GooglePlayBillingProvider.purchase()", responseBuilder);
            return;
        }

        String skuTypeString;
        String skuString;
        String playerIdString;
        String profileIdString;
        String offerTokenString;

        try {
            JSONObject json = new JSONObject(infoJsonString);
            // skuType, sku, playerId and profileId are required and a missing one throws.
            // offerToken is read with optString, so when it is absent it becomes an empty string
            // instead of failing.
            skuTypeString = json.getString("skuType");
            skuString = json.getString("sku");
            playerIdString = json.getString("playerId");
            profileIdString = json.getString("profileId");
            offerTokenString = json.optString("offerToken");
        } catch (JSONException e) {
            e.printStackTrace();
            GooglePlayBillingResponse.Builder responseBuilder = GooglePlayBillingResponse.Response.REQUEST_PARSING_ERROR.getBuilder()
                    .setDetailMessage(e.getMessage())
                    .setResponseData(getSingleMap("purchases", new JSONArray()));
            apiCallback(purchaseListener, "GooglePlayBillingProvider.purchase()", responseBuilder);
            return;
        }

        if (skuTypeString.isEmpty()) {
            GooglePlayBillingResponse.Builder responseBuilder = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.getBuilder()
                    .setDetailMessage("skuType is empty.")
                    .setResponseData(getSingleMap("purchases", new JSONArray()));
            apiCallback(purchaseListener, "GooglePlayBillingProvider.purchase()", responseBuilder);
            return;
        }

        // Only subscriptions need subscription support and an offer token. For "inapp" the offer
        // token is neither checked nor used.
        if (skuTypeString.equals(BillingClient.ProductType.SUBS)) {
            if (billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() != BillingResponseCode.OK) {
                GooglePlayBillingResponse.Builder responseBuilder = GooglePlayBillingResponse.Response.FEATURE_NOT_SUPPORTED_ERROR.getBuilder()
                        .setResponseData(getSingleMap("purchases", new JSONArray()));
                apiCallback(purchaseListener, "GooglePlayBillingProvider.purchase()", responseBuilder);
                return;
            }

            if (offerTokenString.isEmpty()) {
                GooglePlayBillingResponse.Builder responseBuilder = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.getBuilder()
                        .setDetailMessage("offerToken is empty.")
                        .setResponseData(getSingleMap("purchases", new JSONArray()));
                apiCallback(purchaseListener, "GooglePlayBillingProvider.purchase()", responseBuilder);
                return;
            }
        }

        // Fields are checked in a fixed order: skuType, subscription support and offer token, then
        // sku, playerId and profileId. Only the first failure is reported.
        if (skuString.isEmpty()) {
            GooglePlayBillingResponse.Builder responseBuilder = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.getBuilder()
                    .setDetailMessage("sku is empty.")
                    .setResponseData(getSingleMap("purchases", new JSONArray()));
            apiCallback(purchaseListener, "GooglePlayBillingProvider.purchase()", responseBuilder);
            return;
        }

        if (playerIdString.isEmpty()) {
            GooglePlayBillingResponse.Builder responseBuilder = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.getBuilder()
                    .setDetailMessage("playerId is empty.")
                    .setResponseData(getSingleMap("purchases", new JSONArray()));
            apiCallback(purchaseListener, "GooglePlayBillingProvider.purchase()", responseBuilder);
            return;
        }

        if (profileIdString.isEmpty()) {
            GooglePlayBillingResponse.Builder responseBuilder = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.getBuilder()
                    .setDetailMessage("profileId is empty.")
                    .setResponseData(getSingleMap("purchases", new JSONArray()));
            apiCallback(purchaseListener, "GooglePlayBillingProvider.purchase()", responseBuilder);
            return;
        }

        final String skuType = skuTypeString;
        final String sku = skuString;
        final String playerId = playerIdString;
        final String profileId = profileIdString;
        final String offerToken = offerTokenString;

        final QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(sku)
                .setProductType(skuType)
                .build();


        // The product details check comes after the subscription check, so a subscription purchase
        // on a device lacking both reports the subscription failure.
        if (billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode() != BillingResponseCode.OK) {
            GooglePlayBillingResponse.Builder responseBuilder = GooglePlayBillingResponse.Response.FEATURE_NOT_SUPPORTED_ERROR.getBuilder()
                    .setResponseData(getSingleMap("purchases", new JSONArray()));
            apiCallback(purchaseListener, "GooglePlayBillingProvider.purchase()", responseBuilder);
            return;
        }

        ArrayList<QueryProductDetailsParams.Product> list = new ArrayList<>();
        list.add(product);
        final QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(list)
                .build();

        // The callable runs the lookup and calls its callback only on failure. On success it
        // stores that callback as purchaseCallback, so the final answer arrives later from
        // onPurchasesUpdated through the same callback.
        executor.execute(new BillingCallable(){
            @Override
            public void work(final Callback<String> callback) {
                billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(@NonNull BillingResult result, @NonNull QueryProductDetailsResult queryResult) {
                        Log.d(TAG, "[queryProductDetailsAsync::onProductDetailsResponse] result: " + result.getResponseCode() + ", " + result.getDebugMessage() + ", productDetailsListSize: " + queryResult.getProductDetailsList().size() + ", unfetchedProductListSize: " + queryResult.getUnfetchedProductList().size());

                        // A failed lookup stops here, before purchaseCallback is touched, so an
                        // earlier purchase's callback stays in place.
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            String response = GooglePlayBillingResponse.Response.MARKET_ERROR.getBuilder()
                                    .setDetailCode(result.getResponseCode())
                                    .setDetailMessage(result.getDebugMessage())
                                    .setResponseData(getSingleMap("purchases", new JSONArray()))
                                    .build().encodeToJsonString();

                            callback.invoke(response);
                            return;
                        }

                        // An OK result with no details means the store does not know the requested
                        // id, and that is reported as a parameter error.
                        if (queryResult.getProductDetailsList().isEmpty()) {
                            String response = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.getBuilder()
                                    .setDetailMessage("sku is invalid. The product is not registered on GooglePlayConsole.")
                                    .setResponseData(getSingleMap("purchases", new JSONArray()))
                                    .build().encodeToJsonString();

                            callback.invoke(response);
                            return;
                        }

                        // Must be stored before launchBillingFlow, otherwise onPurchasesUpdated
                        // would have nowhere to deliver this purchase's result.
                        purchaseCallback = callback;

                        // The lookup callback may run off the main thread, so the flow is posted
                        // to the main looper before it is launched.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                BillingFlowParams.ProductDetailsParams.Builder productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(queryResult.getProductDetailsList().get(0));

                                if (skuType.equals(BillingClient.ProductType.SUBS)) {
                                    productDetailsParams.setOfferToken(offerToken);
                                }

                                BillingFlowParams.ProductDetailsParams productDetailsParamsList = productDetailsParams.build();

                                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsArrayList = new ArrayList<>();
                                productDetailsParamsArrayList.add(productDetailsParamsList);

                                // The profile id is passed as given, while the player id is
                                // replaced by its SHA-256 hex digest.
                                BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams
                                        .newBuilder()
                                        .setProductDetailsParamsList(productDetailsParamsArrayList)
                                        .setObfuscatedProfileId(profileId);

                                String digestedPlayerId = digestSha256(playerId);

                                // An empty player id cannot reach this point because of the
                                // earlier check, so null here comes only from a digest failure. In
                                // that case the account id is left unset and the flow still
                                // launches.
                                if (digestedPlayerId != null) {
                                    Log.d(TAG, "digested playerId: " + digestedPlayerId);
                                    flowParamsBuilder.setObfuscatedAccountId(digestedPlayerId);
                                }

                                // The BillingResult returned here is ignored. Whether the flow
                                // failed to start or finished, the outcome is reported only
                                // through onPurchasesUpdated.
                                billingClient.launchBillingFlow(activity, flowParamsBuilder.build());
                            }
                        });
                    }
                });
            }
        }, new Callback<String>() {
            @Override
            public void invoke(final String response) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Log.apiCallback("GooglePlayBillingProvider.purchase()", response);
                        if (purchaseListener != null) {
                            purchaseListener.onResponse(response);
                        }
                    }
                });
            }
        });
    }

    /**
     * Consume(consumableItem) or acknowledge(subscribeItem) the item
     *
     * @param jsonString - A json that contains skuType and purchaseToken
     */
    public static void consume(final String jsonString, final ResponseListener listener) {
        GooglePlayBillingProvider.getInstance().consumeInternal(jsonString, listener);
    }

    /**
     * Consume(consumableItem) or acknowledge(subscribeItem) the item internal implementation
     *
     * @param jsonString - A json that contains skuType and purchaseToken
     */
    private void consumeInternal(final String jsonString, final ResponseListener listener) {
        Log.apiCalled("GooglePlayBillingProvider.consume()", jsonString);

        if (billingClient == null) {
            // Consume replies always carry a "purchaseToken" key. It is an empty string on every
            // error that happens before a billing call.
            apiCallback(listener, "GooglePlayBillingProvider.consume()", GooglePlayBillingResponse.Response.NOT_INITIALIZED_ERROR.getBuilder().setResponseData(getSingleMap("purchaseToken", "")));
            return;
        }

        String skuTypeString;
        String purchaseTokenString;

        try {
            // Both keys are required. The string is parsed twice, once for each key, with the same
            // outcome.
            skuTypeString = new JSONObject(jsonString).getString("skuType");
            purchaseTokenString = new JSONObject(jsonString).getString("purchaseToken");
        } catch (JSONException e) {
            e.printStackTrace();
            apiCallback(listener, "GooglePlayBillingProvider.consume()", GooglePlayBillingResponse.Response.REQUEST_PARSING_ERROR.getBuilder()
                    .setDetailMessage(e.getMessage())
                    .setResponseData(getSingleMap("purchaseToken", "")));
            return;
        }

        if (skuTypeString.isEmpty()) {
            apiCallback(listener, "GooglePlayBillingProvider.consume()", GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.getBuilder()
                    .setDetailMessage("skuType is empty.")
                    .setResponseData(getSingleMap("purchaseToken", "")));
            return;
        }
        if (purchaseTokenString.isEmpty()) {
            apiCallback(listener, "GooglePlayBillingProvider.consume()", GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.getBuilder()
                    .setDetailMessage("purchaseToken is empty.")
                    .setResponseData(getSingleMap("purchaseToken", "")));
            return;
        }

        // Subscriptions are acknowledged and every other type is consumed. Any type other than
        // SUBS, including an unknown one, takes the consume path.
        if (skuTypeString.equals(BillingClient.ProductType.SUBS)) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams
                    .newBuilder()
                    .setPurchaseToken(purchaseTokenString)
                    .build();

            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(@NonNull BillingResult result) {
                    Log.d(TAG, "[acknowledgePurchase::onAcknowledgePurchaseResponse] result: " + result.getResponseCode() + ", " + result.getDebugMessage());
                    // The acknowledge callback does not return a token, so the reply carries an
                    // empty purchaseToken even on success.
                    consumeCompleted(listener, "GooglePlayBillingProvider.consume()", result, "");
                }
            });
        } else {
            ConsumeParams consumeParams = ConsumeParams
                    .newBuilder()
                    .setPurchaseToken(purchaseTokenString)
                    .build();

            billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(@NonNull BillingResult result, @NonNull String purchaseToken) {
                    Log.d(TAG, "[consumeAsync::onConsumeResponse] result: " + result.getResponseCode() + ", " + result.getDebugMessage() + ", purchaseToken: " + purchaseToken);
                    consumeCompleted(listener, "GooglePlayBillingProvider.consume()", result, purchaseToken);
                }
            });
        }
    }

    /**
     * Shared completion for both branches: OK becomes SUCCESS, any other code becomes MARKET_ERROR
     * with the code and debug message, and the token is attached either way.
     */
    private void consumeCompleted(ResponseListener listener, String tag, BillingResult result, Object purchaseToken) {
        GooglePlayBillingResponse.Builder responseBuilder;
        if (result.getResponseCode() == BillingResponseCode.OK) {
            responseBuilder = GooglePlayBillingResponse.Response.SUCCESS.getBuilder();
        } else {
            responseBuilder = GooglePlayBillingResponse.Response.MARKET_ERROR.getBuilder()
                    .setDetailCode(result.getResponseCode())
                    .setDetailMessage(result.getDebugMessage());
        }
        responseBuilder.setResponseData(getSingleMap("purchaseToken", purchaseToken));
        apiCallback(listener, tag, responseBuilder);
    }

    /**
     * Show in app messages
     */
    public static void showInAppMessage(final Activity activity, final ResponseListener listener) {
        GooglePlayBillingProvider.getInstance().showInAppMessageInternal(activity, listener);
    }

    /**
     * Show in app messages internal implementation
     */
    private void showInAppMessageInternal(final Activity activity, final ResponseListener listener) {
        // Unlike the other entry points, no apiCalled log is written and the replies carry no
        // response data.
        if (billingClient == null) {
            apiCallback(listener, "GooglePlayBillingProvider.showInAppMessage()", GooglePlayBillingResponse.Response.NOT_INITIALIZED_ERROR.getBuilder());
            return;
        }

        if (activity == null) {
            apiCallback(listener, "GooglePlayBillingProvider.showInAppMessage()", GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.getBuilder());
            return;
        }

        // Only transactional messages are requested.
        final InAppMessageParams inAppMessageParams = InAppMessageParams
                .newBuilder()
                .addInAppMessageCategoryToShow(InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL)
                .build();

        // Whichever of the timeout and the real response flips this flag first sends the only
        // reply. The other side sees true and does nothing, so the listener is called exactly
        // once.
        final AtomicBoolean isTimeout = new AtomicBoolean(false);
        final Handler timeoutHandler = new Handler(Looper.getMainLooper());

        // Reports a market error if the billing client never answers the in-app message request.
        Runnable timeoutRunnable = () -> {
            // Timeout
            if (isTimeout.compareAndSet(false, true)) {
                Log.d(TAG, "[showInAppMessages] timeout - billing service may be disconnected.");

                apiCallback(listener, "GooglePlayBillingProvider.showInAppMessage()", GooglePlayBillingResponse.Response.MARKET_ERROR.getBuilder()
                        .setDetailMessage("Service connection is disconnected."));
            }
        };

        // The timeout is armed before the request is made. If no answer arrives within 5000 ms,
        // the caller gets a MARKET_ERROR saying the service is disconnected.
        timeoutHandler.postDelayed(timeoutRunnable, 5000L); // 5 second timeout

        billingClient.showInAppMessages(activity, inAppMessageParams, new InAppMessageResponseListener() {
            @Override
            public void onInAppMessageResponse(@NonNull InAppMessageResult inAppMessageResult) {
                // Remove callback if in-app message arrived
                timeoutHandler.removeCallbacks(timeoutRunnable);

                // Ignore in-app messages already timed out
                if (!isTimeout.compareAndSet(false, true)) return;

                // The response code is always included. The purchase token key is added only when
                // the result carries a non-empty token.
                HashMap<String, Object> responseData = new HashMap<>();
                responseData.put("inAppMessageResponseCode", inAppMessageResult.getResponseCode());
                String purchaseToken = inAppMessageResult.getPurchaseToken();
                if (!TextUtils.isEmpty(purchaseToken)) {
                    responseData.put("inAppMessagePurchaseToken", purchaseToken);
                }
                GooglePlayBillingResponse.Builder response = GooglePlayBillingResponse.Response.SUCCESS.getBuilder()
                        .setResponseData(responseData);
                apiCallback(listener, "GooglePlayBillingProvider.showInAppMessage()", response);
            }
        });
    }   

    /**
     * Get remain transactions
     *
     * @param skuType - A json that contains skuType(playstore:"inapp", "subs")
     */
    public static void getRemainTransactions(final String skuType, final ResponseListener listener) {
        GooglePlayBillingProvider.getInstance().getRemainTransactionsInternal(skuType, listener);
    }

    /**
     * Get remain transactions internal implementation
     *
     * @param jsonString - A json that contains skuType
     */
    private void getRemainTransactionsInternal(final String jsonString, final ResponseListener listener) {
        Log.apiCalled("GooglePlayBillingProvider.getRemainTransactions()", jsonString);

        if (billingClient == null) {
            apiCallback(listener, "GooglePlayBillingProvider.getRemainTransactions()", GooglePlayBillingResponse.Response.NOT_INITIALIZED_ERROR.getBuilder().setResponseData(getSingleMap("purchases", new JSONArray())));
            return;
        }

        String skuType;
        try {
            // Although the public method names its parameter skuType, it must be a JSON object
            // such as {"skuType":"subs"}. A bare type string fails to parse and is reported as
            // REQUEST_PARSING_ERROR.
            skuType = new JSONObject(jsonString).getString("skuType");
        } catch (JSONException e) {
            apiCallback(listener, "GooglePlayBillingProvider.getRemainTransactions()", GooglePlayBillingResponse.Response.REQUEST_PARSING_ERROR.getBuilder()
                    .setDetailMessage(e.getMessage())
                    .setResponseData(getSingleMap("purchases", new JSONArray())));
            return;
        }

        if (skuType.isEmpty()) {
            apiCallback(listener, "GooglePlayBillingProvider.getRemainTransactions()", GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.getBuilder()
                    .setDetailMessage("skuType is empty.")
                    .setResponseData(getSingleMap("purchases", new JSONArray())));
            return;
        }

        QueryPurchasesParams remainTransactionParams = QueryPurchasesParams.newBuilder()
                .setProductType(skuType)
                .build();

        // Unlike onPurchasesUpdated, this listener receives a non-null list, so it is iterated
        // without a null check.
        billingClient.queryPurchasesAsync(remainTransactionParams, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult result, @NonNull List<Purchase> purchases) {
                Log.d(TAG, "[queryPurchasesAsync::onQueryPurchasesResponse] result: " + result.getResponseCode() + ", " + result.getDebugMessage() + ", size: " + purchases.size());

                GooglePlayBillingResponse.Builder responseBuilder;
                JSONArray purchaseArray = new JSONArray();

                for (Purchase purchase : purchases) {
                    purchaseArray.put(new GooglePlayBillingPurchase(purchase).encodeToJson());
                }

                // The list is sent in both branches. On a MARKET_ERROR it is whatever the query
                // returned, which may be empty.
                if (result.getResponseCode() == BillingResponseCode.OK) {
                    responseBuilder = GooglePlayBillingResponse.Response.SUCCESS.getBuilder();
                } else {
                    responseBuilder = GooglePlayBillingResponse.Response.MARKET_ERROR.getBuilder()
                            .setDetailCode(result.getResponseCode())
                            .setDetailMessage(result.getDebugMessage());
                }

                responseBuilder.setResponseData(getSingleMap("purchases", purchaseArray));
                apiCallback(listener, "GooglePlayBillingProvider.getRemainTransactions()", responseBuilder);
            }
        });
    }

    /**
     * Returns the last country stored by a successful sync. It is an empty string until the first
     * one.
     */
    public static String getBillingConfigCountry() {
        return GooglePlayBillingProvider.getInstance().billingConfigCountry;
    }

    /**
     * Replaces any previous listener. Passing null stops notifications but keeps the country
     * syncing.
     */
    public static void setBillingConfigChangeListener(ResponseListener listener) {
        GooglePlayBillingProvider.getInstance().billingConfigChangeListener = listener;
    }

    private void syncBillingConfigCountry() {
        // Copied into a local variable so the null check and the later call use the same
        // reference.
        BillingClient billingClient = this.billingClient;
        if (billingClient == null) {
            Log.d(TAG, "syncBillingConfigCountry - billingClient is not ready.");
            return;
        }

        GetBillingConfigParams params = GetBillingConfigParams.newBuilder().build();
        billingClient.getBillingConfigAsync(params, new BillingConfigResponseListener() {
            @Override
            public void onBillingConfigResponse(@NonNull BillingResult billingResult,
                    @Nullable BillingConfig billingConfig) {
                // On failure the stored country stays as it was and no listener is called. The
                // next app start will try again.
                if (billingResult.getResponseCode() != BillingResponseCode.OK || billingConfig == null) {
                    Log.d(TAG, "onBillingConfigResponse failed : " + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage());
                    return;
                }

                String currentCountryCode = GooglePlayBillingProvider.getInstance().billingConfigCountry;
                String newCountryCode = billingConfig.getCountryCode();
                // An unchanged country is not reported, so the listener hears only real
                // transitions, for example "" -> "US" on the first success, then "US" -> "JP".
                if (currentCountryCode.equals(newCountryCode)) {
                    Log.d(TAG, "onBillingConfigResponse countryCode is not changed : " + newCountryCode);
                    return;
                }

                Log.d(TAG, "onBillingConfigResponse countryCode is changed : " + currentCountryCode + " -> " + newCountryCode);
                // Stored before the listener is called, so a listener calling
                // getBillingConfigCountry already sees the new code.
                GooglePlayBillingProvider.getInstance().billingConfigCountry = newCountryCode;

                ResponseListener listener = GooglePlayBillingProvider.getInstance().billingConfigChangeListener;
                if (listener != null) {
                    listener.onResponse(newCountryCode);
                } 
            }
        });
    }

    private void registerLifecycleObserver() {
        if (isLifecycleObserverRegistered) {
            return;
        }

        // Lifecycle observers must be added on the main thread, so the registration is posted to
        // the main looper instead of run directly.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {
                    @Override
                    public void onStart(@NonNull LifecycleOwner owner) {
                        // Runs each time the process comes to the foreground. When the observer is
                        // added while the app is already started, the lifecycle also replays
                        // onStart, which gives an initial sync.
                        syncBillingConfigCountry();
                    }
                });
            }
        });

        // Set right away rather than inside the posted runnable, so a second call made before the
        // post runs still returns early.
        isLifecycleObserverRegistered = true;
    }

    /**
     * Returns null for null or empty input and for any digest failure. Otherwise it returns the
     * lowercase hex form of the SHA-256 hash, 64 characters for its 32 bytes.
     */
    private String digestSha256(String plainText) {
        if (TextUtils.isEmpty(plainText)) {
            Log.d(TAG, "plainText is Empty.");
            return null;
        }

        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] bytes = digest.digest(plainText.getBytes(StandardCharsets.UTF_8));

            final StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                //noinspection MagicConstant
                builder.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }

            return builder.toString();
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the JSON, logs it under the tag and delivers it on the calling thread. A null
     * listener means the result is only logged.
     */
    private void apiCallback(ResponseListener listener, String tag, GooglePlayBillingResponse.Builder response) {
        String apiResult = response.build().encodeToJsonString();

        Log.apiCallback(tag, apiResult);

        if (listener != null) {
            listener.onResponse(apiResult);
        }
    }

    /**
     * Wraps one key and value as response data. Every reply here uses it to put its payload under
     * a single named key.
     */
    private HashMap<String, Object> getSingleMap(String key, Object value) {
        HashMap<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    /**
     * Package-private, so only code in this package can redirect purchase responses. The new
     * listener gets every later purchase reply, including replies still waiting in posted
     * runnables.
     */
    static void setPurchaseListener(final ResponseListener listener) {
        GooglePlayBillingProvider.getInstance().setPurchaseListenerInternal(listener);
    }

    private void setPurchaseListenerInternal(final ResponseListener listener) {
        purchaseListener = listener;
    }
}
