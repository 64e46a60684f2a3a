/*
 * Wraps the Play Games achievements client for one activity and reports every operation back to an
 * optional listener as a JSON string. The unlock, increment, set-steps and reveal calls hand the
 * request to the client and send a SUCCESS response at once, carrying the achievement ID, without
 * waiting for the client's result. Showing the UI, loading the list and querying one achievement's
 * state are asynchronous tasks. Each of their success and failure listeners builds a response and
 * sends it. All paths end in sendResponse, so the listener must be set before any call whose
 * result matters.
 */
package com.zalvovan.googleplay;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.zalvovan.googleplay.data.AchievementData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;

public class GooglePlayAchievements {

    private final static String TAG = "GooglePlayAchievements";

    /**
     * Request code passed to startActivityForResult, so when the achievements screen closes, its
     * result reaches the activity's onActivityResult tagged with this value.
     */
    private final static int RC_ACHIEVEMENT_UI = 9003;

    private Activity activity;
    private ResponseListener responseListener;
    /**
     * Obtained once in the constructor from the given activity and reused by every call below.
     */
    private AchievementsClient achievementsClient;

    /**
     * 생성자
     * @param activity
     */
    public GooglePlayAchievements(Activity activity) {
        this.activity = activity;
        achievementsClient = PlayGames.getAchievementsClient(activity);
    }

    /**
     * 업적 관련 응답 리스너 설정
     * @param responseListener
     */
    public void setResponseListener(ResponseListener responseListener) {
        this.responseListener = responseListener;
    }

    /**
     * Encodes the response to a JSON string and passes it to the listener. When no listener has
     * been set, the response is dropped without notice, so calls made before setResponseListener
     * report nothing.
     */
    private void sendResponse(GooglePlayAchievementsResponse response) {
        if (null != responseListener) {
            responseListener.onResponse(response.encodeToJsonString());
        }
    }

    /**
     * 업적 잠금 해제
     * @param achievementId
     */
    public void unlockAchievement(String achievementId) {
        // The client's task is not observed, so the SUCCESS sent below means only that the request
        // was issued. For example, unlockAchievement("abc") sends an object with resultCode 0,
        // resultMessage "Success." and achievementId "abc".
        achievementsClient.unlock(achievementId);

        Map<String, Object> responseData = new HashMap<>();
        responseData.put(GooglePlayAchievementsResponse.KEY_ACHIEVEMENT_ID, achievementId);

        GooglePlayAchievementsResponse response = GooglePlayAchievementsResponse.Response.SUCCESS
                .getBuilder()
                .setResponseData(responseData)
                .build();
        sendResponse(response);
    }

    /**
     * 진행 상황 업데이트
     * @param achievementId
     * @param numSteps
     */
    public void incrementAchievement(String achievementId, int numSteps) {
        // As with unlock, the increment is not awaited. The reply echoes the requested step count
        // under the literal key "numSteps", not the achievement's new total: incrementing by 2
        // reports numSteps 2 whatever the progress now is.
        achievementsClient.increment(achievementId, numSteps);

        Map<String, Object> responseData = new HashMap<>();
        responseData.put(GooglePlayAchievementsResponse.KEY_ACHIEVEMENT_ID, achievementId);
        responseData.put("numSteps", numSteps);

        GooglePlayAchievementsResponse response = GooglePlayAchievementsResponse.Response.SUCCESS
                .getBuilder()
                .setResponseData(responseData)
                .build();
        sendResponse(response);
    }

    /**
     * 진행 상태 설정
     * @param achievementId
     * @param numSteps
     */
    public void setStepsAchievement(String achievementId, int numSteps) {
        // Not awaited either. The reply uses the same two keys as incrementAchievement, so a
        // listener cannot tell an increment reply from a set-steps reply by its keys alone.
        achievementsClient.setSteps(achievementId, numSteps);

        Map<String, Object> responseData = new HashMap<>();
        responseData.put(GooglePlayAchievementsResponse.KEY_ACHIEVEMENT_ID, achievementId);
        responseData.put("numSteps", numSteps);

        GooglePlayAchievementsResponse response = GooglePlayAchievementsResponse.Response.SUCCESS
                .getBuilder()
                .setResponseData(responseData)
                .build();
        sendResponse(response);
    }

