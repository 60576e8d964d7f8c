/*
 * A Godot Android plugin that gives game scripts several device services. It reports whether
 * headphones or other external audio outputs are connected, and emits a signal when outputs are
 * added or removed. It returns the data or shared content from the intent that launched the
 * activity. It also opens the app's settings pages, checks or hides the keyboard, passes numbered
 * pipe handles to PipeReader and PipeWriter, and pins launcher shortcuts with icons taken from the
 * cart image. The audio callback is registered only after the Godot main loop starts, and until
 * then isExternalAudioConnected returns false.
 */
package org.godotengine.applinks.plugin.android

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.Icon
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.provider.Settings
import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap

class Applinks(godot: Godot) : GodotPlugin(godot) {

	/**
	 * Set only by setupAudioListener; while it is null, isExternalAudioConnected answers false.
	 */
	private var audioManager: AudioManager? = null
	/**
	 * Readers and writers share one id sequence, so any given id is found in at most one of the
	 * two maps.
	 */
	private val pipeReaders = ConcurrentHashMap<Int, PipeReader>()
	private val pipeWriters = ConcurrentHashMap<Int, PipeWriter>()
	/**
	 * Advanced on every pipe_open call, including failed ones, so ids are not reused after a
	 * close.
	 */
	private var pipeIdCounter = 0

	override fun getPluginName() = "applinks"

	/**
	 * The signal carries whether an external output is present, plus the comma-joined ids of the
	 * devices that changed.
	 */
	override fun getPluginSignals(): Set<SignalInfo> = mutableSetOf(
		SignalInfo("audio_route_changed", Boolean::class.javaObjectType, String::class.java)
	)

	override fun onGodotMainLoopStarted() {
		super.onGodotMainLoopStarted()
		setupAudioListener()
	}

