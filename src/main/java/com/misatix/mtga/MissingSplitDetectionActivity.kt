/*
 * Forwards the incoming URI to ActivityHelper, which picks the activity to launch.
 */
package com.misatix.mtga

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class MissingSplitDetectionActivity : AppCompatActivity() {
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val uri = intent?.data
		
		ActivityHelper.launchWithURI(this, uri)
		// Zero animations make the handoff to the next activity invisible.
		overridePendingTransition(0, 0)
	}
}