    /**
     * 숨겨진 업적을 공개적으로 표시
     * @param achievementId
     */
    public void revealAchievement(String achievementId) {
        // Issued without awaiting the result; the reply carries only the achievement ID.
        achievementsClient.reveal(achievementId);

        Map<String, Object> responseData = new HashMap<>();
        responseData.put(GooglePlayAchievementsResponse.KEY_ACHIEVEMENT_ID, achievementId);

        GooglePlayAchievementsResponse response = GooglePlayAchievementsResponse.Response.SUCCESS
                .getBuilder()
                .setResponseData(responseData)
                .build();
        sendResponse(response);
    }

    /**
     * 업적 UI 표시
     */
    public void showAchievements() {
        // The intent arrives asynchronously, and the screen is launched only once it does.
        achievementsClient.getAchievementsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        activity.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                        // SUCCESS is sent right after the screen is launched, not when the user
                        // closes it. It carries no data, so the JSON holds only resultCode and
                        // resultMessage.
                        GooglePlayAchievementsResponse response = GooglePlayAchievementsResponse.Response.SUCCESS
                                .getBuilder()
                                .build();
                        sendResponse(response);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // If the intent cannot be obtained, this is reported as UI_FAILED (code 5)
                        // rather than the generic FAILURE. The exception itself is not passed on.
                        GooglePlayAchievementsResponse response = GooglePlayAchievementsResponse.Response.UI_FAILED
                                .getBuilder()
                                .build();
                        sendResponse(response);
                    }
                });
    }

    /**
     * 성취 목록 불러오기
     * @param forceReload
     * true : 항상 원격 서버에서 로드
     * false : 캐시된 데이터가 있는 경우 먼저 로드
     */
    public void loadAchievements(boolean forceReload) {
        achievementsClient.load(forceReload)
                .addOnSuccessListener(new OnSuccessListener<AnnotatedData<AchievementBuffer>>() {
                    @Override
                    public void onSuccess(AnnotatedData<AchievementBuffer> achievementBufferAnnotatedData) {
                        // The buffer must be released once it has been read. The finally block
                        // below does this on both the normal and the exception path.
                        AchievementBuffer buffer = achievementBufferAnnotatedData.get();
                        try {
                            Iterator<Achievement> iterator = buffer.iterator();
                            JSONArray jsonArray = new JSONArray();
                            // Each entry is converted and encoded while the buffer is still open,
                            // before the finally block releases it. An empty buffer still yields
                            // SUCCESS, with an empty array.
                            while (iterator.hasNext()) {
                                Achievement achievement = iterator.next();
                                AchievementData achievementData = AchievementData.create(achievement);
                                jsonArray.put(achievementData.encodeToJson());
                            }

                            Map<String, Object> responseData = new HashMap<>();
                            // The JSONArray is stored as an object, so the listener receives
                            // achievementsList as a nested array of JSON objects.
                            responseData.put(GooglePlayAchievementsResponse.KEY_ACHIEVEMENTS_LIST, jsonArray);

                            GooglePlayAchievementsResponse response = GooglePlayAchievementsResponse.Response.SUCCESS
                                    .getBuilder()
                                    .setResponseData(responseData)
                                    .build();
                            sendResponse(response);
                        } catch (Exception e) {
                            // Any exception while converting entries turns the whole load into
                            // FAILURE with no data, and the entries already converted are
                            // discarded.
                            e.printStackTrace();
                            GooglePlayAchievementsResponse response = GooglePlayAchievementsResponse.Response.FAILURE
                                    .getBuilder()
                                    .build();
                            sendResponse(response);
                        } finally {
                            buffer.release();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // A failed load task also reports FAILURE with no data.
                        // getAchievementState, by contrast, echoes the requested ID.
                        GooglePlayAchievementsResponse response = GooglePlayAchievementsResponse.Response.FAILURE
                                .getBuilder()
                                .build();
                        sendResponse(response);
                    }
                });
    }

    /**
     * 업적의 상태 가져오기
     * @param achievementId
     */
    public void getAchievementState(String achievementId) {
        // No per-ID lookup is used. The full list is loaded, with cached data allowed (false), and
        // scanned for the requested ID.
        achievementsClient.load(false)
                .addOnSuccessListener(new OnSuccessListener<AnnotatedData<AchievementBuffer>>() {
                    @Override
                    public void onSuccess(AnnotatedData<AchievementBuffer> achievementBufferAnnotatedData) {
                        AchievementBuffer buffer = achievementBufferAnnotatedData.get();
                        try {
                            Iterator<Achievement> iterator = buffer.iterator();

                            boolean isExistedAchievement = false;
                            AchievementData achievementData = null;
                            while (iterator.hasNext()) {
                                Achievement achievement = iterator.next();
                                // The loaded ID is compared with equals, so a null argument never
                                // matches and ends in ACHIEVEMENT_NOT_FOUND. The scan stops at the
                                // first match.
                                if (achievement.getAchievementId().equals(achievementId)) {
                                    isExistedAchievement = true;
                                    achievementData = AchievementData.create(achievement);
                                    break;
                                }
                            }

                            if (isExistedAchievement) {
                                Map<String, Object> responseData = new HashMap<>();
                                responseData.put(GooglePlayAchievementsResponse.KEY_ACHIEVEMENT_ID, achievementId);
                                // Unlike achievementsList, this value is stored as the string from
                                // toString(). The listener therefore receives achievementData as
                                // an escaped JSON string that must be parsed a second time.
                                responseData.put(GooglePlayAchievementsResponse.KEY_ACHIEVEMENT_DATA, achievementData.encodeToJson().toString());

                                GooglePlayAchievementsResponse response = GooglePlayAchievementsResponse.Response.SUCCESS
                                        .getBuilder()
                                        .setResponseData(responseData)
                                        .build();
                                sendResponse(response);
                            }
                            else {
                                Map<String, Object> responseData = new HashMap<>();
                                responseData.put(GooglePlayAchievementsResponse.KEY_ACHIEVEMENT_ID, achievementId);

                                // An ID absent from the loaded list gets code 4, with the ID
                                // echoed, so the caller can tell an unknown ID from a load error
                                // (code 1).
                                GooglePlayAchievementsResponse response = GooglePlayAchievementsResponse.Response.ACHIEVEMENT_NOT_FOUND
                                        .getBuilder()
                                        .setResponseData(responseData)
                                        .build();
                                sendResponse(response);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The error paths here also echo the requested ID, so each reply from
                            // this method names the achievement it concerns.
                            Map<String, Object> responseData = new HashMap<>();
                            responseData.put(GooglePlayAchievementsResponse.KEY_ACHIEVEMENT_ID, achievementId);

                            GooglePlayAchievementsResponse response = GooglePlayAchievementsResponse.Response.FAILURE
                                    .getBuilder()
                                    .setResponseData(responseData)
                                    .build();
                            sendResponse(response);
                        } finally {
                            buffer.release();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Map<String, Object> responseData = new HashMap<>();
                        responseData.put(GooglePlayAchievementsResponse.KEY_ACHIEVEMENT_ID, achievementId);

                        GooglePlayAchievementsResponse response = GooglePlayAchievementsResponse.Response.FAILURE
                                .getBuilder()
                                .setResponseData(responseData)
                                .build();
                        sendResponse(response);
                    }
                });

    }
}
