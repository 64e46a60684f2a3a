// Stand-in for Play Games v2's AchievementsClient (Play Games keeps a player's achievements on
// Google's servers, which are not here). The achievements are defined by achievements.json beside
// this file and held in memory for the process; the calls change them as Play Games does.
package com.google.android.gms.games;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AchievementsClient {
    public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

    private static List<StoredAchievement> store;

    AchievementsClient() {
        synchronized (AchievementsClient.class) {
            if (store == null) {
                store = readDefinitions();
            }
        }
    }

    public void unlock(String id) {
        StoredAchievement achievement = find(id);
        if (achievement != null) {
            achievement.change(Achievement.STATE_UNLOCKED, achievement.totalSteps);
        }
    }

    public void increment(String id, int numSteps) {
        StoredAchievement achievement = find(id);
        if (achievement != null && achievement.type == Achievement.TYPE_INCREMENTAL && numSteps > 0) {
            achievement.setSteps(achievement.currentSteps + numSteps);
        }
    }

    public void setSteps(String id, int numSteps) {
        StoredAchievement achievement = find(id);
        if (achievement != null && achievement.type == Achievement.TYPE_INCREMENTAL && numSteps > achievement.currentSteps) {
            achievement.setSteps(numSteps);
        }
    }

    public void reveal(String id) {
        StoredAchievement achievement = find(id);
        if (achievement != null && achievement.state == Achievement.STATE_HIDDEN) {
            achievement.change(Achievement.STATE_REVEALED, achievement.currentSteps);
        }
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent(ACTION_VIEW_ACHIEVEMENTS));
    }

    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        synchronized (AchievementsClient.class) {
            List<Achievement> copy = new ArrayList<>();
            for (StoredAchievement achievement : store) {
                copy.add(achievement.snapshot());
            }
            return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(copy)));
        }
    }

    private static StoredAchievement find(String id) {
        synchronized (AchievementsClient.class) {
            for (StoredAchievement achievement : store) {
                if (achievement.id.equals(id)) {
                    return achievement;
                }
            }
            return null;
        }
    }

    private static List<StoredAchievement> readDefinitions() {
        try (InputStream in = AchievementsClient.class.getResourceAsStream("achievements.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            JSONArray definitions = new JSONObject(out.toString(StandardCharsets.UTF_8.name())).getJSONArray("achievements");
            List<StoredAchievement> list = new ArrayList<>();
            for (int i = 0; i < definitions.length(); i++) {
                list.add(new StoredAchievement(definitions.getJSONObject(i)));
            }
            return list;
        } catch (Exception e) {
            throw new IllegalStateException("The Play Games stand-in's achievements can't be read", e);
        }
    }

    private static final class StoredAchievement {
        final String id;
        final String name;
        final String description;
        final int type;
        final int totalSteps;
        final long xpValue;
        int state;
        int currentSteps;
        long lastUpdatedTimestamp;

        StoredAchievement(JSONObject definition) {
            id = definition.optString("id");
            name = definition.optString("name");
            description = definition.optString("description");
            type = definition.optInt("type");
            totalSteps = definition.optInt("totalSteps");
            xpValue = definition.optLong("xpValue");
            state = definition.optInt("state", Achievement.STATE_REVEALED);
        }

        void setSteps(int steps) {
            int capped = Math.min(steps, totalSteps);
            change(capped >= totalSteps ? Achievement.STATE_UNLOCKED : state, capped);
        }

        void change(int newState, int steps) {
            synchronized (AchievementsClient.class) {
                state = newState;
                currentSteps = steps;
                lastUpdatedTimestamp = System.currentTimeMillis();
            }
        }

        /** As in Play Games, only an incremental achievement has steps; asking a standard one throws. */
        int steps(int value) {
            if (type != Achievement.TYPE_INCREMENTAL) {
                throw new IllegalStateException("Achievement " + id + " is not incremental");
            }
            return value;
        }

        Achievement snapshot() {
            final int snapshotState = state;
            final int snapshotSteps = currentSteps;
            final long snapshotTime = lastUpdatedTimestamp;
            return new Achievement() {
                public String getAchievementId() { return id; }
                public String getName() { return name; }
                public String getDescription() { return description; }
                public int getState() { return snapshotState; }
                public int getType() { return type; }
                public int getCurrentSteps() { return steps(snapshotSteps); }
                public int getTotalSteps() { return steps(totalSteps); }
                public Uri getRevealedImageUri() { return null; }
                public Uri getUnlockedImageUri() { return null; }
                public long getLastUpdatedTimestamp() { return snapshotTime; }
                public long getXpValue() { return xpValue; }
            };
        }
    }
}
