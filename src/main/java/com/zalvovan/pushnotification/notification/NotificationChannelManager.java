/*
 * Registers Android notification channels. A notification uses either a channel built from stored
 * custom settings that match the payload, or a fixed "default" channel named after the app. A bulk
 * refresh re-creates stored custom channels, deletes channel ids the settings mark as removed, and
 * can drop the default channel. Each public method reloads the NotificationCustomSettings
 * singleton from the context before reading it, so results follow the latest stored settings.
 * Every creation goes through createNotificationChannel. For an existing id, Android updates only
 * mutable properties such as name and description and keeps the user's choices.
 */
package com.zalvovan.pushnotification.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;

import com.zalvovan.pushnotification.data.NotificationPayload;
import com.zalvovan.pushnotification.data.NotificationSettings;
import com.zalvovan.pushnotification.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class NotificationChannelManager {

    /**
     * 알림(Notification)을 사용하기 위해 필요한 의미적 단위를 채널(Channel)이라고 한다.
     *
     * 채널 설정에 따라 "알림 소리여부", "알림 배너표시 여부" 등 세부적인 제어가 가능
     * 사용자는 어플리케이션의 정보(설정) 화면에서 채널 설정을 변경할 수 있다.
     *
     * custom 채널 설정이 없거나 생성되지 않으면 default 채널을 생성한다.
     *
     * @return setting 된 채널의 id 값을 반환.
     */
    public String createChannel(final Context context, final NotificationPayload payload) {
        // An empty id is the marker for "no custom channel"; the return statement then falls back
        // to the default channel.
        String channelId = "";

        NotificationCustomSettings.getInstance().loadCustomSettings(context);

        // The lookup is keyed by push send type and the payload's custom channel id, and may
        // return null. A match with an empty channelId is treated the same as no match.
        NotificationSettings settings = NotificationCustomSettings.getInstance().getNotificationSettingsFromChannelId(payload.pushSendType, payload.customChannelId);
        if (settings != null && !settings.channelId.isEmpty()) {
            channelId = createCustomChannel(context, settings);
        }

        return TextUtils.isEmpty(channelId) ? createDefaultChannel(context): channelId;
    }

    /**
     * default 채널을 생성.
     *
     * @return setting 된 채널의 id 값을 반환.
     */
    public String createDefaultChannel(final Context context) {
        // This fixed id is also the one deleted in updateCustomChannels when only custom channels
        // are to be used.
        final String channelId = "default";
        final CharSequence channelName = Utils.getApplicationLabel(context);
        final int importance = NotificationManager.IMPORTANCE_HIGH;
        final NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);

        notificationChannel.setDescription("");

        // VISIBILITY_PRIVATE hides the notification's content on a secure lock screen.
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationChannel.setLightColor(Color.GREEN);
        notificationChannel.enableLights(true);
        notificationChannel.enableVibration(true);

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);

        return channelId;
    }

    /**
     * 저장된 커스텀 채널을 업데이트 한다(만든 후 관리 항목들은 변경사항이 적용 안됨).
     */
    public void updateCustomChannels(final Context context) {
        // If no custom settings are stored, nothing below runs, including the removal of listed
        // ids and of the default channel.
        NotificationCustomSettings.getInstance().loadCustomSettings(context);
        final ArrayList<NotificationSettings> notificationSettingsList = NotificationCustomSettings.getInstance().getAllNotificationSettings();
        if (notificationSettingsList.size() > 0) {
            // When the app targets API 33 or higher, every stored custom channel is created or
            // updated. For lower targets, only custom ids already registered on the device are
            // refreshed, so new custom ids are not created here.
            if (isTargetingMoreThanTiramisu(context)) {
                for (NotificationSettings settings : notificationSettingsList) {
                    createCustomChannel(context, settings);
                }
            } else {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                List<NotificationChannel> channelList = manager.getNotificationChannels();
                // This nested scan re-creates the channel for each registered channel and stored
                // setting pair with equal ids.
                for (NotificationChannel channel : channelList) {
                    for (NotificationSettings settings : notificationSettingsList) {
                        if (channel.getId().equals(settings.channelId)) {
                            createCustomChannel(context, settings);
                        }
                    }
                }
            }

            // Deletions run after the creation pass, so an id that is both stored and listed as
            // removed ends up deleted.
            ArrayList<String> removeChannelIdList = NotificationCustomSettings.getInstance().getRemovedChannelIdList();
            if (!removeChannelIdList.isEmpty()) {
                deleteNotificationChannel(context, removeChannelIdList);
            }

            // Deleting "default" is not permanent: createChannel re-creates it whenever a payload
            // has no matching custom settings.
            if (NotificationCustomSettings.getInstance().useOnlyCustomChannels()) {
                ArrayList<String> deleteDefaultChannel = new ArrayList<>();
                deleteDefaultChannel.add("default");

                deleteNotificationChannel(context, deleteDefaultChannel);
            }
        }
    }

    /**
     * This checks the app's targetSdkVersion, not the device's API level; TIRAMISU is API 33.
     */
    private boolean isTargetingMoreThanTiramisu(final Context context) {
        boolean ret = false;

        ApplicationInfo applicationInfo = context.getApplicationContext().getApplicationInfo();
        int targetVersionCode = applicationInfo.targetSdkVersion;
        if (targetVersionCode >= Build.VERSION_CODES.TIRAMISU) {
            ret = true;
        }

        return ret;
    }

    private String createCustomChannel(final Context context, final NotificationSettings settings) {
        final String channelId = settings.channelId;
        // The name and description come from NotificationSettings in the device's language.
        final CharSequence channelName = settings.getChannelNameByDeviceLanguage();
        final int importance = settings.getImportance();
        final NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);

        notificationChannel.setDescription(settings.getChannelDescriptionByDeviceLanguage());

        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationChannel.setLightColor(Color.GREEN);
        notificationChannel.enableLights(true);
        // Unlike the default channel, vibration is not enabled here; only lights, light colour and
        // the badge flag are set.
        notificationChannel.setShowBadge(settings.showBadge);

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);

        return channelId;
    }

    /**
     * Deletes each id in list order through the system NotificationManager.
     */
    private void deleteNotificationChannel(final Context context, ArrayList<String> list) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        for (String channelId : list) {
            notificationManager.deleteNotificationChannel(channelId);
        }
    }
}
