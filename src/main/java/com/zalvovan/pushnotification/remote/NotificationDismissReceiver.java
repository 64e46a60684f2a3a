package com.zalvovan.pushnotification.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalvovan.pushnotification.log.PushLogSender;
import com.zalvovan.pushnotification.preference.CPPNativeShredPref;
import com.zalvovan.pushnotification.util.Utils;

import java.util.ArrayList;

/**
 * Receives the delete intent that FCMService puts on a remote notification and sends its DISMISS
 * log.
 */
public class NotificationDismissReceiver extends BroadcastReceiver {
    public static final String ACTION_DISMISS = "com.zalvovan.pushnotification.action.DISMISS";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_DISMISS.equals(intent.getAction())) {
            return;
        }
        // The process may have been started for this broadcast alone.
        CPPNativeShredPref.getInstanceWithInit(context);

        ArrayList<String> logEventList = new ArrayList<>();
        logEventList.add(PushLogSender.EVENT_TYPE_DISMISS);
        new PushLogSender().sendLog(logEventList, Utils.optString(intent.getStringExtra("gameCode")),
                Utils.optString(intent.getStringExtra("pushId")), Utils.optString(intent.getStringExtra("abTest")));
    }
}
