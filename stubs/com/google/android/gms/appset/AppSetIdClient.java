// Stand-in for Play services' AppSetIdClient: the App Set id (scope app) is generated once, kept
// in this stand-in's preferences and returned.
package com.google.android.gms.appset;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class AppSetIdClient {
    private final Context context;

    AppSetIdClient(Context context) {
        this.context = context;
    }

    public Task<AppSetIdInfo> getAppSetIdInfo() {
        synchronized (AppSetIdClient.class) {
            SharedPreferences prefs = context.getSharedPreferences("google_app_set", Context.MODE_PRIVATE);
            String id = prefs.getString("id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("id", id).commit();
            }
            return Tasks.forResult(new AppSetIdInfo(id, AppSetIdInfo.SCOPE_APP));
        }
    }
}
