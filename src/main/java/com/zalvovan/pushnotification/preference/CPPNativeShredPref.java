/*
 * Reads values from the "cpp_native_shared" preferences file as typed results: three
 * foreground-push flags, log data and a push nickname. Callers obtain the process-wide singleton
 * and must run init (directly or through getInstanceWithInit) before any read, because the
 * inherited getters use getPreferences, which returns null until init binds it.
 */
package com.zalvovan.pushnotification.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvovan.pushnotification.data.CommonLogData;

public class CPPNativeShredPref extends BaseSharedPreferences {

  private static CPPNativeShredPref cppNativeShredPref;
  private SharedPreferences sharedPref;

  private static final String SHARED_NAME_NATIVE_SHARE = "cpp_native_shared";
  private static final String KEY_ALLOW_FOREGROUND_LOCAL_PUSH = "AllowForegroundLocalPush";
  private static final String KEY_ALLOW_FOREGROUND_NOTICE_PUSH = "AllowForegroundNoticePush";
  private static final String KEY_ALLOW_FOREGROUND_GAME_PUSH = "AllowForegroundGamePush";
  private static final String KEY_COMMON_LOG_JSON = "CommonLogJson";
  private static final String KEY_LOG_URL = "LogURL";
  public static final String KEY_PUSH_NICKNAME = "PushNickname";

  private CPPNativeShredPref() {}

  /**
   * Creates the single instance lazily; synchronized so that concurrent first calls cannot build
   * two.
   */
  public static synchronized CPPNativeShredPref getInstance() {
    if (cppNativeShredPref == null) {
      cppNativeShredPref = new CPPNativeShredPref();
    }

    return cppNativeShredPref;
  }

  /**
   * Runs init on every call, rebinding the preferences handle each time, and returns the same
   * singleton.
   */
  public static CPPNativeShredPref getInstanceWithInit(Context context) {
    getInstance().init(context);
    return cppNativeShredPref;
  }

  public void init(Context context) {
    // The application context lets the long-lived singleton avoid holding a shorter-lived context
    // such as an activity.
    Context applicationContext = context.getApplicationContext();
    sharedPref = applicationContext.getSharedPreferences(SHARED_NAME_NATIVE_SHARE, Context.MODE_PRIVATE);
  }

  public boolean isAllowForegroundLocalPush() {
    String json = getString(KEY_ALLOW_FOREGROUND_LOCAL_PUSH);
    // Only a stored string equal to "true", ignoring case, enables the flag: "TRUE" gives true,
    // while "1" or "yes" gives false.
    return json.equalsIgnoreCase("true");
  }

  public boolean isAllowForegroundNoticePush() {
    String receive = getString(KEY_ALLOW_FOREGROUND_NOTICE_PUSH);
    return receive.equalsIgnoreCase("true");
  }

  public boolean isAllowForegroundGamePush() {
    String receive = getString(KEY_ALLOW_FOREGROUND_GAME_PUSH);
    return receive.equalsIgnoreCase("true");
  }

  public CommonLogData getCommonLogData() {
    // Two separately stored strings, the log JSON and the log URL, are combined into one
    // CommonLogData.
    String json = getString(KEY_COMMON_LOG_JSON);
    String url = getString(KEY_LOG_URL);
    return new CommonLogData(json, url);
  }

  public String getPushNickname() {
    return getString(KEY_PUSH_NICKNAME, "");
  }

  @Override
  public SharedPreferences getPreferences() {
    return sharedPref;
  }
}
