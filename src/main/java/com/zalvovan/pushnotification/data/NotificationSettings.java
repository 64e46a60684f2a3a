/*
 * Holds the settings of one notification channel and turns them into the platform values that
 * channels and notifications need. One text level yields both the channel importance and the
 * compat priority, the name and description are picked for the user's language, and icon colors
 * are parsed from color codes. The language comes from the CommonLogData that CPPNativeShredPref
 * supplies, and the size and keys of each map decide whether localization is used at all.
 * toJsonObject writes every field as JSON text under its field name.
 */
package com.zalvovan.pushnotification.data;

import android.app.NotificationManager;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;

import com.zalvovan.pushnotification.preference.CPPNativeShredPref;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSettings {
    /**
     * Channel ID
     */
    public String channelId = "";
    /**
     * Channel Name Map
    */
    public HashMap<String, String> channelNameMap = new HashMap<String, String>();
    /**
     * Channel Description Map
     */
    public HashMap<String, String> channelDescriptionMap = new HashMap<String, String>();
    /**
     * Default Language
     */
    public String defaultLanguage = "en"; // language code
    /**
     * Whether to show badge notifications
     */
    public boolean showBadge = true;
    /**
     * "min", "low", "default", "high"
     */
    public String importance = "high";
    /**
     * Notification icon color
     */
    public String notificationIconColor = "";
    /**
     * Group notification icon color
     */
    public String groupNotificationIconColor = "";

    /**
     * Matching ignores case. Any text other than the four levels, such as "urgent", gives
     * IMPORTANCE_HIGH, the same as the default "high".
     */
    public int getImportance() {
        if (importance.equalsIgnoreCase("high")) {
            return NotificationManager.IMPORTANCE_HIGH;
        } else if (importance.equalsIgnoreCase("default")) {
            return NotificationManager.IMPORTANCE_DEFAULT;
        } else if (importance.equalsIgnoreCase("low")) {
            return NotificationManager.IMPORTANCE_LOW;
        } else if (importance.equalsIgnoreCase("min")) {
            return NotificationManager.IMPORTANCE_MIN;
        } else {
            return NotificationManager.IMPORTANCE_HIGH;
        }
    }

    /**
     * Mirrors getImportance for NotificationCompat builders. Here "high" and any unknown level map
     * to PRIORITY_MAX, not PRIORITY_HIGH.
     */
    public int getPriority() {
        if (importance.equalsIgnoreCase("high")) {
            return NotificationCompat.PRIORITY_MAX;
        } else if (importance.equalsIgnoreCase("default")) {
            return NotificationCompat.PRIORITY_DEFAULT;
        } else if (importance.equalsIgnoreCase("low")) {
            return NotificationCompat.PRIORITY_LOW;
        } else if (importance.equalsIgnoreCase("min")) {
            return NotificationCompat.PRIORITY_MIN;
        } else {
            return NotificationCompat.PRIORITY_MAX;
        }
    }

    /**
     * With localization on, tries the user's language, then defaultLanguage, then "en", then the
     * first map value that is not the text "default", taken in HashMap order, which is
     * unspecified. With localization off, only the "default" key is read.
     */
    public String getChannelNameByDeviceLanguage() {
        String channelName = null;
        boolean isUseLocalization = getUseLocalizationInLocalChannelName();

        if(isUseLocalization) {
            // Channel name localization
            CommonLogData commonLogData = CPPNativeShredPref.getInstance().getCommonLogData();
            // For example, a stored language code of "ko-KR" looks up the key "ko".
            channelName = channelNameMap.get(commonLogData.getLanguage());
            if (channelName == null) {
                channelName = channelNameMap.get(defaultLanguage);
                if (channelName == null) {
                    channelName = channelNameMap.get("en");
                    if (channelName == null) {
                        Collection<String> values = channelNameMap.values();
                        for (String name : values) {
                            if (name.equals("default") == false) {
                                channelName = name;
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            // No channel name localization
            channelName = channelNameMap.get("default");
        }

        // Reached when localization is off and there is no "default" key, as with an empty map, or
        // when every lookup missed; the result is therefore never null.
        if (channelName == null) {
            channelName = "Channel";
        }

        return channelName;
    }

    /**
     * Follows the same lookup order as getChannelNameByDeviceLanguage, but over
     * channelDescriptionMap.
     */
    public String getChannelDescriptionByDeviceLanguage() {
        String channelDescription = null;
        boolean isUseLocalization = getUseLocalizationInLocalChannelDescription();

        if(isUseLocalization) {
            // Channel description localization
            CommonLogData commonLogData = CPPNativeShredPref.getInstance().getCommonLogData();
            channelDescription = channelDescriptionMap.get(commonLogData.getLanguage());
            if (channelDescription == null) {
                channelDescription = channelDescriptionMap.get(defaultLanguage);
                if (channelDescription == null) {
                    channelDescription = channelDescriptionMap.get("en");
                    if (channelDescription == null) {
                        Collection<String> values = channelDescriptionMap.values();
                        for (String name : values) {
                            if (name.equals("default") == false) {
                                channelDescription = name;
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            // No channel description localization
            channelDescription = channelDescriptionMap.get("default");
        }

        // Unlike the name, a missing description falls back to an empty string rather than a fixed
        // word.
        if (channelDescription == null) {
            channelDescription = "";
        }

        return channelDescription;
    }

    /**
     * Parsed again on each call from notificationIconColor, so a changed field takes effect at
     * once.
     */
    public int getNotificationIconColor() {
        return getColorInt(notificationIconColor);
    }

    public int getGroupNotificationIconColor() {
        return getColorInt(groupNotificationIconColor);
    }

    /**
     * Returns JSON text, not an object. The two maps become nested objects, and each key matches
     * its field name, for example "channelId" and "showBadge".
     */
    public String toJsonObject() {
        JSONObject result = new JSONObject();

        try {
            JSONObject nameMap = new JSONObject();
            for (Map.Entry<String, String> name : this.channelNameMap.entrySet()) {
                nameMap.put(name.getKey(), name.getValue());
            }

            JSONObject descMap = new JSONObject();
            for (Map.Entry<String, String> description : this.channelDescriptionMap.entrySet()) {
                descMap.put(description.getKey(), description.getValue());
            }

            result.put("channelId", channelId);
            result.put("channelNameMap", nameMap);
            result.put("channelDescriptionMap", descMap);
            result.put("defaultLanguage", defaultLanguage);
            result.put("showBadge", showBadge);
            result.put("importance", importance);
            result.put("notificationIconColor", notificationIconColor);
            result.put("groupNotificationIconColor", groupNotificationIconColor);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result.toString();
    }

    /**
     * Returns 0, a fully transparent color, for an empty code or for one that Color.parseColor
     * rejects, such as "#12". A bad setting therefore never throws here.
     */
    private int getColorInt(String colorCode) {
        int colorValue = 0;
        if (colorCode.isEmpty() == false) {
            try {
                colorValue = Color.parseColor(colorCode);
            } catch (IllegalArgumentException e) {
                // Invalid color code, fall back to 0
            }
        }
        return colorValue;
    }

    /**
     * Localization is off only when the map has at most two entries and is either empty or has a
     * "default" key. For example, {"default":"News","en":"News"} gives false, while
     * {"en":"News","ko":"News"} or any map of three or more entries gives true.
     */
    private boolean getUseLocalizationInLocalChannelName() {
        boolean result = true;

        if(channelNameMap.size() <= 2) {
            if(channelNameMap.isEmpty() || (!channelNameMap.isEmpty() && channelNameMap.containsKey("default"))) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Applies the same rule as getUseLocalizationInLocalChannelName to channelDescriptionMap, so a
     * name and its description can differ in whether localization is used.
     */
    private boolean getUseLocalizationInLocalChannelDescription() {
        boolean result = true;

        if(channelDescriptionMap.size() <= 2) {
            if(channelDescriptionMap.isEmpty() || (!channelDescriptionMap.isEmpty() && channelDescriptionMap.containsKey("default"))) {
                result = false;
            }
        }

        return result;
    }

    @Override
    public String toString() {
        return "NotificationSettings{" +
                "channelId='" + channelId + '\'' +
                ", channelNameMap=" + channelNameMap +
                ", channelDescriptionMap=" + channelDescriptionMap +
                ", defaultLanguage='" + defaultLanguage + '\'' +
                ", showBadge=" + showBadge +
                ", importance='" + importance + '\'' +
                ", notificationIconColor='" + notificationIconColor + '\'' +
                ", groupNotificationIconColor='" + groupNotificationIconColor + '\'' +
                '}';
    }
}
