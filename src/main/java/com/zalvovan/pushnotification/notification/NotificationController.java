/*
 * Posts a push notification and a matching group summary for a payload. It first gets a channel id
 * from NotificationChannelManager. It then resolves NotificationSettings for that channel, falling
 * back to the default settings. ImageLoader fills the payload's bitmaps, and the notification is
 * built and posted only inside the completion callback. Titles and messages can be personalised: a
 * character variant containing the placeholder key gets the stored nickname substituted in. The
 * notificationSettings and characterName fields are set per call and read later by the callback,
 * possibly on another thread. A second call on the same instance before the callback runs replaces
 * them.
 */
package com.zalvovan.pushnotification.notification;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.Spanned;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zalvovan.pushnotification.data.NotificationPayload;
import com.zalvovan.pushnotification.data.NotificationSettings;
import com.zalvovan.pushnotification.preference.CPPNativeShredPref;
import com.zalvovan.pushnotification.util.DLog;
import com.zalvovan.pushnotification.util.Utils;

public class NotificationController {

	/**
	 * Placeholder text in character titles and messages that is replaced with the stored nickname.
	 */
	private static String CHARACTER_KEY = "NMG_KEY_CHARACTER";

	/**
	 * Set in showNotification and read by the callback and makeGroupNotification. When null, the
	 * builders use PRIORITY_MAX and no colour.
	 */
	private NotificationSettings notificationSettings = null;
	private String characterName = "";

