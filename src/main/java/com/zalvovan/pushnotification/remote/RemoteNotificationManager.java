/*
 * Fetches the Firebase Cloud Messaging registration token and reports it as a JSON string through
 * RemotePushTokenListener. A flag on the singleton lets only one request run at a time: a call
 * made while one is pending gets an "already" result at once. Every outcome passes through
 * makeJsonResult, so each result has code, message and granted fields, with token added on
 * success.
 */
package com.zalvovan.pushnotification.remote;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteNotificationManager {

	public interface RemotePushTokenListener {
		void onComplete(String json);
	}

	private static RemoteNotificationManager INSTANCE;
	public static synchronized RemoteNotificationManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new RemoteNotificationManager();
		}
		return INSTANCE;
	}

	/**
	 * Values written to the "code" field: 0 success, -1 request already running, -9999 any other
	 * failure.
	 */
	private final int ERROR_SUCCESS = 0;
	private final int ERROR_ALREADY = -1;

	private final int ERROR_UNKNOWN = -9999;

	/**
	 * Set before the Firebase call and cleared in both the completion callback and the catch
	 * block.
	 */
	private boolean mIsRequestingToken = false;
	
	private RemoteNotificationManager() { }

	public void requestRemotePushToken(RemotePushTokenListener listener) {
		if (mIsRequestingToken) {
			listener.onComplete(makeJsonResult(ERROR_ALREADY, "Token request is already in progress.", null));
			return;
		}

		mIsRequestingToken = true;
		getFirebaseIdToken(listener);
	}

	private void getFirebaseIdToken(RemotePushTokenListener listener) {
		try {
			FirebaseMessaging.getInstance().getToken()
					.addOnCompleteListener(new OnCompleteListener<String>() {
						@Override
						public void onComplete(Task<String> task) {
							// Cleared before the listener runs, so the listener may start a new
							// request from inside onComplete.
							mIsRequestingToken = false;

							if (task.isSuccessful()) {
								String token = task.getResult();
								// A successful task with a null or empty token falls through to
								// the failure path, which then uses the fallback text because
								// there is no exception.
								if (token == null) {
									token = "";
								}
								if (!token.isEmpty()) {
									Map<String, Object> map = new HashMap<>();
									map.put("token", token);

									listener.onComplete(makeJsonResult(ERROR_SUCCESS, "", map));
									return;
								}
							}

							// Request failed.
							Exception exception = task.getException();
							String errorMessage = (exception != null) ? exception.getMessage() : null;
							listener.onComplete(makeJsonResult(ERROR_UNKNOWN, (errorMessage != null) ? errorMessage : "Getting token is failed.", null));
						}
					});
		} catch (Exception e) {
			// Failures thrown synchronously by getInstance or getToken end here, reset the flag
			// and report ERROR_UNKNOWN.
			mIsRequestingToken = false;
			e.printStackTrace();

			String errorMessage = e.getMessage();
			listener.onComplete(makeJsonResult(ERROR_UNKNOWN, (errorMessage != null) ? errorMessage : "Getting token is failed.", null));
		}
	}

	private String makeJsonResult(int errorCode, String message, Map<String, Object> map) {
		JSONObject json = new JSONObject();
		try {
			// On success the message argument is ignored and replaced by "success".
			String msg = (errorCode == ERROR_SUCCESS) ? "success" : message;
			json.put("code", errorCode)
					.put("message", msg)
					.put("granted", 2);

			// Map entries become top-level keys, e.g. success gives code 0, message "success",
			// granted 2 and token set to the fetched token.
			if (map != null) {
				Set<String> keys = map.keySet();
				for (String key : keys) {
					json.put(key, map.get(key));
				}
			}
		} catch (JSONException ignored) { }

		return json.toString();
	}
}
