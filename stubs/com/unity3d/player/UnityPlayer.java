/*
 * Stand-in for Unity's player, the host program that loads this plug-in. It is not Unity: it holds
 * the activity that the host hands over and keeps every message sent to Unity, so a host example or
 * a test can read them.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {

    public static Activity currentActivity;

    /** Each message as {object, method, message}, in the order sent. */
    public static final List<String[]> messages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String object, String method, String message) {
        messages.add(new String[]{object, method, message});
    }
}
