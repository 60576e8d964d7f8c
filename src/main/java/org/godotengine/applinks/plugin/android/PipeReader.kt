package org.godotengine.applinks.plugin.android

import java.io.FileInputStream

class PipeReader(private val path: String) {

	private var input: FileInputStream? = null

	/**
	 * Opens the path for reading; a missing or unreadable path gives false and leaves the reader
	 * unopened.
	 */
	fun open(): Boolean {
		return try {
			input = FileInputStream(path)
			true
		} catch (e: Exception) {
			e.printStackTrace()
			false
		}
	}

	fun read(length: Int): ByteArray {
		// One read of up to length bytes; the end of the stream and errors give an empty array.
		return try {
			val buffer = ByteArray(length)
			val count = input?.read(buffer) ?: -1
			if (count > 0) buffer.copyOf(count) else byteArrayOf()
		} catch (e: Exception) {
			e.printStackTrace()
			byteArrayOf()
		}
	}

	fun close() {
		try { input?.close() } catch (e: Exception) { e.printStackTrace() }
		// Cleared even when close throws, so later reads give an empty array.
		input = null
	}
}
