/*
 * Holds one achievements response as a numeric code, a message and an optional map of extra
 * fields, and flattens them into a single JSON object. Callers pick a Response constant, take its
 * Builder, optionally attach a data map and build.
 */
package com.zalvovan.googleplay;

import com.zalvovan.googleplay.internal.JsonSerializable;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayAchievementsResponse implements JsonSerializable {

    public static final String KEY_RESPONSE_CODE = "resultCode";
    public static final String KEY_RESPONSE_MESSAGE = "resultMessage";

    public static final String KEY_ACHIEVEMENTS_LIST = "achievementsList";

    public static final String KEY_ACHIEVEMENT_ID = "achievementId";
    public static final String KEY_ACHIEVEMENT_DATA = "achievementData";

    public static final String KEY_IS_UNLOCKED = "isUnlocked";

    public int responseCode;
    public String responseMessage;
    public Map<String, Object> responseData;

    public GooglePlayAchievementsResponse(int responseCode, String responseMessage, Map<String, Object> responseData) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.responseData = responseData;
    }

    @Override
    public JSONObject encodeToJson() {
        JSONObject jsonObject = new JSONObject();
        // The code and message are written first, and each data entry is then copied to the top
        // level of the same object. A data key named "resultCode" or "resultMessage" would
        // therefore replace them.
        try {
            jsonObject.put(KEY_RESPONSE_CODE, responseCode)
                    .put(KEY_RESPONSE_MESSAGE, responseMessage);

            if (null != responseData) {
                Set<String> responseDataKeys = responseData.keySet();
                for (String key : responseDataKeys) {
                    // Values are stored as given: a JSONArray stays a nested array and a String
                    // stays a string. A null value leaves its key out, since JSONObject.put
                    // removes a name whose value is null.
                    jsonObject.put(key, responseData.get(key));
                }
            }
        } catch (JSONException e) {
            // On a JSONException the error is only printed, and the partly filled object is still
            // returned, so callers always get a non-null object.
            e.printStackTrace();
        }

        return jsonObject;
    }

    public String encodeToJsonString() {
        return encodeToJson().toString();
    }

    /**
     * Fixed code and message pairs; codes 0 to 5 are what listeners see as resultCode.
     */
    public enum Response {
        SUCCESS(0, "Success."),
        FAILURE(1, "Failed."),
        NOT_SIGNED_IN(2, "User not signed in."),
        INVALID_PARAMETER(3, "Invalid achievement ID."),
        ACHIEVEMENT_NOT_FOUND(4, "Achievement not found."),
        UI_FAILED(5, "Failed to show achievements UI.");

        public final int responseCode;
        public final String responseMessage;

        Response(int responseCode, String responseMessage) {
            this.responseCode = responseCode;
            this.responseMessage = responseMessage;
        }

        /**
         * Each call returns a fresh Builder with no data, so two responses never share one
         * builder.
         */
        public Builder getBuilder() {
            return new Builder(responseCode, responseMessage, null);
        }
    }

    public static class Builder {
        private final int responseCode;
        private final String responseMessage;
        private Map<String, Object> responseData;

        public Builder(int responseCode, String responseMessage, Map<String, Object> responseData) {
            this.responseCode = responseCode;
            this.responseMessage = responseMessage;
            this.responseData = responseData;
        }

        public Builder setResponseData(Map<String, Object> responseData) {
            // The map is kept by reference and handed to the response in build. Later changes to
            // the same map therefore show up in the encoded JSON.
            this.responseData = responseData;
            return this;
        }

        public GooglePlayAchievementsResponse build() {
            return new GooglePlayAchievementsResponse(responseCode, responseMessage, responseData);
        }
    }
}
