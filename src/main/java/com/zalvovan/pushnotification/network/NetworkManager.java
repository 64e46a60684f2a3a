/*
 * Sends log bytes to a given address as a gzip-encoded HTTP POST through one lazily created shared
 * instance, and reports the outcome as a single boolean. Each call builds its own header map and
 * passes it, with the bytes, to NetworkExecutor, whose success or error callback becomes true or
 * false on the caller's listener.
 */
package com.zalvovan.pushnotification.network;

import com.zalvovan.pushnotification.util.DLog;

import java.util.HashMap;
import java.util.Map;

public class NetworkManager {

    /**
     * Log 전송 시 사용할 Header Key 값정의
     */
    private final String KEY_CONTENT_TYPE = "Content-Type";

    // NetworkManager Instance
    private static NetworkManager INSTANCE;

    private NetworkManager() {
    }

    /**
     * Being synchronized keeps two threads from each creating an instance on the first call.
     */
    public synchronized static NetworkManager getInstance() {
        if(INSTANCE == null) {
            INSTANCE = new NetworkManager();
        }
        return INSTANCE;
    }


    public void gzipLogUpload(String address, byte[] uploadData, final GzipLogUploadListener listener) {
        DLog.d("gzipLogUpload");

        Map<String, String> header = new HashMap<>();
        header.put(KEY_CONTENT_TYPE, "application/octet-stream");
        // Nothing here compresses the data, so uploadData must already be gzip bytes.
        header.put("Content-Encoding", "gzip");
        header.put("Charset", "UTF-8");

        // A new executor per upload means no state carries over between calls.
        NetworkExecutor networkExecutor = new NetworkExecutor();
        networkExecutor.executeByteArray(address, header, uploadData, NetworkExecutor.Method.POST, new NetworkExecutor.NetworkListener() {
            @Override
            public void onSuccess(Object object, NetworkExecutor.ResponseType responseType) {
                DLog.d("gzipLogUpload success");
                listener.onCompleted(true);
            }

            @Override
            public void onError(String tag, NetworkError error) {
                DLog.d(String.format("gzipLogUpload error : %s / %s", error.errorCode(), error.errorMessage()));
                // Error code and message are only logged; the caller receives just false.
                listener.onCompleted(false);
            }
        });
    }

    public interface GzipLogUploadListener {
        public void onCompleted(boolean isSuccess);
    }
}
