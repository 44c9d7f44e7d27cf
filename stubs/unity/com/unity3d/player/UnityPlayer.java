/*
 * Stand-in for the Unity host's com.unity3d.player.UnityPlayer (it ships in Unity's own
 * classes.jar, which is not rebuilt here). It is compiled beside the SDK as that provided jar
 * would be and kept out of the SDK's jar. currentActivity is what the game's activity would be;
 * UnitySendMessage prints each call and records it in SENT, where a run or a test can read it.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {

    public static Activity currentActivity;

    /** Each call as {gameObject, method, message}, oldest first. */
    public static final List<String[]> SENT = new CopyOnWriteArrayList<>();

    /**
     * Only prints and records; Unity instead calls the named method on the named GameObject.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
        SENT.add(new String[]{gameObject, method, message});
    }
}
