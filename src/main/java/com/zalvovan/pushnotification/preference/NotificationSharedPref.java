/*
 * Keeps notification bookkeeping in the "push_notification_shared" preferences file: the last
 * notification id, a cached remote settings JSON and a set of custom channel ids. Each save and
 * load pair uses the same key through the inherited typed helpers. Callers must run init on the
 * singleton first, since getPreferences returns null until then.
 */
package com.zalvovan.pushnotification.preference;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class NotificationSharedPref extends BaseSharedPreferences {

    private static NotificationSharedPref notificationSharedPref;
    private SharedPreferences sharedPref;

    private static final String SHARED_NAME_INNER_ONLY = "push_notification_shared";
    public static final String KEY_PRE_NOTIFICATION_ID = "pre_notification_id";
    public static final String KEY_REMOTE_SETTINGS_RESPONSE = "remote_settings_response";
    public static final String KEY_CUSTOM_CHANNEL_ID_LIST = "custom_channel_id_list";

    private NotificationSharedPref() {
    }

    /**
     * Creates the singleton lazily; binding the preferences is a separate init call that the
     * caller must make.
     */
    public static synchronized NotificationSharedPref getInstance() {
        if (notificationSharedPref == null) {
            notificationSharedPref = new NotificationSharedPref();
        }

        return notificationSharedPref;
    }

    public void init(Context context) {
        Context applicationContext = context.getApplicationContext();
        sharedPref = applicationContext.getSharedPreferences(SHARED_NAME_INNER_ONLY, Context.MODE_PRIVATE);
    }

    public void saveNotificationId(int notificationId) {
        setInt(KEY_PRE_NOTIFICATION_ID, notificationId);
    }

    public int loadNotificationId() {
        // Passes 1 as the fallback for when no id has been saved.
        return getInt(KEY_PRE_NOTIFICATION_ID, 1);
    }

    public void saveRemoteSettingResponse(String json) {
        setString(KEY_REMOTE_SETTINGS_RESPONSE, json);
    }

    public String loadRemoteSettingResponse() {
        // Passes an empty string as the fallback for when no response is cached.
        return getString(KEY_REMOTE_SETTINGS_RESPONSE, "");
    }

    public void saveCustomChannelIdList(Set<String> channelIdList) {
        setStringSet(KEY_CUSTOM_CHANNEL_ID_LIST, channelIdList);
    }

    public Set<String> loadCustomChannelIdList() {
        // Passes a new empty HashSet as the fallback value.
        return getStringSet(KEY_CUSTOM_CHANNEL_ID_LIST, new HashSet<>());
    }

    @Override
    public SharedPreferences getPreferences() {
        return sharedPref;
    }
}
