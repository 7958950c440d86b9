/*
 * Hides the system bars on the current Unity activity.
 */
package com.misatix.mtga.android

import android.util.Log
import android.view.View
import com.unity3d.player.UnityPlayer

fun enableImmersiveMode() {
	Log.i("MTGA", "Enabling Immersive Mode")
	val activity = UnityPlayer.currentActivity
	// Window flags are applied on the UI thread, since the caller may be on another thread.
	activity.runOnUiThread {
		activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN
	}
}
