// Stand-in for Play Games' AchievementBuffer: the achievements a load returned, in order.
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AchievementBuffer implements Iterable<Achievement> {
    private List<Achievement> achievements;

    public AchievementBuffer(List<Achievement> achievements) {
        this.achievements = new ArrayList<>(achievements);
    }

    @Override
    public Iterator<Achievement> iterator() {
        if (achievements == null) {
            throw new IllegalStateException("The buffer was released.");
        }
        return achievements.iterator();
    }

    public void release() {
        achievements = null;
    }
}
