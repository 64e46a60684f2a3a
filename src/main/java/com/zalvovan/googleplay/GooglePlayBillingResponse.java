/*
 * Holds one billing response and flattens it into one JSON object: a code, a message, a detail
 * code, an optional detail message and optional extra data. Callers take a Builder from a Response
 * constant, which presets the code, the message and a default detail code. They may then override
 * the detail code, add a detail message and attach data before building. The detail message is
 * folded into resultMessage rather than written under its own key.
 */
package com.zalvovan.googleplay;

import com.zalvovan.googleplay.internal.JsonSerializable;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayBillingResponse implements JsonSerializable {

    public static final String KEY_RESPONSE_CODE = "resultCode";
    public static final String KEY_RESPONSE_MESSAGE = "resultMessage";
    public static final String KEY_RESPONSE_DETAIL_CODE = "detailCode";

    public static final String KEY_RESPONSE_PURCHASE = "purchases";

    public static final String KEY_RESPONSE_REMAIN = "purchases";
    public static final String KEY_RESPONSE_CONSUME = "purchaseToken";

    public static final String KEY_RESPONSE_SKULIST = "skuDetails";

    public static final String KEY_RESPONSE_CODE_IN_APP_MESSAGE = "inAppMessageResponseCode";

    public static final String KEY_PURCHASE_TOKEN_IN_APP_MESSAGE = "inAppMessagePurchaseToken";

    public int responseCode;
    public String responseMessage;
    /**
     * 0 for SUCCESS and -1 for every other constant, unless a builder overrides it.
     */
    public int detailCode;
    /**
     * Never written under its own key; getMessage appends it to the main message.
     */
    public String detailMessage;
    public Map<String, Object> responseData;

    public GooglePlayBillingResponse(int responseCode, String responseMessage, int detailCode, String detailMessage, Map<String, Object> responseData) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.detailCode = detailCode;
        this.detailMessage = detailMessage;
        this.responseData = responseData;
    }

    /**
     * For example, "Market error occurred." with the detail message "Item unavailable" gives
     * "Market error occurred. (Item unavailable)". A null detail message leaves the message
     * unchanged.
     */
    private String getMessage() {
        return  responseMessage + ((detailMessage != null) ? (" (" + detailMessage + ")") : "");
    }

    @Override
    public JSONObject encodeToJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Code, combined message and detail code are written before the data entries, so a
            // data key equal to one of these three names replaces it.
            jsonObject.put(KEY_RESPONSE_CODE, responseCode)
                    .put(KEY_RESPONSE_MESSAGE, getMessage())
                    .put(KEY_RESPONSE_DETAIL_CODE, detailCode);

            if (null != responseData) {
                Set<String> responseDataKeys = responseData.keySet();
                for (String key : responseDataKeys) {
                    jsonObject.put(key, responseData.get(key));
                }
            }
        } catch (JSONException e) {
            // On a JSONException the error is only printed, and the partly built object is still
            // returned.
            e.printStackTrace();
        }

        return jsonObject;
    }

    public String encodeToJsonString() {
        return encodeToJson().toString();
    }

    /**
     * Package-private, so only classes in this package can start builders from it. Codes 0 to 8
     * are the resultCode values listeners see.
     */
    enum Response {
        /**
         * Only SUCCESS uses the three-argument constructor, which gives it detail code 0. Every
         * other constant gets -1 through the two-argument constructor.
         */
        SUCCESS(0, "Success.", 0),
        USER_CANCELED(1, "User canceled."),
        REQUEST_PARSING_ERROR(2, "Request Json parsing error."),
        REQUEST_PARAMETER_ERROR(3, "Request parameter is invalid."),
        NOT_CREATED_ERROR(4, "BillingClient was not created."),
        NOT_INITIALIZED_ERROR(5, "BillingClient was not initialized."),
        ALREADY_INITIALIZED_ERROR(6, "BillingClient was already initialized."),
        MARKET_ERROR(7, "Market error occurred."),
        FEATURE_NOT_SUPPORTED_ERROR(8, "Google play services update required.");

        public final int responseCode;
        public final int detailCode;
        public final String responseMessage;

        Response(int responseCode, String responseMessage, int detailCode) {
            this.responseCode = responseCode;
            this.responseMessage = responseMessage;
            this.detailCode = detailCode;
        }

        // detail code defaults to -1 (unknown)
        Response(int responseCode, String responseMessage) {
            this(responseCode, responseMessage, -1);
        }

        public Builder getBuilder() {
            // Each call returns a new Builder that starts with no detail message and no data.
            return new Builder(responseCode, responseMessage, detailCode, null, null);
        }
    }

    public static class Builder {
        private final int responseCode;
        private final String responseMessage;
        private int detailCode;
        private String detailMessage;
        private Map<String, Object> responseData;

        public Builder(int responseCode, String responseMessage, int detailCode, String detailMessage, Map<String, Object> responseData) {
            this.responseCode = responseCode;
            this.responseMessage = responseMessage;
            this.detailCode = detailCode;
            this.detailMessage = detailMessage;
            this.responseData = responseData;
        }

        /**
         * Replaces the preset detail code; the last value set before build is the one encoded.
         */
        public Builder setDetailCode(int detailCode) {
            this.detailCode = detailCode;
            return this;
        }

        public Builder setDetailMessage(String detailMessage) {
            this.detailMessage = detailMessage;
            return this;
        }

        public Builder setResponseData(Map<String, Object> responseData) {
            this.responseData = responseData;
            return this;
        }

        public GooglePlayBillingResponse build() {
            // Values are passed through unchanged, and the data map is kept by reference.
            return new GooglePlayBillingResponse(responseCode, responseMessage, detailCode, detailMessage, responseData);
        }
    }
}
