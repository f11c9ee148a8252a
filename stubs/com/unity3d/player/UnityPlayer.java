/*
 * Stand-in for Unity's UnityPlayer, the host that loads this plug-in (Unity is not rebuilt here).
 * UnitySendMessage writes each message to the Android log under the tag "Unity", so that a run or
 * a test reads what reached Unity.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    /**
     * This only logs; Unity calls methodName on gameObject.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + " " + methodName + " " + message);
    }
}
