/*
 * Registers at runtime a non-exported broadcast receiver for the package-prefixed push click
 * action. For each matching intent it sends a CLICK log built from the JSON in the pushClickLog
 * extra and opens pushExecuteUrl in a viewer when it holds a web address. The receiver object is
 * created once per instance and reused, while registration is repeated on every call with a
 * non-null context.
 */
package com.zalvovan.pushnotification.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import androidx.core.content.ContextCompat;

import com.zalvovan.pushnotification.log.PushLogSender;
import com.zalvovan.pushnotification.util.DLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationClickReceiver {

	/***************************************************************************
	 * Member value
	 ***************************************************************************/
	private BroadcastReceiver mOnNewIntentReceiver = null;

	/***************************************************************************
	 * Public methods
	 ***************************************************************************/
	public void setOnIntentEventReceiver(Context context) {
		DLog.d("Set intent event receiver");

		// Create a broadcast receiver
		if (mOnNewIntentReceiver == null) {
			// Built only on the first call; later calls register this same object again rather
			// than a new one.
			mOnNewIntentReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// A null context is only logged and the intent is dropped.
					if (context != null) {
						pushClick(context, intent);
					} else {
						DLog.w("Context is null");
					}
				}
			};
		}

		if (context != null) {
			// Set intent and register it (for receiver)
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(context.getPackageName() + ".push.action.CLICK");

			// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
			ContextCompat.registerReceiver(context, mOnNewIntentReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
	}

	/***************************************************************************
	 * Private methods
	 ***************************************************************************/
	private void pushClick(Context context, Intent intent) {
		if (intent != null) {
			// broadcastSenderName is optional and used only for the debug log.
			String senderName = intent.getStringExtra("broadcastSenderName");
			if (senderName != null) {
				DLog.d("Received new intent event from " + senderName);
			}

			String clickLog = intent.getStringExtra("pushClickLog");
			if (clickLog != null) {
				try {
					JSONObject clickLogData = new JSONObject(clickLog);
					String gameCodeStr = clickLogData.optString("gameCode");
					String pushIdStr = clickLogData.optString("pushId");
					String abTest = "";
					// abTest stays empty when the key is absent, matching the click data, which
					// leaves it out when empty.
					if (clickLogData.has("abTest")) {
						abTest = clickLogData.optString("abTest");
					}


					ArrayList<String> logEventList = new ArrayList<>();
					logEventList.add("CLICK");

					// Malformed click JSON is skipped silently, and the execute URL below is still
					// handled.
					new PushLogSender().sendLog(logEventList, gameCodeStr, pushIdStr, abTest);
				} catch (JSONException ignored) { }
			}
			
			String executeUrl = intent.getStringExtra("pushExecuteUrl");
			if (executeUrl != null && (executeUrl.contains("http://") || executeUrl.contains("https://"))) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(executeUrl));
				browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(browserIntent);
			}
		}
	}
}
