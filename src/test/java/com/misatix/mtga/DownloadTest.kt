/*
 * Runs BackgroundDownloader end to end under Robolectric against a local HTTP server. Each test
 * starts the server and the game, registers the download service for binding, begins a download
 * and waits for it through Host.await. The server serves a plain file and a gzip file, answers 404
 * for any other path and counts every request, so tests can check retries. The foreground
 * notification and the bound or unbound service connections are read from Robolectric's shadows.
 */
package com.misatix.mtga

import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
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
	/**
	 * The server sends these compressed bytes, while the file on disk is compared with the
	 * unpacked text.
	 */
	private val gzip = ByteArrayOutputStream().also { GZIPOutputStream(it).use { z -> z.write(text) } }.toByteArray()
	/**
	 * Counts every request, 404s included; JUnit makes a new instance for each test method, so the
	 * count starts at zero in each test.
	 */
	private val requests = AtomicInteger()
	/**
	 * Port 0 lets the system pick a free port, which url reads back through server.address.
	 */
	private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
		createContext("/") { exchange ->
			requests.incrementAndGet()
			val body = mapOf("/plain.bin" to plain, "/data.gz" to gzip)[exchange.requestURI.path]
			// A length of -1 sends headers with no body, so a missing path gets an empty 404.
			exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
			body?.let { exchange.responseBody.write(it) }
			exchange.close()
		}
	}
	private lateinit var dir: String
	private lateinit var service: BackgroundDownloadService

	private fun url(name: String) = "http://127.0.0.1:${server.address.port}/$name"

	/** Lets the service connect and start; returns the foreground notification it posts. */
	private fun connect(): Notification {
		// Running the main looper delivers the bind callback, after which the foreground
		// notification is read from the service's shadow.
		shadowOf(Looper.getMainLooper()).idle()
		return shadowOf(service).lastForegroundNotification
	}

	/** The device's network: Wi-Fi, or none. */
	private fun setWifi(up: Boolean) {
		val connectivity = Host.app.getSystemService(ConnectivityManager::class.java)!!
		val wifi = ShadowNetworkCapabilities.newInstance()
		shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
		// Null capabilities leave the active network with no transport at all, which stands for no
		// network.
		shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, if (up) wifi else null)
	}

	private fun downloadMissingFile() = BackgroundDownloader().apply {
		beginDownload(arrayOf(url("missing.bin")), arrayOf("$dir/missing.bin"), arrayOf("None"), 10_000, "", "")
	}

	@Before
	fun startGameAndServer() {
		server.start()
		Host.startGame()
		service = Host.registerDownloadService()
		dir = StorageContext.getCacheDirPath()
	}

	@After
	fun stopServer() = server.stop(0)

	@Test
	fun downloadsPlainAndGzipFilesAndKeepsStateOnEmptyList() {
		val downloader = BackgroundDownloader()
		val paths = arrayOf("$dir/files/plain.bin", "$dir/files/data.txt")
		// Progress counts bytes as received, so the gzip file adds its compressed size, not the
		// size of the unpacked text.
		val received = (plain.size + gzip.size).toLong()
		downloader.beginDownload(arrayOf(url("plain.bin"), url("data.gz")), paths, arrayOf("None", "Gzip"),
			received, "Downloading", "Downloads")
		val notification = connect()
		assertEquals("BackgroundDownload", notification.channelId)
		// Progress max is in thousands of bytes, truncated to an Int: received / 1000.
		assertEquals((received / 1000).toInt(), notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX))
		assertEquals("Downloads", Host.app.getSystemService(NotificationManager::class.java)!!
			.getNotificationChannel("BackgroundDownload").name)
		Host.await(downloader)

		assertEquals(0, downloader.getError().result)
		assertTrue(downloader.isComplete())
		assertArrayEquals(plain, File(paths[0]).readBytes())
		assertArrayEquals(text, File(paths[1]).readBytes())
		assertEquals(received, downloader.getBytesDownloaded())

		// An empty list must leave completion and the byte count of the previous download as they
		// were.
		downloader.beginDownload(emptyArray(), emptyArray(), emptyArray(), 0, "", "")
		assertTrue(downloader.isComplete())
		assertEquals(received, downloader.getBytesDownloaded())
		downloader.cleanUp()

		// A download after cleanUp binds the service again, and its cleanUp unbinds it again.
		downloader.beginDownload(arrayOf(url("plain.bin")), arrayOf(paths[0]), arrayOf("None"), 0, "", "")
		assertEquals(1, shadowOf(Host.app).boundServiceConnections.size)
		Host.await(downloader)
		assertTrue(downloader.isComplete())
		downloader.cleanUp()
		assertTrue(shadowOf(Host.app).boundServiceConnections.isEmpty())
	}

	@Test
	fun failingUrlIsRetriedThenReportedAndCleanedUp() {
		// A device on Wi-Fi: a failed file is retried while the network is up.
		setWifi(true)
		val downloader = downloadMissingFile()
		// With an empty title argument the notification falls back to the title MISSING LOC.
		assertEquals("MISSING LOC", connect().extras.getCharSequence(Notification.EXTRA_TITLE).toString())
		Host.await(downloader)

		val error = downloader.getError()
		assertEquals(1, error.result)
		// The failed URL comes back as the error bundle, and its file name appears in the message.
		assertEquals(url("missing.bin"), error.bundle)
		assertTrue(error.message.contains("missing.bin"))
		// Three requests, all answered 404: the first try and two retries while Wi-Fi stays up.
		assertEquals(3, requests.get())

		downloader.cleanUp()
		// cleanUp after a failure still unbinds the service, exactly once.
		assertEquals(1, shadowOf(Host.app).unboundServiceConnections.size)
	}

	@Test
	fun networkBackOnTheLastCheckIsRetried() {
		setWifi(false)
		val downloader = downloadMissingFile()
		connect()
		// Waits up to 5 seconds for the first, failing request, so the network checks are timed
		// from it.
		repeat(500) { if (requests.get() == 0) Thread.sleep(10) }
		// After a failure the service checks the network once a second, 30 times: it is back between
		// the 29th and the 30th check.
		Thread.sleep(29_500)
		setWifi(true)
		Host.await(downloader)
		// The network came back before the checks ran out, so the retries still happen and the
		// total matches the Wi-Fi case.
		assertEquals(3, requests.get())
		downloader.cleanUp()
	}
}
