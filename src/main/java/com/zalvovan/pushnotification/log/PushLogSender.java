/*
 * Builds push-event log records and uploads them as one gzip-compressed request. sendLog reads the
 * shared common log data from CPPNativeShredPref and turns each event type into a JSON record with
 * makeSingleLogData. makeGzipLog wraps the records in a request envelope, and encodeToGZip
 * compresses it. The bytes go to NetworkManager.gzipLogUpload. Nothing is sent when the event list
 * is empty or when the stored game code or log URL is empty, and the upload result is only logged.
 */
package com.zalvovan.pushnotification.log;

import com.zalvovan.pushnotification.data.CommonLogData;
import com.zalvovan.pushnotification.network.NetworkManager;
import com.zalvovan.pushnotification.preference.CPPNativeShredPref;
import com.zalvovan.pushnotification.util.DLog;
import com.zalvovan.pushnotification.util.Utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushLogSender {
    /**
     * Stamped into every record as I_LogId and I_LogDetailId, while the outer envelope uses 0 for
     * both.
     */
    private final int LOG_ID = 401;
    private final int LOG_DETAIL_ID = 1;

    public static final String EVENT_TYPE_RECEIVED = "RECEIVED";
    public static final String EVENT_TYPE_RECEIVED_RUN = "RECEIVED_RUN";
    public static final String EVENT_TYPE_CLICK = "CLICK";
    public static final String EVENT_TYPE_DISMISS = "DISMISS";
    public static final String EVENT_TYPE_PUSH_OFF = "PUSH_OFF";

    /**
     * All records in one call share the same gameCode, instanceId and value, and the upload
     * finishes asynchronously, so callers get no result back; eventTypes and gameCode must be
     * non-null.
     */
    public void sendLog(ArrayList<String> eventTypes, String gameCode, String instanceId, String value) {
        if (eventTypes.isEmpty()) {
            return;
        }

        CommonLogData commonLog = CPPNativeShredPref.getInstance().getCommonLogData();
        // Both values are required: gameCode is the fallback when the caller passes an empty game
        // code, and logUrl is the upload target.
        if (commonLog.gameCode.isEmpty() || commonLog.logUrl.isEmpty()) {
            DLog.d("Did not send log because the game code or log url is empty : " + eventTypes + " / " + commonLog.gameCode + " / " + commonLog.logUrl);
            return;
        }

        JSONArray logDataArray = new JSONArray();
        for (String eventType: eventTypes) {
            DLog.d("Send log : " + eventType);
            logDataArray.put(makeSingleLogData(eventType, commonLog, gameCode, instanceId, value));
        }

        byte[] gzipLog = makeGzipLog(commonLog.pid, logDataArray);
        // Null here means compression failed, because a non-empty eventTypes always yields a
        // non-empty array.
        if (gzipLog != null) {
            NetworkManager.getInstance().gzipLogUpload(commonLog.logUrl, gzipLog, new NetworkManager.GzipLogUploadListener() {
                @Override
                public void onCompleted(boolean isSuccess) {
                    DLog.d("Sending log to server is success? : " + isSuccess);
                }
            });
        } else {
            DLog.w("Making gzip log is fail");
        }
    }

    private JSONObject makeSingleLogData(String eventType, CommonLogData commonLog, String gameCode, String instanceId, String value) {
        JSONObject logData;
        try {
            // Re-parsing the string gives each record its own copy, so the puts below never change
            // the shared commonLogJsonObj.
            logData = new JSONObject(commonLog.commonLogJsonObj.toString());

            long nmTimeStamp = System.currentTimeMillis();
            String now = Utils.convertTime(nmTimeStamp, "yyyy-MM-dd HH:mm:ss.SSS", Locale.US, false);

            // An empty gameCode falls back to the stored one; for example, "" becomes
            // commonLog.gameCode.
            String gameCodeForLog = (gameCode.isEmpty() ? commonLog.gameCode : gameCode);

            JSONObject logDes = new JSONObject()
                    .put("GameCode", gameCodeForLog)
                    .put("serviceGroupCode", "Push")
                    .put("serviceCode", "PushKit")
                    .put("eventType", eventType)
                    .put("instanceId", instanceId);
            // Only whole numbers are kept: "12" is stored as the integer 12, while "abc" or "1.5"
            // fails to parse and leaves "value" out without any error.
            if (value != null && !value.isEmpty()) {
                try {
                    logDes.put("value", Integer.parseInt(value));
                } catch (NumberFormatException ignored){
                }
            }

            // I_NMTimestamp and I_NMEventTime share the same millisecond reading as I_Now, so all
            // three describe one instant.
            logData = logData.put("I_GameCode", "netmarbles")
                    .put("I_PCSeq", "0")
                    .put("I_Now", now)
                    .put("I_NMTimestamp", nmTimeStamp)
                    .put("I_LogKey", Utils.getRandomUUID())
                    .put("I_NMEventTime", nmTimeStamp)
                    .put("I_LogId", LOG_ID)
                    .put("I_LogDetailId", LOG_DETAIL_ID)
                    .put("I_LogDes", logDes);
        } catch (JSONException e) {
            e.printStackTrace();
            // A failed record becomes an empty object but is still added to the batch.
            logData = new JSONObject();
        }

        return logData;
    }

    private byte[] makeGzipLog(String pid, JSONArray logDataArray) {
        if(logDataArray.length() > 0) {
            JSONObject logBody = new JSONObject();

            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
                String now = format.format(Calendar.getInstance().getTime());

                logBody.put("I_RequestTime", now)
                        .put("I_LogId", 0)
                        .put("I_LogDetailId", 0)
                        .put("I_PCSeq", 0)
                        .put("I_PID", pid)
                        .put("I_GameCode", "netmarbles")
                        .put("I_ConnectIP", "0")
                        .put("I_LogDes", logDataArray);

                // The request time is reinterpreted as UTC for the epoch value
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                logBody.put("I_NMRequestTime", format.parse(now).getTime());
            } catch (Exception e) {
                // If a put or the parse fails, the body is still sent with whatever fields were
                // already set.
                e.printStackTrace();
            }

            // The JSON is sent after a "body=" prefix, as the value of a form-style field.
            String result = "body=" + logBody;
            DLog.d("logBody : " + result);
            return encodeToGZip(result);
        }

        DLog.e("logDataArray length is 0");
        return null;
    }

    private byte[] encodeToGZip(String str) {
        ByteArrayOutputStream bStrm = null;
        GZIPOutputStream gzipStrm = null;

        try {
            bStrm = new ByteArrayOutputStream();
            gzipStrm = new GZIPOutputStream(bStrm);
            gzipStrm.write(str.getBytes(StandardCharsets.UTF_8));
            // finish() writes the gzip trailer before the buffer is read, so toByteArray returns a
            // complete stream; the close calls in finally run afterwards either way.
            gzipStrm.finish();
            return bStrm.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (gzipStrm != null) {
                    gzipStrm.close();
                }
                if (bStrm != null) {
                    bStrm.close();
                }
            } catch (Exception ignored) {
            }
        }

        return null;
    }
}
