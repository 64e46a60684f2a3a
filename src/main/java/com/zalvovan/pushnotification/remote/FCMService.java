/*
 * Handles incoming Firebase Cloud Messaging data messages: drops them until a game code is stored,
 * logs receipt, turns the data map into a NotificationPayload and shows it, subject to foreground
 * settings. The four fields hold per-message state: onMessageReceived fills them before building
 * the payload, and the click and dismiss PendingIntent builders read them, so that order must be
 * kept. Messages without a pushId count as in-game pushes, whose click intent never carries an
 * execute URL. New tokens are only logged.
 */
package com.zalvovan.pushnotification.remote;

import android.app.PendingIntent;
import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalvovan.pushnotification.data.NotificationPayload;
import com.zalvovan.pushnotification.log.PushLogSender;
import com.zalvovan.pushnotification.notification.NotificationController;
import com.zalvovan.pushnotification.notification.NotificationUtils;
import com.zalvovan.pushnotification.preference.CPPNativeShredPref;
import com.zalvovan.pushnotification.util.DLog;
import com.zalvovan.pushnotification.util.Utils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMService extends FirebaseMessagingService {

	private final String TAG = "FCMService";

	/**
	 * Overwritten by each message; the intent builders read them, so they must be set before
	 * makePayloadFromRemoteData runs.
	 */
	private String mGameCode = "";
	private String mPushId = "";
	private String mABTest = "";
	private boolean mIsInGamePush = false;


	@Override
	public void onNewToken(String token) {
		DLog.d("onNewToken: " + token);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Map<String, String> data = remoteMessage.getData();

		DLog.d("onMessageReceived: " + data);
		
		// getInstanceWithInit runs first, so the plain getInstance calls later in this method have
		// an initialised instance.
		mGameCode = CPPNativeShredPref.getInstanceWithInit(getApplicationContext()).getCommonLogData().gameCode;

		if (mGameCode.isEmpty()) {
			// Do not show notification
			DLog.d("Did not show notification because the game code is empty");
			return;
		}

		// set pushId and abTest
		mPushId = Utils.optString(data.get("pushId"), "0");
		mABTest = Utils.optString(data.get("abTest"));

		// The receive log goes out before any foreground check, so it is sent even when the
		// notification is later suppressed.
		sendReceivePushLog(getCustomChannelId(data));

		// A missing or empty pushId marks the push as in-game, while mPushId above still becomes
		// "0" for the logs.
		mIsInGamePush = isInGamePush(data);
		NotificationPayload payload = makePayloadFromRemoteData(data);

		// In the foreground an extra RECEIVED_RUN event is logged and display depends on the
		// stored allow flag for that kind of push; in the background the notification is always
		// shown.
		if (NotificationUtils.isAppForeground(getApplicationContext())) {
			// Send push log while foreground status
			ArrayList<String> logEventList = new ArrayList<>();
			logEventList.add("RECEIVED_RUN");

			//  Send log
			new PushLogSender().sendLog(logEventList, mGameCode, mPushId, mABTest);

			//  Show notification while foreground
			if (mIsInGamePush) {
				if (CPPNativeShredPref.getInstance().isAllowForegroundGamePush()) {
					new NotificationController().showNotification(getApplicationContext(), payload);
				} else {
					DLog.d("Foreground game notification is NOT allowed");
				}
			} else {
				if (CPPNativeShredPref.getInstance().isAllowForegroundNoticePush()) {
					new NotificationController().showNotification(getApplicationContext(), payload);
				} else {
					DLog.d("Foreground notice notification is NOT allowed");
				}
			}
		} else {
			new NotificationController().showNotification(getApplicationContext(), payload);
		}
	}
	
	private void sendReceivePushLog(String customChannelID) {
		// Send push log
		ArrayList<String> logEventList = new ArrayList<>();
		// RECEIVED is always sent; PUSH_OFF is added when the content-data channel (empty if
		// absent) is disabled, so one call can log two events.
		logEventList.add("RECEIVED");

		// Add PUSH_OFF when notifications are disabled for this channel
		boolean isNotificationEnabled = NotificationUtils.isNotificationEnabled(getApplicationContext(), customChannelID);
		if (!isNotificationEnabled) {
			logEventList.add("PUSH_OFF");
		}

		new PushLogSender().sendLog(logEventList, mGameCode, mPushId, mABTest);
	}



	private NotificationPayload makePayloadFromRemoteData(Map<String, String> remoteData) {
		// Every notification shares this group id and the "Default" group key; only notificationId
		// changes per message.
		int GROUP_ID = 200000;
		int notificationId = NotificationUtils.getNotificationId(getApplicationContext());

		// user-specified data
		String userData = remoteData.get("content-data");
		String bigContentTitle = "";
		String bigContentText = "";
		String bigPictureUrl = "";
		String characterTitle = "";
		String characterMessage = "";
		String characterBigTitle = "";
		String characterBigMessage = "";
		String customChannelId = "";
		int remoteType = 0;
		String executeUrl = "";
		// content-data is an optional JSON string; missing keys keep their empty defaults, and if
		// it fails to parse, every field stays at its default and the message is still shown.
		if(userData != null) {
			try {
				JSONObject jsonObject = new JSONObject(userData);
				bigContentTitle = jsonObject.optString("big-title", "");
				bigContentText = jsonObject.optString("big-alert", "");
				bigPictureUrl = jsonObject.optString("url", "");
				characterTitle = jsonObject.optString("characterTitle", "");
				characterMessage = jsonObject.optString("characterMSG", "");
				characterBigTitle = jsonObject.optString("characterBigTitle", "");
				characterBigMessage = jsonObject.optString("characterBigMSG", "");
				customChannelId = jsonObject.optString("channelId", "");

				remoteType = jsonObject.optInt("type", 0);
				// execute data
				JSONObject executeData = jsonObject.optJSONObject("execute-data");
				if(executeData != null) {
					executeUrl = executeData.optString("url", "");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// The modulo keeps the value below 100000000, so it fits an int; e.g. 123456789012 %
		// 100000000 = 56789012. The dismiss intent gets this value minus one so the two
		// PendingIntents use different request codes.
		int requestCode = (int) (System.currentTimeMillis() % 100000000);

		// notification data
		String contentTitle = remoteData.get("title");
		String contentText = remoteData.get("alert");
		String largeIconUrl = remoteData.get("large-icon");

		NotificationPayload payload = new NotificationPayload();
		payload.notificationId = notificationId;
		payload.notificationGroupId = GROUP_ID;
		payload.notificationGroupKey = "Default";
		// A missing title falls back to the app label; a present one is URL-decoded.
		payload.contentTitle = (contentTitle != null) ? decodeString(contentTitle) : Utils.getApplicationLabel(getApplicationContext());
		payload.contentText = decodeString(Utils.optString(contentText));
		payload.largeIconUrl = Utils.optString(largeIconUrl);
		payload.bigContentTitle = bigContentTitle;
		payload.bigContentText = bigContentText;
		payload.bigPictureUrl = bigPictureUrl;
		payload.clickIntent = getNotificationClickIntent(executeUrl, requestCode);
		payload.dismissIntent = getNotificationDismissIntent(requestCode - 1);
		payload.remoteType = remoteType;
		payload.characterTitle = characterTitle;
		payload.characterMessage = characterMessage;
		payload.characterBigTitle = characterBigTitle;
		payload.characterBigMessage = characterBigMessage;
		payload.customChannelId = customChannelId;
		return payload;
	}

	private PendingIntent getNotificationClickIntent(String executeUrl, int requestCode) {
		PendingIntent result = null;

		// Click log
		Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (intent != null) {
			JSONObject clickData = new JSONObject();
			try {
				clickData.put("gameCode", mGameCode).put("pushId", mPushId);
				if (mABTest != null && !mABTest.isEmpty()) {
					clickData.put("abTest", mABTest);
				}
			} catch (JSONException  ignored) { }

			intent.putExtra("pushClickLog", clickData.toString());
			if (!mIsInGamePush && !executeUrl.isEmpty()) {
				intent.putExtra("pushExecuteUrl", executeUrl);
			}
			// SINGLE_TOP reuses a launcher activity already on top instead of stacking a copy;
			// NEW_TASK is needed because a service is not an activity.
			intent.setFlags(
					Intent.FLAG_ACTIVITY_SINGLE_TOP |
							Intent.FLAG_ACTIVITY_NEW_TASK
			);

			// The same package-prefixed action string is what NotificationClickReceiver's filter
			// listens for.
			intent.setAction(getPackageName() + ".push.action.CLICK");

			// When getLaunchIntentForPackage returns null, this method returns null and the
			// payload has no click intent.
			result = PendingIntent.getActivity(getApplicationContext(), requestCode, intent, NotificationUtils.getUpdateCurrentFlag());
		}

		return result;
	}

	private PendingIntent getNotificationDismissIntent(int requestCode) {
		Intent intent = new Intent(getApplicationContext(), NotificationDismissReceiver.class);
		// The dismiss broadcast carries gameCode, pushId and abTest as separate extras, unlike the
		// click path, which packs them into one JSON string.
		intent.putExtra("gameCode", mGameCode).putExtra("pushId", mPushId);
		if (mABTest != null && !mABTest.isEmpty()) {
			intent.putExtra("abTest", mABTest);
		}

		intent.setAction(NotificationDismissReceiver.ACTION_DISMISS);
		
		return PendingIntent.getBroadcast(getApplicationContext(), requestCode, intent, NotificationUtils.getUpdateCurrentFlag());
	}

	private boolean isInGamePush(Map<String, String> remoteData) {
		return TextUtils.isEmpty(Utils.optString(remoteData.get("pushId")));
	}

	private String decodeString(String str) {
		String decodedText = "";
		try {
			decodedText = URLDecoder.decode(str, "UTF-8");
		} catch (Exception ignored) { }
		
		// Returns the input when decoding throws or yields empty; e.g. "Hello%20World+x" becomes
		// "Hello World x", since URLDecoder also turns plus signs into spaces.
		return decodedText.isEmpty() ? str : decodedText;
	}

	/**
	 * Reads content-data again apart from makePayloadFromRemoteData because the receive log is
	 * sent before the payload is built; returns "" when it is absent or does not parse.
	 */
	private String getCustomChannelId(Map<String, String> remoteData) {
		String customChannelId = "";
		String userData = remoteData.get("content-data");
		if(userData != null) {
			try {
				JSONObject jsonObj = new JSONObject(userData);
				customChannelId = jsonObj.optString("channelId", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return customChannelId;
	}
}
