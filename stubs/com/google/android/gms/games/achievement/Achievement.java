// Stand-in for Play Games' Achievement (Play Games is not served): one achievement as the
// stand-in's store holds it.
package com.google.android.gms.games.achievement;

import android.net.Uri;

public interface Achievement {
    int STATE_UNLOCKED = 0;
    int STATE_REVEALED = 1;
    int STATE_HIDDEN = 2;

    int TYPE_STANDARD = 0;
    int TYPE_INCREMENTAL = 1;

    String getAchievementId();

    String getName();

    String getDescription();

    int getState();

    int getType();

    int getCurrentSteps();

    int getTotalSteps();

    Uri getRevealedImageUri();

    Uri getUnlockedImageUri();

    long getLastUpdatedTimestamp();

    long getXpValue();
}
