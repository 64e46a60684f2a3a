/*
 * Copies the fields of a Play Games Achievement into plain public fields with create, then turns
 * them into a flat JSON object with encodeToJson, one key per field under the field's own name. No
 * Achievement reference is kept, so the JSON reflects the achievement as it was when create ran.
 */
package com.zalvovan.googleplay.data;

import com.google.android.gms.games.achievement.Achievement;
import com.zalvovan.googleplay.internal.JsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AchievementData implements JsonSerializable {
    public String achievementId;
    public String name;
    public String description;
    public int state;
    public int type;
    public int currentSteps;
    public int totalSteps;
    public String revealedImageUri;
    public String unlockedImageUri;
    public long lastUpdatedTimestamp;
    public int xpValue;

    /**
     * Builds a new instance from the achievement's getters. Image URIs that are null become empty
     * strings, so both URI fields hold a string after create.
     */
    public static AchievementData create(Achievement achievement) {
        AchievementData data = new AchievementData();
        data.achievementId = achievement.getAchievementId();
        data.name = achievement.getName();
        data.description = achievement.getDescription();
        data.state = achievement.getState();
        data.type = achievement.getType();
        // Steps exist only for incremental achievements; a standard one keeps 0 for both.
        if (data.type == Achievement.TYPE_INCREMENTAL) {
            data.currentSteps = achievement.getCurrentSteps();
            data.totalSteps = achievement.getTotalSteps();
        }
        data.revealedImageUri = achievement.getRevealedImageUri() != null ? achievement.getRevealedImageUri().toString() : "";
        data.unlockedImageUri = achievement.getUnlockedImageUri() != null ? achievement.getUnlockedImageUri().toString() : "";
        data.lastUpdatedTimestamp = achievement.getLastUpdatedTimestamp();
        // The XP value is read as a long and narrowed to int, so only values within int range
        // survive unchanged.
        data.xpValue = (int) achievement.getXpValue();
        return data;
    }

    @Override
    public JSONObject encodeToJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("achievementId", achievementId)
                .put("name", name)
                .put("description", description)
                .put("state", state)
                .put("type", type)
                .put("currentSteps", currentSteps)
                .put("totalSteps", totalSteps)
                .put("revealedImageUri", revealedImageUri)
                .put("unlockedImageUri", unlockedImageUri)
                .put("lastUpdatedTimestamp", lastUpdatedTimestamp)
                .put("xpValue", xpValue);
        } catch (JSONException e) {
            // On a JSONException the stack trace is printed, and the object is returned with
            // whichever keys were put before the failure.
            e.printStackTrace();
        }

        return json;
    }
}
