/*
 * Parses a JSON string of common log fields once, keeping the parsed object, the log server URL
 * and three codes read from it. It then reduces the stored language code to a bare language such
 * as "ko", which NotificationSettings uses to pick localized channel text.
 */
package com.zalvovan.pushnotification.data;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonLogData {
    public JSONObject commonLogJsonObj;
    public String gameCode = "";
    public String pid = "";
    public String languageCD = "";
    public String logUrl;

   public CommonLogData(String commonLogDataParam, String logServerUrlParam) {
        logUrl = logServerUrlParam;

        // Null or empty input gives an empty object, and a parse failure is only printed; in both
        // cases the three codes stay empty.
        if(commonLogDataParam == null || commonLogDataParam.isEmpty()) {
            commonLogJsonObj = new JSONObject();
        } else {
            try {
                commonLogJsonObj = new JSONObject(commonLogDataParam);

                // optString returns "" for a missing key, so getLanguage can call isEmpty on
                // languageCD safely.
                gameCode = commonLogJsonObj.optString("I_GameCode");
                pid = commonLogJsonObj.optString("I_PID");
                languageCD = commonLogJsonObj.optString("I_LanguageCD");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps the part before the first "-" or "_", so "ko-KR" and "zh_CN" become "ko" and "zh". A
     * bare two-letter code is kept, and anything else, such as "eng" or an empty code, falls back
     * to the default Locale's language.
     */
    public String getLanguage() {
        String result = "";

        if (languageCD.isEmpty() == false) {
            //예외처리 해야함.
            if(languageCD.contains("-")) {
                String[] values = languageCD.split("-");
                // A code made only of separators, such as "-", splits to an empty array, so it
                // also falls back to the device language.
                if (values.length > 0) {
                    result = values[0];
                } else {
                    result = Locale.getDefault().getLanguage();
                }
            } else if(languageCD.contains("_")) {
                String[] values = languageCD.split("_");
                if (values.length > 0) {
                    result = values[0];
                } else {
                    result = Locale.getDefault().getLanguage();
                }
            } else if(languageCD.length() == 2){
                result = languageCD;
            } else {
                result = Locale.getDefault().getLanguage();
            }
        } else {
            result = Locale.getDefault().getLanguage();
        }

        return result;
    }
}
