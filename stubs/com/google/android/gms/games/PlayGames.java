// Stand-in for Play Games v2's PlayGames entry point (Play Games is not served): hands out the
// achievements client of the stand-in's store.
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames {
    private PlayGames() {
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient();
    }
}
