package com.misatix.mtga

import android.net.Uri
import com.misatix.mtga.android.BackgroundDownloader
import com.misatix.mtga.android.StorageContext
import com.misatix.mtga.android.UpdateController
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The app's start (the README's start command; not part of the test suite). The host launches the app
 * with -Dstart.uri; then, as the game would, the files of -Dstart.urls (comma-separated) are downloaded
 * into the cache dir and an update check is made.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
	@Test
	fun start() {
		val started = Host.launch(System.getProperty("start.uri")?.let(Uri::parse))
		println("Started ${started.component!!.className} with data ${started.data}")
		Host.create(started)
		Host.registerDownloadService()

		val urls = System.getProperty("start.urls", "").split(',').filter { it.isNotBlank() }.toTypedArray()
		val dir = StorageContext.getCacheDirPath()
		val paths = urls.map { "$dir/downloads/${it.substringAfterLast('/').removeSuffix(".gz")}" }.toTypedArray()
		val types = urls.map { if (it.endsWith(".gz")) "Gzip" else "None" }.toTypedArray()
		val downloader = BackgroundDownloader()
		downloader.beginDownload(urls, paths, types, 0, "Downloading", "Downloads")
		Host.await(downloader)
		paths.forEach { println("$it: ${File(it).length()} bytes") }
		println("Bytes downloaded: ${downloader.getBytesDownloaded()}")
		val error = downloader.getError()
		println("Error: result ${error.result}, message '${error.message}', bundle '${error.bundle}'")
		downloader.cleanUp()

		UpdateController.create("UpdateListener", "OnUpdateStatus").checkForUpdate()
		Host.awaitGameMessages().forEach { println("Game received: $it") }
	}
}
