/*
 * Tests GooglePlayAchievements through the JSON strings it hands to its response listener. Each
 * answer is parsed into a JSONObject and read after idling the main looper. The tests expect two
 * achievements, a standard one without steps and an incremental one of ten steps. They check that
 * unlock, reveal, increment and set-steps changes show up in the next load, and also cover the
 * achievements screen and single-state lookups.
 */
package com.zalvovan.googleplay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayAchievementsTest {
    /**
     * In the expected list STANDARD comes first with type 0 and no steps, and INCREMENTAL comes
     * second with type 1 and 10 total steps.
     */
    private static final String STANDARD = "achievement_first_clear";
    private static final String INCREMENTAL = "achievement_hunter";

    private final List<JSONObject> answers = new ArrayList<>();
    private Activity activity;
    private GooglePlayAchievements achievements;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        achievements = new GooglePlayAchievements(activity);
        // A response that is not valid JSON fails the test at once through AssertionError instead
        // of being skipped.
        achievements.setResponseListener(response -> {
            try {
                answers.add(new JSONObject(response));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Idles the main looper so queued responses are delivered, then returns the newest one. It
     * throws IndexOutOfBoundsException if nothing has arrived yet.
     */
    private JSONObject lastAnswer() {
        shadowOf(Looper.getMainLooper()).idle();
        return answers.get(answers.size() - 1);
    }

    /**
     * Loads the list with argument true and finds the entry by achievementId. An id missing from
     * the list fails with AssertionError.
     */
    private JSONObject load(String id) throws Exception {
        achievements.loadAchievements(true);
        JSONArray list = lastAnswer().getJSONArray("achievementsList");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("achievementId").equals(id)) {
                return list.getJSONObject(i);
            }
        }
        throw new AssertionError(id + " not loaded");
    }

    @Test
    public void changesAnswerSuccessAndShowInTheNextLoad() throws Exception {
        // Steps are measured against the count loaded first. Starting from 0: incrementing by 2
        // reads 2, setting steps to 1 still reads 2, and setting 10 reaches the total of 10 with
        // state 0. Revealing in between is expected to give state 1.
        int steps = load(INCREMENTAL).getInt("currentSteps");
        achievements.incrementAchievement(INCREMENTAL, 2);
        JSONObject incremented = lastAnswer();
        assertEquals(0, incremented.getInt("resultCode"));
        assertEquals(INCREMENTAL, incremented.getString("achievementId"));
        assertEquals(2, incremented.getInt("numSteps"));
        assertEquals(steps + 2, load(INCREMENTAL).getInt("currentSteps"));

        achievements.setStepsAchievement(INCREMENTAL, 1);
        assertEquals(0, lastAnswer().getInt("resultCode"));
        assertEquals(steps + 2, load(INCREMENTAL).getInt("currentSteps"));

        achievements.revealAchievement(INCREMENTAL);
        assertEquals(INCREMENTAL, lastAnswer().getString("achievementId"));
        assertEquals(1, load(INCREMENTAL).getInt("state"));

        achievements.setStepsAchievement(INCREMENTAL, 10);
        JSONObject done = load(INCREMENTAL);
        assertEquals(10, done.getInt("currentSteps"));
        assertEquals(0, done.getInt("state"));

        achievements.unlockAchievement(STANDARD);
        assertEquals(STANDARD, lastAnswer().getString("achievementId"));
        assertEquals(0, load(STANDARD).getInt("state"));
    }

    @Test
    public void showAchievementsStartsTheScreenForResult() throws Exception {
        achievements.showAchievements();
        // The call answers resultCode 0 and starts the VIEW_ACHIEVEMENTS screen for result with
        // request code 9003.
        assertEquals(0, lastAnswer().getInt("resultCode"));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9003, started.requestCode);
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", started.intent.getAction());
    }

    @Test
    public void loadListsEveryFieldInOrder() throws Exception {
        achievements.loadAchievements(false);
        JSONObject loaded = lastAnswer();
        assertEquals(0, loaded.getInt("resultCode"));
        JSONArray list = loaded.getJSONArray("achievementsList");
        assertEquals(2, list.length());
        JSONObject first = list.getJSONObject(0);
        assertEquals(STANDARD, first.getString("achievementId"));
        assertEquals("First Clear", first.getString("name"));
        assertEquals("Clear the first dungeon.", first.getString("description"));
        assertEquals(0, first.getInt("type"));
        assertEquals(100, first.getInt("xpValue"));
        assertEquals("", first.getString("revealedImageUri"));
        assertEquals("", first.getString("unlockedImageUri"));
        // state and lastUpdatedTimestamp are only required to be present; get throws JSONException
        // when a key is missing.
        for (String key : new String[] {"state", "lastUpdatedTimestamp"}) {
            first.get(key);
        }
        // A standard achievement has no steps.
        assertEquals(0, first.getInt("currentSteps"));
        // Both step counts of the standard achievement are expected to be 0, while the incremental
        // one reports 10 total steps.
        assertEquals(0, first.getInt("totalSteps"));
        assertEquals(10, list.getJSONObject(1).getInt("totalSteps"));
        assertEquals(1, list.getJSONObject(1).getInt("type"));
    }

    @Test
    public void stateOfOneOrNotFound() throws Exception {
        // A found achievement comes back with achievementData as a nested JSON string, so it is
        // parsed a second time. An unknown id answers resultCode 4 and echoes the id.
        achievements.getAchievementState(INCREMENTAL);
        JSONObject found = lastAnswer();
        assertEquals(0, found.getInt("resultCode"));
        JSONObject data = new JSONObject(found.getString("achievementData"));
        assertEquals(INCREMENTAL, data.getString("achievementId"));
        assertEquals("Hunter", data.getString("name"));

        achievements.getAchievementState("achievement_unknown");
        JSONObject missing = lastAnswer();
        assertEquals(4, missing.getInt("resultCode"));
        assertEquals("achievement_unknown", missing.getString("achievementId"));
    }
}
