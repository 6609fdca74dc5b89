/*
 * Stand-in for the Unity engine's UnityPlayer (the host that loads these plug-ins), not Unity's
 * code: it holds the game's current activity and writes each message sent to a game object to
 * android.util.Log under the tag "Unity", so a run shows what the game received.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
