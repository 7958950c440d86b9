/*
 * Checks download rules that run without a device: wrapper names parsed by exact spelling, a
 * length-counting stream that calls back only after more than a set number of bytes, and a thread
 * stopped before it starts.
 */
package com.misatix.mtga

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class DownloadRulesTest {
	@Test
	fun wrapperTypeMatchesExactlyAndRejectsOthers() {
		assertEquals(WrapperType.None, WrapperType.fromString("None"))
		assertEquals(WrapperType.GZip, WrapperType.fromString("Gzip"))
		// Only the spelling Gzip is accepted, so a case variant must throw.
		assertThrows(Exception::class.java) { WrapperType.fromString("GZip") }
	}

	@Test
	fun streamLengthFilterCountsTotalsAndSpacesCallbacks() {
		val singleBytes = mutableListOf<Long>()
		StreamLengthFilter(ByteArray(2500).inputStream(), 1000) { singleBytes += it }.use { stream ->
			while (stream.read() != -1) {}
			assertEquals(2500L, stream.length)
		}
		// Read byte by byte, 1001 is the first total more than 1000 past 0, and 2002 the first
		// more than 1000 past 1001; the last 498 bytes bring no call.
		assertEquals(listOf(1001L, 2002L), singleBytes)

		val blocks = mutableListOf<Long>()
		StreamLengthFilter(ByteArray(2400).inputStream(), 1000) { blocks += it }.use { stream ->
			val buffer = ByteArray(600)
			while (stream.read(buffer, 0, buffer.size) != -1) {}
			assertEquals(2400L, stream.length)
		}
		// In 600-byte reads the totals go 600, 1200, 1800, 2400, and only 1200 and then 2400 are
		// more than 1000 past the last call.
		assertEquals(listOf(1200L, 2400L), blocks)
	}

	@Test
	fun downloadThreadStoppedBeforeStartNeverRuns() {
		var ran = false
		val thread = DownloadThread { ran = true }
		thread.stopThread()
		thread.start()
		thread.join()
		assertFalse(ran)
	}
}
