package org.godotengine.applinks.plugin.android

import java.io.FileOutputStream

class PipeWriter(private val path: String) {

	private var output: FileOutputStream? = null

	fun open(): Boolean {
		return try {
			// FileOutputStream creates the file or truncates an existing one, so opening a writer
			// discards what the path held.
			output = FileOutputStream(path)
			true
		} catch (e: Exception) {
			e.printStackTrace()
			false
		}
	}

	fun write(data: ByteArray): Boolean {
		// All of data is written and flushed; a writer that is not open or any error gives false.
		return try {
			val stream = output ?: return false
			stream.write(data)
			stream.flush()
			true
		} catch (e: Exception) {
			e.printStackTrace()
			false
		}
	}

	fun close() {
		try { output?.close() } catch (e: Exception) { e.printStackTrace() }
		// Cleared even when close throws, so later writes give false.
		output = null
	}
}
