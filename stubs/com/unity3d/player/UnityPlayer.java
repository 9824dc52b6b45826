// Stand-in for Unity's engine class com.unity3d.player.UnityPlayer, which a game provides.
// It holds only what the plug-in uses; each message the game would get is logged as
// "gameObject.methodName: message" under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
  public static Activity currentActivity;

  public static void UnitySendMessage(String gameObject, String methodName, String message) {
    Log.i("Unity", gameObject + "." + methodName + ": " + message);
  }
}
