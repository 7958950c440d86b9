// Stand-in for Braze's Unity player activity (no registry serves it): like Unity's player activity,
// it makes itself UnityPlayer.currentActivity when created.
package com.braze.unity;

import android.app.Activity;
import android.os.Bundle;
import com.unity3d.player.UnityPlayer;

public class BrazeUnityPlayerActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    UnityPlayer.currentActivity = this;
  }
}