	/**
	 * NotificationChannel 을 생성하고, 이미지와 PendingIntent 등을 적용하여 알림과 그룹 알림을 표시한다.
	 */
	public void showNotification(final Context context, final NotificationPayload payload) {

		// An empty contentText stops everything here, before any channel is created or any image
		// is loaded.
		if (payload.contentText.isEmpty()) {
			return;
		}

		/**
		 * 채널 id 값이 생성된다.
		 * 만약 custom 채널 설정이 있으면, custom 채널 id 값이 설정된다.
		 */

		characterName = CPPNativeShredPref.getInstance().getPushNickname();
		NotificationChannelManager channelManager = new NotificationChannelManager();
		// The result is either a matching custom channel id or "default".
		final String channelId = channelManager.createChannel(context, payload);

		NotificationSettings customSettings = NotificationCustomSettings.getInstance().getNotificationSettingsFromChannelId(payload.pushSendType, channelId);
		// The settings are looked up again by the resolved channel id. If no custom entry matches,
		// the default settings are used, so this field is normally non-null.
		notificationSettings = (customSettings == null) ? NotificationCustomSettings.getInstance().getDefaultNotificationSettings() : customSettings;

		DLog.d("[" + payload.pushSendType.name() + "] NotificationSettings: " + notificationSettings);

		/**
		 * 이미지를 다운로드/로드 한 후 CompleteListener 에서 알림을 표시한다.
		 */
		final ImageLoader imageLoader = new ImageLoader();
		// The callback runs synchronously when no image download is needed, and otherwise on an
		// ImageLoader pool thread.
		imageLoader.setImageBitmap(payload, new ImageLoader.CompleteListener() {
			@Override
			public void onComplete() {
				/**
				 * 노티피케이션을 표시할 수 있는 UI 전반에 관해 기능을 제어하는 메소드들
				 */

				NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
						.setContentTitle(fromHtml(getCharacterText(payload, TextType.TITLE)))
						.setContentText(fromHtml(getCharacterText(payload, TextType.MESSAGE)))
						.setSmallIcon(getSmallIconResourceId(context))
						.setPriority((notificationSettings != null) ? notificationSettings.getPriority() : NotificationCompat.PRIORITY_MAX) // SDK 25 이하
						.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
						.setAutoCancel(true);

				// A colour of 0 is treated as unset, leaving the system's default accent colour.
				if (notificationSettings != null && notificationSettings.getNotificationIconColor() != 0) {
					builder.setColor(notificationSettings.getNotificationIconColor());
					DLog.d("[" + payload.pushSendType.name() + "] " + notificationSettings.channelId);
				}

				//add group notification
				builder.setGroup(payload.notificationGroupKey)
						.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);

				if (payload.largeIconBitmap != null) {
					builder.setLargeIcon(payload.largeIconBitmap);
				}

				// An empty big title falls back to the normal title text, and an empty big message
				// to the normal message.
				String bigTitle = getCharacterText(payload, TextType.BIG_TITLE);
				if (bigTitle.isEmpty()) {
					bigTitle = getCharacterText(payload, TextType.TITLE);
				}

				String bigMessage = getCharacterText(payload, TextType.BIG_MESSAGE);
				if (bigMessage.isEmpty()) {
					bigMessage = getCharacterText(payload, TextType.MESSAGE);
				}

				NotificationCompat.Style bigStyle;
				// Without a big picture the expanded view shows the big text. With one, the
				// expanded view shows the picture, the large icon is hidden, and the message
				// becomes summary text.
				if (payload.bigPictureBitmap == null) {
					bigStyle = new NotificationCompat.BigTextStyle()
									.setBigContentTitle(fromHtml(bigTitle))
									.bigText(fromHtml(bigMessage));
				} else {
					bigStyle = new NotificationCompat.BigPictureStyle()
									.bigPicture(payload.bigPictureBitmap)
									.bigLargeIcon((Bitmap) null)
									.setBigContentTitle(fromHtml(bigTitle))
									.setSummaryText(fromHtml(bigMessage));
				}
				builder.setStyle(bigStyle);

				if (payload.clickIntent != null) {
					builder.setContentIntent(payload.clickIntent);
				}

				if (payload.dismissIntent != null) {
					builder.setDeleteIntent(payload.dismissIntent);
				}

				NotificationManagerCompat managerCompat = NotificationManagerCompat.from(context);
				int notificationId = payload.notificationId;
				// Posting again with the same notificationId replaces the earlier notification
				// instead of adding another.
				managerCompat.notify(notificationId, builder.build());

				int groupNotificationId = payload.notificationGroupId;
				Notification groupNotification = makeGroupNotification(context, payload, channelId);
				// The summary is posted after the child on the same channel. Reusing
				// notificationGroupId keeps a single summary per group.
				managerCompat.notify(groupNotificationId, groupNotification);
			}
		});
	}

	/**
	 * The summary uses the app label as both title and text, always PRIORITY_MAX, and a separate
	 * group icon colour when that colour is non-zero.
	 */
	private Notification makeGroupNotification(final Context context, final NotificationPayload payload, final String channelId) {

		String contentTitle = Utils.getApplicationLabel(context);
		String contentText = contentTitle;

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), channelId)
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setSmallIcon(getSmallIconResourceId(context))
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setGroup(payload.notificationGroupKey)
				.setGroupSummary(true)
				.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
				.setAutoCancel(true);

		if (notificationSettings != null
				&& (notificationSettings.getGroupNotificationIconColor() != 0)) {

			final int groupNotificationIconColor = notificationSettings.getGroupNotificationIconColor();
			builder.setColor(groupNotificationIconColor);
		}

		return builder.build();
	}

	private int getSmallIconResourceId(final Context context) {
		// getIdentifier returns 0 when the package has no drawable named push_icon, and the app's
		// launcher icon is then used.
		final int drawableID = context.getResources().getIdentifier("push_icon", "drawable", context.getPackageName());
		return (drawableID != 0) ? drawableID : context.getApplicationInfo().icon;
	}

	private Spanned fromHtml(final String htmlString) {
		// Legacy mode turns payload HTML such as bold tags into styled text and separates block
		// elements with blank lines.
		return Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY);
	}

	private enum TextType {
		TITLE,
		MESSAGE,
		BIG_TITLE,
		BIG_MESSAGE
	}

	/**
	 * With nickname "Hero" and characterTitle "Hi NMG_KEY_CHARACTER", TITLE gives "Hi Hero". If
	 * the nickname is empty or the key is absent, the plain contentTitle is returned instead. Each
	 * type has its own character and plain fields.
	 */
	private String getCharacterText(final NotificationPayload payload, final TextType type) {
		switch (type) {
			case TITLE: {
				return canUseCharacterText(payload.characterTitle) ? payload.characterTitle.replace(CHARACTER_KEY, characterName) : payload.contentTitle;
			}
			case MESSAGE: {
				return canUseCharacterText(payload.characterMessage) ? payload.characterMessage.replace(CHARACTER_KEY, characterName) : payload.contentText;
			}
			case BIG_TITLE: {
				return canUseCharacterText(payload.characterBigTitle) ? payload.characterBigTitle.replace(CHARACTER_KEY, characterName) : payload.bigContentTitle;
			}
			case BIG_MESSAGE: {
				return canUseCharacterText(payload.characterBigMessage) ? payload.characterBigMessage.replace(CHARACTER_KEY, characterName) : payload.bigContentText;
			}
		}

		return "";
	}

	private boolean canUseCharacterText(final String text) {
		// The text must be non-null. All three conditions must hold for the character variant to
		// be used.
		return !characterName.isEmpty() && !text.isEmpty() && text.contains(CHARACTER_KEY);
	}
}
