// Stand-in for the Unity engine's UnityPlayer: UnitySendMessage records and logs what the named
// game object would receive, so that runs and tests can read it.
package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    private static final List<String[]> sentMessages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        synchronized (sentMessages) {
            sentMessages.add(new String[] {gameObject, method, message});
        }
        Log.i("Unity", gameObject + " " + method + " " + message);
        System.out.println("UnitySendMessage: " + gameObject + " " + method + " " + message);
    }

    /** Every message sent so far, each as {gameObject, method, message}. */
    public static List<String[]> getSentMessages() {
        synchronized (sentMessages) {
            return new ArrayList<>(sentMessages);
        }
    }
}
