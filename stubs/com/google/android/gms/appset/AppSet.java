// Stand-in for Play services' App Set API (the id lives in Google Play services, which are not
// here): the client hands out an AppSetIdInfo through a real Tasks Task.
package com.google.android.gms.appset;

import android.content.Context;

public final class AppSet {
    private AppSet() {
    }

    public static AppSetIdClient getClient(Context context) {
        return new AppSetIdClient(context.getApplicationContext());
    }
}
