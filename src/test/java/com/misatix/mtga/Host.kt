package com.misatix.mtga

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.misatix.mtga.android.BackgroundDownloader
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * The host's part, for the start and the tests: what the device does (expansion file, launch through
 * the manifest, binding the download service) before the game's calls begin.
 */
object Host {
	val app get() = RuntimeEnvironment.getApplication()

	/** Launches the manifest's launcher activity with uri, the expansion file placed or not; returns the intent it started. */
	fun launch(uri: Uri?, withObb: Boolean = true): Intent {
		// The device's shared storage, which holds the expansion file folder.
		if (app.obbDir == null) ShadowEnvironment.addExternalDir("storage")
		val obb = File(app.obbDir, "main.${BuildConfig.VERSION_CODE}.${app.packageName}.obb")
		if (withObb) obb.apply { parentFile!!.mkdirs() }.createNewFile() else obb.delete()
		val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.setData(uri)
		create(launcher)
		return shadowOf(app).nextStartedActivity
	}

	/** Creates the activity that the intent names, as the system does once it is started. */
	@Suppress("UNCHECKED_CAST")
	fun create(intent: Intent): Activity =
		Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

	/** Launches with the expansion file and creates the player activity, which sets UnityPlayer.currentActivity. */
	fun startGame(): Activity = create(launch(null))

	/** Robolectric creates no bound service by itself: the service is created and its binder registered for bindService. */
	fun registerDownloadService(): BackgroundDownloadService {
		val service = Robolectric.buildService(BackgroundDownloadService::class.java).create().get()
		shadowOf(app).setComponentNameAndServiceForBindService(
			ComponentName(app, BackgroundDownloadService::class.java), service.onBind(Intent()))
		return service
	}

	/** Lets the service connect, then waits for the download to complete or fail. */
	fun await(downloader: BackgroundDownloader) {
		shadowOf(Looper.getMainLooper()).idle()
		val end = System.currentTimeMillis() + 60_000
		while (!downloader.isComplete() && downloader.getError().result == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(20)
		}
	}

	/** Waits for what reaches the game through UnityPlayer.UnitySendMessage, which the stand-in logs under "Unity". */
	fun awaitGameMessages(): List<String> {
		val end = System.currentTimeMillis() + 10_000
		while (ShadowLog.getLogsForTag("Unity").isEmpty() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle()
			Thread.sleep(10)
		}
		return ShadowLog.getLogsForTag("Unity").map { it.msg }
	}
}