	private fun setupAudioListener() {
		activity?.let { act ->
			audioManager = act.getSystemService(Context.AUDIO_SERVICE) as AudioManager
			audioManager?.registerAudioDeviceCallback(object : AudioDeviceCallback() {
				override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
					// Additions emit only when an added device is external, but removals always
					// emit. The flag is re-read from the current outputs, so unplugging one of two
					// headsets still reports true.
					if (isExternalDevice(addedDevices)) {
						val deviceIds = addedDevices.joinToString(",") { it.id.toString() }
						emitSignal("audio_route_changed", true, deviceIds)
					}
				}
				override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
					emitSignal("audio_route_changed", isExternalAudioConnected(), removedDevices.joinToString(",") { it.id.toString() })
				}
			}, null)
		}
	}

	private fun isExternalDevice(devices: Array<out AudioDeviceInfo>): Boolean {
		// Built-in speakers, earpieces and output types not listed here do not count as external.
		val externalTypes = listOf(
			AudioDeviceInfo.TYPE_WIRED_HEADSET,
			AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
			AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
			AudioDeviceInfo.TYPE_USB_DEVICE,
			AudioDeviceInfo.TYPE_USB_HEADSET
		)
		return devices.any { it.type in externalTypes }
	}

	@UsedByGodot
	fun isExternalAudioConnected(): Boolean {
		val devices = audioManager?.getDevices(AudioManager.GET_DEVICES_OUTPUTS) ?: return false
		return isExternalDevice(devices)
	}

	@UsedByGodot
	fun getData(): String? {
		val act = activity ?: return null
		val intent = act.intent ?: return null

		// For a share intent, an attached stream wins over text. The stream is copied into the
		// cache so the caller gets a plain file path. If the intent has neither, it falls through
		// to the data URI.
		if (intent.action == Intent.ACTION_SEND) {
			val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
			if (uri != null) return copyToCache(uri)
			val text = intent.getStringExtra(Intent.EXTRA_TEXT)
			if (text != null) {
				return text
			}
		}

		// Returns null when the intent has no data at all, because dataString is then null too.
		return intent.data?.let { resolve_content_uri(it) } ?: intent.dataString
	}

	private fun copyToCache(uri: Uri): String? {
		val act = activity ?: return null
		val resolver = act.contentResolver
		// Used when the provider gives no display name or the query throws.
		var fileName = "shared_file"
		try {
			resolver.query(uri, null, null, null, null)?.use {
				if (it.moveToFirst()) {
					val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
					if (nameIndex >= 0) fileName = it.getString(nameIndex)
				}
			}
		} catch (e: Exception) { e.printStackTrace() }

		// Keep only the last path segment so the copy stays inside the cache directory
		val destFile = File(act.cacheDir, File(fileName).name)
		try {
			// A null stream returns null. Otherwise the copy overwrites any earlier cached file
			// with the same name.
			resolver.openInputStream(uri)?.use { input ->
				FileOutputStream(destFile).use { output ->
					input.copyTo(output)
				}
			} ?: return null
			return destFile.absolutePath
		} catch (e: Exception) {
			e.printStackTrace()
			return null
		}
	}

	@UsedByGodot
	fun open_app_settings() {
		val act = activity ?: return
		// On Android S and later, the open-by-default page is tried first. If starting it throws,
		// the general app details page is opened instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			try {
				val intent = Intent(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS)
				intent.data = Uri.parse("package:" + act.packageName)
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				act.startActivity(intent)
				return
			} catch (e: Exception) { e.printStackTrace() }
		}
		try {
			val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
			intent.data = Uri.parse("package:" + act.packageName)
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			act.startActivity(intent)
		} catch (e: Exception) { e.printStackTrace() }
	}

	@UsedByGodot
	fun hasPhysicalKeyboard(): Boolean {
		val act = activity ?: return false
		val config = act.resources.configuration
		// A keyboard that is attached but slid closed reports HARDKEYBOARDHIDDEN_YES, so this
		// returns false.
		return config.keyboard != Configuration.KEYBOARD_NOKEYS && config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO
	}

	@UsedByGodot
	fun hide_keyboard() {
		val act = activity ?: return
		// Uses the decor view when nothing has focus, so a window token is still available.
		val view = act.currentFocus ?: act.window.decorView
		val imm = act.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
		imm?.hideSoftInputFromWindow(view.windowToken, 0)
	}

	private fun resolve_content_uri(uri: Uri): String {
		val act = activity ?: return uri.toString()
		// Only external-storage document URIs are mapped to paths. For example,
		// "primary:Download/a.txt" becomes "/storage/emulated/0/Download/a.txt" and "ABCD-1234:x"
		// becomes "/storage/ABCD-1234/x". Other URIs come back as their string form.
		if (DocumentsContract.isDocumentUri(act, uri)) {
			if (uri.authority == "com.android.externalstorage.documents") {
				val docId = DocumentsContract.getDocumentId(uri)
				// Splits on every colon, so a path that contains a colon is cut at its second
				// colon.
				val split = docId.split(":")
				val type = split[0]
				val path = if (split.size > 1) split[1] else ""
				if ("primary".equals(type, ignoreCase = true)) return "/storage/emulated/0/$path"
				return "/storage/$type/$path"
			}
		}
		return uri.toString()
	}

	@UsedByGodot
	fun pipe_open(path: String, mode: Int): Int {
		// Mode 0 opens a reader and any other mode opens a writer. A failed open returns -1 and
		// stores nothing.
		val id = pipeIdCounter++
		if (mode == 0) {
			val reader = PipeReader(path)
			if (reader.open()) {
				pipeReaders[id] = reader
				return id
			}
		} else {
			val writer = PipeWriter(path)
			if (writer.open()) {
				pipeWriters[id] = writer
				return id
			}
		}
		return -1
	}

	@UsedByGodot
	fun pipe_read(id: Int, length: Int): ByteArray {
		// Unknown or already closed ids give an empty array here and false in pipe_write, not an
		// exception.
		val reader = pipeReaders[id] ?: return byteArrayOf()
		return reader.read(length)
	}

	@UsedByGodot
	fun pipe_write(id: Int, data: ByteArray): Boolean {
		val writer = pipeWriters[id] ?: return false
		return writer.write(data)
	}

	@UsedByGodot
	fun pipe_close(id: Int) {
		// Removes from both maps so the caller does not need to know the pipe's direction.
		pipeReaders.remove(id)?.close()
		pipeWriters.remove(id)?.close()
	}

	@UsedByGodot
	fun create_shortcut(label: String, cartPath: String) {
		val act = activity ?: return
		Log.d("Applinks", "create_shortcut called: $label, $cartPath")

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			Log.w("Applinks", "ShortcutManager requires Android O or higher")
			return
		}

		val shortcutManager = act.getSystemService(ShortcutManager::class.java)
		if (shortcutManager == null || !shortcutManager.isRequestPinShortcutSupported) {
			Log.w("Applinks", "Pin shortcut not supported")
			return
		}

		// Shortcut id derived from the cart path
		val shortcutId = "cart_" + cartPath.hashCode()
		// The same cart path always gives the same id, so repeated calls for one cart use one
		// shortcut id.
		Log.d("Applinks", "Using shortcutId: $shortcutId")

		val intent = Intent(Intent.ACTION_VIEW).apply {
			// The shortcut launches this package's launcher activity with a file URI for the cart.
			setClassName(act.packageName, "com.godot.game.GodotAppLauncher")
			addCategory(Intent.CATEGORY_DEFAULT)
			data = Uri.fromFile(File(cartPath))
			addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
		}

		var icon: Icon? = null
		try {
			val bitmap = BitmapFactory.decodeFile(cartPath)
			if (bitmap != null) {
				// The thresholds are 16+128 and 24+128, which keeps the 128x128 crop inside the
				// image.
				if (bitmap.width >= 144 && bitmap.height >= 152) {
					// Crop the 128x128 icon area at (16, 24)
					val cartIconBitmap = Bitmap.createBitmap(bitmap, 16, 24, 128, 128)
		
					// Create 192x192 ARGB_8888 bitmap
					val adaptiveBitmap = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888)
					val canvas = Canvas(adaptiveBitmap)
		
					// Fill background with color from singular pixel at (0,0)
					val bgColor = cartIconBitmap.getPixel(0, 0)
					canvas.drawColor(bgColor)
			
					// Draw cropped icon at the centre
					val offset = (192 - 128) / 2f
					canvas.drawBitmap(cartIconBitmap, offset, offset, null)

					icon = Icon.createWithAdaptiveBitmap(adaptiveBitmap)
					Log.d("Applinks", "Adaptive icon created with safe-zone padding")
				} else {
					// Smaller images are used whole, with no padding or background fill.
					icon = Icon.createWithAdaptiveBitmap(bitmap)
					Log.d("Applinks", "Adaptive icon created from full bitmap (too small to crop)")
				}
			} else {
				Log.w("Applinks", "Could not decode bitmap from $cartPath")
			}
		} catch (e: Exception) {
			Log.e("Applinks", "Error creating icon", e)
		}


		val builder = ShortcutInfo.Builder(act, shortcutId)
			.setShortLabel(label)
			.setLongLabel(label)
			.setIntent(intent)
		
		// If decoding fails or throws, the shortcut is still pinned with no custom icon.
		if (icon != null) {
			builder.setIcon(icon)
		}

		val shortcut = builder.build()

		val result = shortcutManager.requestPinShortcut(shortcut, null)
		Log.d("Applinks", "requestPinShortcut result: $result")
		
		// Confirm the accepted pin request to the user
		if (result) {
			// Toast is created inside runOnUiThread so that it runs on the activity's main thread.
			act.runOnUiThread {
				Toast.makeText(act, "Shortcut created for $label", Toast.LENGTH_SHORT).show()
			}
		}
	}
}
