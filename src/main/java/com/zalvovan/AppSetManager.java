package com.zalvovan;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.zalvovan.util.BaseDLog;

public class AppSetManager {
    private static final String TAG = "AppSetManager";
    private static final String SHARED_NAME_INNER_ONLY = "app_set_shared";
    private static final String KEY_APP_SET_ID = "app_set_id";
    private static final String KEY_APP_SET_ID_SCOPE = "app_set_id_scope";
    private static boolean isProcessing = false;

    public static void init(Context context) {
        updateAppSetId(context);
    }

    public static String getAppSetId(Context context) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_NAME_INNER_ONLY, Context.MODE_PRIVATE);
        String appSetId = pref.getString(KEY_APP_SET_ID, "");
        // An empty result starts an asynchronous fetch and returns at once; the id is visible only
        // on a later call, after the listener has stored it.
        if (TextUtils.isEmpty(appSetId)) {
            updateAppSetId(context);
            return "";
        }
        return appSetId;
    }

    public static int getAppSetIdScope(Context context) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_NAME_INNER_ONLY, Context.MODE_PRIVATE);
        // 0 means no scope is stored yet; updateAppSetId treats any value of 0 or below as
        // missing.
        return pref.getInt(KEY_APP_SET_ID_SCOPE, 0);
    }

    private static void updateAppSetId(final Context context) {
        if (isAppSetExist()) {
            // The flag stops repeated calls from starting parallel requests while one is
            // outstanding.
            if (isProcessing) {
                BaseDLog.d("Already getting appSetIdInfo is processing");
            } else {
                isProcessing = true;

                SharedPreferences pref = context.getSharedPreferences(SHARED_NAME_INNER_ONLY, Context.MODE_PRIVATE);
                String appSetId = pref.getString(KEY_APP_SET_ID, "");
                int appSetIdScope = pref.getInt(KEY_APP_SET_ID_SCOPE, 0);

                // A fetch is made only when the id or a positive scope is missing.
                if (TextUtils.isEmpty(appSetId) || appSetIdScope <= 0) {
                    try {
                        AppSet.getClient(context).
                            getAppSetIdInfo().
                            addOnCompleteListener(new OnCompleteListener<AppSetIdInfo>() {
                                @Override
                                public void onComplete(Task<AppSetIdInfo> task) {
                                    if (task.isSuccessful()) {
                                        try {
                                            if (task.getResult() != null) {
                                                String returnedAppSetId = task.getResult().getId();
                                                int returnedAppSetIdScope = task.getResult().getScope();
                                                setAppSetInfo(context, returnedAppSetId, returnedAppSetIdScope);
                                                BaseDLog.d("updateAppSetId: appSetId = " + returnedAppSetId +
                                                        ", appSetIdScope = " + returnedAppSetIdScope);
                                            }

                                        } catch (Exception e) {
                                            BaseDLog.e("Undefined exception occurred: " + e.getMessage());
                                            e.printStackTrace();
                                        }
                                    }
                                    // Cleared on success and failure alike so a later call can try
                                    // again.
                                    isProcessing = false;
                                }
                            });
                    } catch (Exception e) {
                        BaseDLog.e("Undefined exception occurred: " + e.getMessage());
                        e.printStackTrace();
                        // The listener never runs when setting up the request throws, so the flag
                        // is cleared here.
                        isProcessing = false;
                    }
                }
            }
        }
    }

    /**
     * Probing by name lets the app run without the AppSet library present; in that case no fetch
     * is attempted.
     */
    private static boolean isAppSetExist() {
        try {
            Class.forName("com.google.android.gms.appset.AppSet");
            return true;
        } catch (ClassNotFoundException e) {
            BaseDLog.w("com.google.android.gms.appset.AppSet Class not found");
            return false;
        }
    }

    private static void setAppSetInfo(Context context, String appSetId, int appSetIdScope) {
        // An empty id writes neither key, so the scope is only ever stored alongside an id.
        if (!TextUtils.isEmpty(appSetId)) {
            context.getSharedPreferences(SHARED_NAME_INNER_ONLY, Context.MODE_PRIVATE).edit().
                    putString(KEY_APP_SET_ID, appSetId).apply();
            context.getSharedPreferences(SHARED_NAME_INNER_ONLY, Context.MODE_PRIVATE).edit().
                    putInt(KEY_APP_SET_ID_SCOPE, appSetIdScope).apply();
        }
    }
}
