/*
 * Checks launch routing through the manifest. With the expansion file present a launch reaches
 * BrazeUnityPlayerActivity, and without it PlayCoreMissingSplitsActivity. Braze deep links take
 * the same route through MTGABrazeDeeplinkHandler. Every route must keep the launch URI as data
 * and set single-top.
 */
package com.misatix.mtga

import android.content.Intent
import android.net.Uri
import com.braze.IBrazeDeeplinkHandler
import com.braze.enums.Channel
import com.braze.ui.BrazeDeeplinkHandler
import com.braze.ui.actions.UriAction
import com.braze.unity.BrazeUnityPlayerActivity
import com.google.android.play.core.missingsplits.PlayCoreMissingSplitsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
	private val uri = Uri.parse("mtga://deeplink/store?item=1")

	private fun assertRoutedTo(expected: Class<*>, started: Intent) {
		assertEquals(expected.name, started.component!!.className)
		assertEquals(uri, started.data)
		assertTrue(started.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0)
	}

	@Test
	fun launchWithExpansionFileOpensPlayer() {
		// The manifest's application class must be MTGAApplication.
		assertTrue(Host.app is MTGAApplication)
		assertRoutedTo(BrazeUnityPlayerActivity::class.java, Host.launch(uri))
	}

	@Test
	fun launchWithoutExpansionFileOpensMissingSplits() {
		assertRoutedTo(PlayCoreMissingSplitsActivity::class.java, Host.launch(uri, withObb = false))
	}

	@Test
	fun brazeDeepLinkIsRoutedThroughTheAppHandler() {
		val handler = BrazeDeeplinkHandler.getInstance()
		// Braze must hold the app's handler as its singleton.
		assertTrue(handler is MTGABrazeDeeplinkHandler)
		// The screen that a launch without the expansion file opened.
		val activity = Host.create(Host.launch(null, withObb = false))
		// The expansion file is absent, so the deep link must land on the missing-splits screen,
		// as a launch does.
		handler.gotoUri(activity, UriAction(uri, null, false, Channel.PUSH))
		assertRoutedTo(PlayCoreMissingSplitsActivity::class.java, shadowOf(Host.app).nextStartedActivity)
		// Every flag purpose gets the same flags as a launch.
		for (purpose in IBrazeDeeplinkHandler.IntentFlagPurpose.values()) {
			assertEquals(ActivityHelper.intentFlags(), handler.getIntentFlags(purpose))
		}
	}
}
