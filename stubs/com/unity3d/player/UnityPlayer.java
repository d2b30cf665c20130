// Stand-in for the Unity engine's UnityPlayer: the engine is the host and is not rebuilt here.
// It holds the activity that the engine runs in and logs each message sent to the game's scripts.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    public static Activity currentActivity;

    /**
     * Here the message is only logged; Unity would deliver it to the named object.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, "UnitySendMessage " + gameObject + "." + methodName + "(\"" + message + "\")");
    }
}
