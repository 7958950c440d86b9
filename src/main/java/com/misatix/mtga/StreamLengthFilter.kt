package com.misatix.mtga

import java.io.FilterInputStream
import java.io.InputStream

/*
	A lightweight stream wrapper that will call a function when bytes are read.
	Note that you should pass in the correct update frequency or this can generate a lot of garbage.
*/
class StreamLengthFilter : FilterInputStream {
	private val updateFrequency: Long
	private var lastUpdate: Long = 0
	/**
	 * Receives the running total of bytes read, not the delta.
	 */
	val onUpdate: (bytesRead: Long) -> Unit
	var length: Long = 0
	
	constructor(stream: InputStream, updateFrequency: Long, onUpdate: (bytesRead: Long) -> Unit) : super(stream) {
		this.updateFrequency = updateFrequency
		this.onUpdate = onUpdate
	}
	
	override fun read(): Int {
		val data = super.read()
		// -1 marks end of stream and is not counted.
		if (data != -1) {
			length += 1
			// Fires only once more than updateFrequency bytes have passed since the last call;
			// with 1000 and single-byte reads, callbacks come at 1001 and 2002.
			if (length - lastUpdate > updateFrequency) {
				lastUpdate = length
				onUpdate.invoke(lastUpdate)
			}
		}
		return data
	}
	
	override fun read(buffer: ByteArray?, offset: Int, count: Int): Int {
		val readValue = super.read(buffer, offset, count)
		if (readValue != -1) {
			length += readValue
			if (length - lastUpdate > updateFrequency) {
				lastUpdate = length
				onUpdate.invoke(lastUpdate)
			}
		}
		return readValue
	}
}
