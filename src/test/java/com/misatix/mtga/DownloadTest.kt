package com.misatix.mtga

import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.core.app.NotificationCompat
import com.misatix.mtga.android.BackgroundDownloader
import com.misatix.mtga.android.StorageContext
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
	private val plain = ByteArray(300_000) { (it % 251).toByte() }
	private val text = "unpacked entry ".repeat(4000).toByteArray()
	private val gzip = ByteArrayOutputStream().also { GZIPOutputStream(it).use { z -> z.write(text) } }.toByteArray()
	private val requests = AtomicInteger()
	private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
		createContext("/") { exchange ->
			requests.incrementAndGet()
			val body = mapOf("/plain.bin" to plain, "/data.gz" to gzip)[exchange.requestURI.path]
			exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
			body?.let { exchange.responseBody.write(it) }
			exchange.close()
		}
	}
	private lateinit var dir: String
	private val notifications get() = shadowOf(Host.app.getSystemService(NotificationManager::class.java))

	private fun url(name: String) = "http://127.0.0.1:${server.address.port}/$name"

	@Before
	fun startGameAndServer() {
		server.start()
		Host.startGame()
		Host.registerDownloadService()
		dir = StorageContext.getCacheDirPath()
	}

	@After
	fun stopServer() = server.stop(0)

	@Test
	fun downloadsPlainAndGzipFilesAndKeepsStateOnEmptyList() {
		val downloader = BackgroundDownloader()
		val paths = arrayOf("$dir/files/plain.bin", "$dir/files/data.txt")
		downloader.beginDownload(arrayOf(url("plain.bin"), url("data.gz")), paths, arrayOf("None", "Gzip"),
			(plain.size + gzip.size).toLong(), "Downloading", "Downloads")
		Host.await(downloader)

		assertEquals(0, downloader.getError().result)
		assertTrue(downloader.isComplete())
		assertArrayEquals(plain, File(paths[0]).readBytes())
		assertArrayEquals(text, File(paths[1]).readBytes())
		assertEquals((plain.size + gzip.size).toLong(), downloader.getBytesDownloaded())
		assertEquals("Downloads", notifications.notificationChannels.single().name)
		assertEquals("BackgroundDownload", notifications.allNotifications.single().channelId)

		downloader.beginDownload(emptyArray(), emptyArray(), emptyArray(), 0, "", "")
		assertTrue(downloader.isComplete())
		assertEquals((plain.size + gzip.size).toLong(), downloader.getBytesDownloaded())
		downloader.cleanUp()
	}

	@Test
	fun failingUrlIsRetriedThenReportedAndCleanedUp() {
		// A device on Wi-Fi: a failed file is retried while the network is up.
		val connectivity = Host.app.getSystemService(ConnectivityManager::class.java)!!
		val wifi = ShadowNetworkCapabilities.newInstance()
		shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
		shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)

		val downloader = BackgroundDownloader()
		val missing = url("missing.bin")
		downloader.beginDownload(arrayOf(missing), arrayOf("$dir/missing.bin"), arrayOf("None"), 10, "", "")
		Host.await(downloader)

		val error = downloader.getError()
		assertEquals(1, error.result)
		assertEquals(missing, error.bundle)
		assertTrue(error.message.contains("missing.bin"))
		assertEquals(3, requests.get())
		assertEquals("MISSING LOC", notifications.notificationChannels.single().name)
		assertEquals("MISSING LOC", notifications.allNotifications.single().extras.getString(NotificationCompat.EXTRA_TITLE))

		downloader.cleanUp()
		assertEquals(1, shadowOf(Host.app).unboundServiceConnections.size)
	}
}
