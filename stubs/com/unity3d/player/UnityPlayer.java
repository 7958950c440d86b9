// Stand-in for the Unity engine's player class (the engine is not rebuilt here): the activity that the
// game runs in, and the one call that sends a message to a GameObject, which here is only logged.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
  public static Activity currentActivity;

  public static void UnitySendMessage(String gameObject, String method, String message) {
    Log.i("Unity", "UnitySendMessage " + gameObject + "." + method + ": " + message);
  }
}
