/*
 * Checks the calls the game makes into the Android side: the cache dir and its free space, Play
 * update checks, the Play Store page intent and immersive mode. An update check's single status
 * reaches the game through UnityPlayer.UnitySendMessage, which logs it under the tag Unity. Each
 * test first starts the game, so UnityPlayer.currentActivity is set before any call.
 */
package com.misatix.mtga

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.InstallException
import com.google.android.play.core.install.model.InstallErrorCode
import com.google.android.play.core.install.model.UpdateAvailability
import com.misatix.mtga.android.StorageContext
import com.misatix.mtga.android.UnityListener
import com.misatix.mtga.android.UpdateController
import com.misatix.mtga.android.enableImmersiveMode
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class GameCallsTest {
	private lateinit var activity: Activity

	@Before
	fun startGame() {
		activity = Host.startGame()
	}

	/** Runs the check and waits for the one status that reaches the game. */
	private fun statusOf(controller: UpdateController): String {
		// Clearing the log first makes single() see only this check's status; it fails if there is
		// none or more than one.
		ShadowLog.clear()
		controller.checkForUpdate()
		return Host.awaitGameMessages().single()
	}

	@Test
	fun storageReportsFreeBytesAndCacheDir() {
		val path = StorageContext.getCacheDirPath()
		assertEquals(Host.app.externalCacheDir!!.absolutePath, path)
		// 100 blocks in total, 20 free and 10 available: the expected size uses the 10 available
		// blocks, not the free ones.
		ShadowStatFs.registerStats(path, 100, 20, 10)
		assertEquals(10L * ShadowStatFs.BLOCK_SIZE, StorageContext.getAvailableBytes(path))
	}

	@Test
	fun updateCheckWithoutPlayStoreSendsError() {
		// create builds its own update manager, and with no Play Store under Robolectric the check
		// reports Error.
		assertEquals("UnitySendMessage Updates.OnStatus: Error", statusOf(UpdateController.create("Updates", "OnStatus")))
	}

	@Test
	fun updateCheckSendsAvailabilityOrNotSupported() {
		val available = FakeAppUpdateManager(Host.app).apply { setUpdateAvailable(6263) }
		// The status sent is the numeric UpdateAvailability value, not a name.
		assertEquals("UnitySendMessage Updates.OnStatus: ${UpdateAvailability.UPDATE_AVAILABLE}",
			statusOf(UpdateController(Host.app, available, UnityListener("Updates"), "OnStatus")))

		val unsupported = object : FakeAppUpdateManager(Host.app) {
			// An API-not-available failure is reported as NotSupported rather than Error.
			override fun getAppUpdateInfo() =
				Tasks.forException<AppUpdateInfo>(InstallException(InstallErrorCode.ERROR_API_NOT_AVAILABLE))
		}
		assertEquals("UnitySendMessage Updates.OnStatus: NotSupported",
			statusOf(UpdateController(Host.app, unsupported, UnityListener("Updates"), "OnStatus")))
	}

	@Test
	fun storePageOpensAsNewTask() {
		UpdateController.create("Updates", "OnStatus").sendToPlayStore()
		val started = shadowOf(Host.app).nextStartedActivity
		assertEquals(Intent.ACTION_VIEW, started.action)
		assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.misatix.mtga"), started.data)
		val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
		// The mask checks that both flags are set and lets any other flags through.
		assertEquals(flags, started.flags and flags)
	}

	@Test
	fun immersiveModeSetsFlagsOnDecorView() {
		enableImmersiveMode()
		// Flags are read only after queued main-thread work has run.
		shadowOf(Looper.getMainLooper()).idle()
		val flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN
		assertEquals(flags, activity.window.decorView.systemUiVisibility and flags)
	}
}
