/*
 * Reads notification channel settings from two sources, keeps them in one process-wide instance,
 * and tracks which channel ids have gone away since the last run. Local settings come once from
 * the XML resource named by XML_FILE_NAME, and remote settings come from the JSON response kept in
 * NotificationSharedPref, which is parsed again only when that stored text changes.
 * loadCustomSettings is the entry point: it loads local first, then remote, and only when both are
 * loaded and some channel exists does it compare the current ids with the saved ids. The lookup
 * methods read these lists afterwards, so they return nothing useful until loadCustomSettings has
 * run.
 */
package com.zalvovan.pushnotification.notification;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.zalvovan.pushnotification.data.NotificationPayload;
import com.zalvovan.pushnotification.data.NotificationSettings;
import com.zalvovan.pushnotification.preference.NotificationSharedPref;
import com.zalvovan.pushnotification.util.DLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class NotificationCustomSettings {
    /**
     * 로컬 커스텀 알림 설정 파일 명
     */
    private static String XML_FILE_NAME = "custom_notification_settings";

    /**
     * Lazily created by getInstance; all callers share the lists and flags below.
     */
    private static NotificationCustomSettings instance = null;
    /**
     * Filled only by checkRemovedChannel and never cleared here, so once it holds ids they stay
     * for the life of the instance.
     */
    private ArrayList<String> removedChannelIdList = new ArrayList<>(); // 이전에 저장됐지만 현재 설정에 없는 채널 ID List

    // 로컬 설정 관련
    private ArrayList<NotificationSettings> localNotificationSettingsList = new ArrayList<>();
    // 리모트 설정 관련
    private ArrayList<NotificationSettings> remoteNotificationSettingsList = new ArrayList<>();
    // 디폴트 설정 관련
    private NotificationSettings defaultNotificationSettings = null;

    /**
     * Set once the XML has been read or found missing; a parse exception leaves it false so the
     * next load tries again.
     */
    private boolean isLocalSettingsLoaded = false; // 설정 파일이 없는 경우에도 로드 완료로 처리한다.
    /**
     * Paired with remoteSettingStr so an unchanged stored response is not parsed twice.
     */
    private boolean isRemoteSettingsLoaded = false; // 저장된 리모트 응답이 바뀌면 다시 파싱한다.

    /**
     * Last remote response text that was parsed; compared by content against the freshly stored
     * one.
     */
    private String remoteSettingStr = "";

    private NotificationCustomSettings() {

    }

    /**
     * Synchronized so two threads calling at once cannot each create an instance.
     */
    public synchronized static NotificationCustomSettings getInstance() {
        if (instance == null) {
            instance = new NotificationCustomSettings();
        }

        return instance;
    }

    /**
     * Local loading must come first so both flags reflect this call when the removal check below
     * tests them.
     */
    public void loadCustomSettings(Context context) {
        getLocalSettings(context); // local custom settings
        getRemoteSettings(); // remote custom settings

        ArrayList<NotificationSettings> notificationSettingsList = getAllNotificationSettings();
        // Skipped when either source has not finished loading or no channel exists, so an empty or
        // failed load never records every saved channel as removed.
        if (isRemoteSettingsLoaded && isLocalSettingsLoaded && !notificationSettingsList.isEmpty()) {
            // Runs the comparison only while nothing has been marked removed; after one run that
            // finds removals, later loads neither compare nor save the id set again.
            if (removedChannelIdList.isEmpty()) {
                // 더 이상 사용하지 않는 채널 ID List를 관리한다. (생성된 채널 삭제 용도)
                HashSet<String> curChannelIdList = new HashSet<>();
                // A HashSet collapses the same id appearing in both local and remote lists into
                // one entry.
                for (NotificationSettings notificationSettings : notificationSettingsList) {
                    curChannelIdList.add(notificationSettings.channelId);
                }
                checkRemovedChannel(curChannelIdList);
            }
        }

        // Logging
        DLog.i("isRemoteSettingsLoaded : " + isRemoteSettingsLoaded + "/ size : " + remoteNotificationSettingsList.size());
        for (int i = 0; i < remoteNotificationSettingsList.size(); i++) {
            NotificationSettings notificationSettings = remoteNotificationSettingsList.get(i);
            DLog.i("remoteNotificationSettingsList[" + i + "] : " + notificationSettings.toJsonObject());
        }
        DLog.i("isLocalSettingsLoaded : " + isLocalSettingsLoaded + "/ size : " + localNotificationSettingsList.size());
        for (int i = 0; i < localNotificationSettingsList.size(); i++) {
            NotificationSettings notificationSettings = localNotificationSettingsList.get(i);
            DLog.i("localNotificationSettingsList[" + i + "] : " + notificationSettings.toJsonObject());
        }
    }

    public ArrayList<String> getRemovedChannelIdList() {
        return removedChannelIdList;
    }

    /**
     * TYPE_LOCAL_PUSH searches only the local list and every other send type searches only the
     * remote list; the first entry whose channelId equals the argument wins, and null means no
     * match in that list.
     */
    public NotificationSettings getNotificationSettingsFromChannelId(NotificationPayload.SendType sendType, String channelId) {
        ArrayList<NotificationSettings> notificationSettingsList;
        if (sendType == NotificationPayload.SendType.TYPE_LOCAL_PUSH) {
            notificationSettingsList = localNotificationSettingsList;
        } else {
            notificationSettingsList = remoteNotificationSettingsList;
        }

        for (NotificationSettings notificationSettings : notificationSettingsList) {
            if (notificationSettings.channelId.equals(channelId)) {
                return notificationSettings;
            }
        }

        return null;
    }

    public NotificationSettings getDefaultNotificationSettings() {
        return defaultNotificationSettings;
    }

    /**
     * Builds a new list each call, local entries first and then remote, so changing it does not
     * touch the stored lists; an id present in both appears twice.
     */
    public ArrayList<NotificationSettings> getAllNotificationSettings() {
        ArrayList<NotificationSettings> notificationSettingsList = new ArrayList<>();
        notificationSettingsList.addAll(localNotificationSettingsList);
        notificationSettingsList.addAll(remoteNotificationSettingsList);

        return notificationSettingsList;
    }

    /**
     * Returns true only when both sources are loaded and each holds at least one entry with a
     * non-empty channelId; if either side has none, or either flag is false, the result is false.
     */
    public boolean useOnlyCustomChannels() {
        boolean hasRemoteCustomChannel = false;
        boolean hasLocalCustomChannel = false;
        if (isRemoteSettingsLoaded && isLocalSettingsLoaded) {
            if (!localNotificationSettingsList.isEmpty()) {
                for (NotificationSettings notificationSettings : localNotificationSettingsList) {
                    if (!notificationSettings.channelId.isEmpty()) {
                        hasLocalCustomChannel = true;
                        break;
                    }
                }
            }

            if (!remoteNotificationSettingsList.isEmpty()) {
                for (NotificationSettings notificationSettings : remoteNotificationSettingsList) {
                    if (!notificationSettings.channelId.isEmpty()) {
                        hasRemoteCustomChannel = true;
                        break;
                    }
                }
            }
        }

        return (hasLocalCustomChannel && hasRemoteCustomChannel);
    }

    /**
     * Parses again when nothing has been loaded yet or the stored text differs from the last
     * parsed text, e.g. a new response saved after the previous load.
     */
    private void getRemoteSettings() {
        NotificationSharedPref pref = NotificationSharedPref.getInstance();

        String remoteSettingsResponse = pref.loadRemoteSettingResponse();
        DLog.d("remoteSettingsResponse: " + remoteSettingsResponse);

        if (!isRemoteSettingsLoaded || !remoteSettingStr.equals(remoteSettingsResponse)) {
            // An empty response leaves the previous remote list as it was, yet still marks remote
            // loading done and records the empty text.
            if (!remoteSettingsResponse.isEmpty()) {
                // Cleared only after a non-empty response is known, so a new parse replaces rather
                // than appends to the old entries.
                remoteNotificationSettingsList.clear();
                try {
                    JSONObject jsonObject = new JSONObject(remoteSettingsResponse);
                    // errorCode and errorMessage are only logged; parsing goes on whatever their
                    // values.
                    int errorCode = jsonObject.optInt("errorCode");
                    String errorMessage = jsonObject.optString("errorMessage");
                    JSONObject resultDataObj = jsonObject.optJSONObject("resultData");

                    if (resultDataObj != null) {
                        String gameCode = resultDataObj.optString("gameCode");
                        String channelType = resultDataObj.optString("channelType");
                        JSONArray channelList = resultDataObj.optJSONArray("channelList");
                        String channelDefaultLocale = resultDataObj.optString("channelDefaultLocale");

                        // An empty channelDefaultLocale becomes "default", which is then treated
                        // as no default language.
                        String defaultLanguage = getLanguageFromLocalStr(channelDefaultLocale);

                        DLog.d("---- CustomRemoteChannels ----");
                        DLog.d("errorCode: " + errorCode);
                        DLog.d("errorMessage: " + errorMessage);
                        DLog.d("gameCode: " + gameCode);
                        DLog.d("channelType: " + channelType);
                        DLog.d("channelDefaultLocale: " + channelDefaultLocale);

                        // Each element of channelList is itself an array holding one channel in
                        // several locales, and all of them merge into a single
                        // NotificationSettings.
                        if (channelList != null) {
                            for (int i = 0; i < channelList.length(); i++) {
                                JSONArray channels = channelList.optJSONArray(i);

                                NotificationSettings notificationSettings = new NotificationSettings();
                                for (int j = 0; j < channels.length(); j++) {
                                    // A bad entry is logged and skipped; the other locale entries
                                    // of the same channel still merge.
                                    try {
                                        JSONObject channelObj = channels.getJSONObject(j);
                                        int seq = channelObj.optInt("seq");
                                        String id = channelObj.optString("id");
                                        String name = channelObj.optString("name");
                                        String description = channelObj.optString("description");
                                        String notificationIconColor = channelObj.optString("notificationIconColor");
                                        // Only the part before the first underscore is kept, in
                                        // lower case, so "en_US" becomes key "en" in the name and
                                        // description maps.
                                        String locale = channelObj.optString("locale"); // e.g. en_US
                                        String language = getLanguageFromLocalStr(locale); // e.g. en

                                        // The id is taken from the first entry that supplies one
                                        // while the id is still empty; later ids in the same group
                                        // are ignored.
                                        if (notificationSettings.channelId.isEmpty()) {
                                            notificationSettings.channelId = id;
                                        }
                                        // A later entry with the same language overwrites the
                                        // earlier name and description for that key.
                                        notificationSettings.channelNameMap.put(language, name);
                                        notificationSettings.channelDescriptionMap.put(language, description);
                                        // The icon color, like the id, keeps the first non-empty
                                        // value seen in the group.
                                        if (notificationSettings.notificationIconColor.isEmpty()) {
                                            notificationSettings.notificationIconColor = notificationIconColor;
                                        }

                                        DLog.d("---- ChannelInfo ----");
                                        DLog.d("seq: " + seq);
                                        DLog.d("id: " + id);
                                        DLog.d("name: " + name);
                                        DLog.d("description: " + description);
                                        DLog.d("notificationIconColor: " + notificationIconColor);
                                        DLog.d("locale: " + locale);
                                        DLog.d("language: " + language);
                                        DLog.d("---------------------");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Set only when a default locale came with the response, e.g.
                                // "ko_KR" gives "ko"; otherwise the field keeps whatever
                                // NotificationSettings starts with.
                                if (!defaultLanguage.equals("default")) {
                                    notificationSettings.defaultLanguage = defaultLanguage;
                                }

                                // A channel group whose entries gave no id is dropped.
                                if (!notificationSettings.channelId.isEmpty()) {
                                    remoteNotificationSettingsList.add(notificationSettings);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Marked done even when the JSON failed to parse, so the same bad text is not parsed
            // again until the stored response changes.
            isRemoteSettingsLoaded = true;
            remoteSettingStr = remoteSettingsResponse;
        }
    }

    // 파싱 결과와 관계없이 항상 null을 반환한다.
    private NotificationSettings getNotificationSettingsFromJsonObject(JSONObject jsonObj) {
        try {
            NotificationSettings notificationSettings = new NotificationSettings();

            notificationSettings.channelId = jsonObj.optString("channelId");
            notificationSettings.defaultLanguage = jsonObj.optString("defaultLanguage");
            notificationSettings.showBadge = jsonObj.optBoolean("showBadge");
            notificationSettings.importance = jsonObj.optString("importance");
            notificationSettings.notificationIconColor = jsonObj.optString("notificationIconColor");
            notificationSettings.groupNotificationIconColor = jsonObj.optString("groupNotificationIconColor");

            HashMap<String, String> channelNameMap = new HashMap<>();
            String channelNameMapStr = jsonObj.optString("channelNameMap");
            JSONObject channelNameMapObj = new JSONObject(channelNameMapStr);
            Iterator<String> channelKeys = channelNameMapObj.keys();
            while(channelKeys.hasNext()) {
                String key = channelKeys.next();
                String value = channelNameMapObj.getString(key);
                channelNameMap.put(key, value);
            }
            notificationSettings.channelNameMap = channelNameMap;

            HashMap<String, String> channelDescriptionMap = new HashMap<>();
            String channelDescriptionMapStr = jsonObj.optString("channelDescriptionMap");
            JSONObject channelDescriptionMapObj = new JSONObject(channelDescriptionMapStr);
            Iterator<String> channelDescKeys = channelDescriptionMapObj.keys();
            while(channelDescKeys.hasNext()) {
                String key = channelDescKeys.next();
                String value = channelDescriptionMapObj.getString(key);
                channelDescriptionMap.put(key, value);
            }
            notificationSettings.channelDescriptionMap = channelDescriptionMap;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Synchronized and guarded by the flag, so the XML is read at most once successfully per
     * instance.
     */
    private synchronized void getLocalSettings(Context context) {
        DLog.d("getLocalSettings : " + isLocalSettingsLoaded);
        if (isLocalSettingsLoaded) {
            return;
        }

        String resType = "xml";
        String fileName = XML_FILE_NAME;
        String packageName = context.getPackageName();
        // getIdentifier returns 0 when no such resource exists, which the check below treats as a
        // missing file.
        int resID = context.getResources().getIdentifier(fileName, resType, packageName);
        if (resID <= 0) {
            DLog.e("res/xml/custom_notification_settings.xml file is not found.");
            // A missing file counts as loaded so that the remote-only path can still run the
            // removal check.
            isLocalSettingsLoaded = true;
            return;
        }

        XmlResourceParser parser = null;
        try {
            Resources res = context.getResources();
            parser = res.getXml(resID);
            int event = parser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {
                String name = null;
                switch (event) {
                    case XmlPullParser.START_TAG:
                        name = parser.getName();

                        // Tag names are matched without regard to case; tags other than
                        // localNotification and defaultNotification are ignored.
                        if (name.equalsIgnoreCase("localNotification")) {
                            NotificationSettings notificationSettings = new NotificationSettings();

                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String attributeName = parser.getAttributeName(i);
                                String attributeValue = parser.getAttributeValue(i);

                                // Exact names are tested before the prefix checks, so a plain
                                // channelName stores under key "default" while channelName-ko
                                // stores under "ko".
                                if (attributeName.equalsIgnoreCase("channelId")) {
                                    notificationSettings.channelId = attributeValue;
                                } else if (attributeName.equalsIgnoreCase("channelName")) {
                                    notificationSettings.channelNameMap.put("default", attributeValue);
                                } else if (attributeName.equalsIgnoreCase("channelDescription")) {
                                    notificationSettings.channelDescriptionMap.put("default", attributeValue);
                                } else if (attributeName.toLowerCase().contains("channelName-".toLowerCase())) {
                                    // The prefix test ignores case but this replace does not, so
                                    // the key is the attribute name minus an exactly spelled
                                    // "channelName-".
                                    String language = attributeName.replace("channelName-", "");
                                    notificationSettings.channelNameMap.put(language, attributeValue);
                                } else if (attributeName.toLowerCase().contains("channelDescription-".toLowerCase())) {
                                    String language = attributeName.replace("channelDescription-", "");
                                    notificationSettings.channelDescriptionMap.put(language, attributeValue);
                                } else if (attributeName.equalsIgnoreCase("defaultLanguage")) {
                                    notificationSettings.defaultLanguage = attributeValue;
                                } else if (attributeName.equalsIgnoreCase("showBadge")) {
                                    // Only the text "false" in any case changes the badge flag;
                                    // any other value keeps the NotificationSettings default.
                                    if (attributeValue.equalsIgnoreCase("false")) {
                                        notificationSettings.showBadge = false;
                                    }
                                } else if (attributeName.equalsIgnoreCase("importance")) {
                                    notificationSettings.importance = attributeValue;
                                } else if (attributeName.equalsIgnoreCase("notificationIconColor")) {
                                    notificationSettings.notificationIconColor = attributeValue;
                                } else if (attributeName.equalsIgnoreCase("groupNotificationIconColor")) {
                                    notificationSettings.groupNotificationIconColor = attributeValue;
                                }
                            }

                            // An element without channelId is discarded with all its other
                            // attributes.
                            if (!notificationSettings.channelId.isEmpty()) {
                                localNotificationSettingsList.add(notificationSettings);
                            }
                        } else if (name.equalsIgnoreCase("defaultNotification")) {
                            int attributeCount = parser.getAttributeCount();

                            // A defaultNotification with no attributes leaves any earlier default
                            // object in place; one with attributes replaces it outright.
                            if (attributeCount > 0) {
                                defaultNotificationSettings = new NotificationSettings();

                                for (int i = 0 ; i < attributeCount; i++) {
                                    String attributeName = parser.getAttributeName(i);
                                    String attributeValue = parser.getAttributeValue(i);

                                    if (attributeName.equalsIgnoreCase("notificationIconColor")) {
                                        defaultNotificationSettings.notificationIconColor = attributeValue;
                                    } else if (attributeName.equalsIgnoreCase("groupNotificationIconColor")) {
                                        defaultNotificationSettings.groupNotificationIconColor = attributeValue;
                                    }
                                }
                            }
                        }
                        break;
                }
                // next() moves past the current event; every event other than a start tag just
                // advances here.
                event = parser.next();
            }

            // Reached only when the whole document parsed without an exception.
            isLocalSettingsLoaded = true;
        } catch (Exception e) {
            DLog.e("custom_notification_settings.xml file parsing fail.");
            e.printStackTrace();
        } finally {
            // The parser is closed on both success and failure, since it holds the compiled XML
            // resource.
            if (parser != null) {
                parser.close();
            }
        }
    }

    /**
     * Every saved id absent from the current set is appended to removedChannelIdList, then the
     * current set is saved as the new baseline; with nothing saved yet, nothing is marked removed
     * and only the save happens.
     */
    private void checkRemovedChannel(HashSet<String> currentCustomChannelIdList) {
        Set<String> savedCustomChannelIdList = NotificationSharedPref.getInstance().loadCustomChannelIdList();
        if (!savedCustomChannelIdList.isEmpty()) {
            for (String savedCustomChannelId : savedCustomChannelIdList) {
                if (!currentCustomChannelIdList.contains(savedCustomChannelId)) {
                    removedChannelIdList.add(savedCustomChannelId);
                }
            }
        }

        NotificationSharedPref.getInstance().saveCustomChannelIdList(currentCustomChannelIdList);
    }

    /**
     * Returns "default" for an empty string, otherwise the text before the first underscore in
     * lower case, e.g. "EN_us" gives "en" and "ja" gives "ja".
     */
    private String getLanguageFromLocalStr(String localStr) {
        if (localStr.isEmpty()) {
            return "default";
        }

        String[] locale = localStr.split("_");
        return locale[0].toLowerCase();
    }

}
