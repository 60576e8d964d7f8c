/*
 * Tests the plugin by starting a fresh host for each case through startApplinks, then driving
 * Robolectric shadows for audio devices, content streams, installed activities, the input method
 * and pinned shortcuts. Each test checks what the plugin returns, which activity or toast it
 * produced, or which emitSignal calls the spy recorded through signals. Because startApplinks
 * clears the plugin registry first, no test sees state left by another.
 */
package org.godotengine.applinks.plugin.android

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.pm.ShortcutManager
import android.content.res.Configuration
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.provider.OpenableColumns
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import org.godotengine.godot.plugin.GodotPluginRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowToast
import java.io.File

// Names each shared stream with a display name that has directories; opens no file itself.
class SharedFiles : ContentProvider() {
	override fun onCreate() = true
	/**
	 * Every query returns one row whatever the URI or projection, so the copy made by getData
	 * always takes this display name; the test expects only its last part, a.txt, in the cache
	 * directory.
	 */
	override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
		MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("games/a.txt")) }
	override fun getType(uri: Uri) = null
	/**
	 * The bytes of a shared stream come from registerInputStream on the shadow resolver, not from
	 * this provider.
	 */
	override fun openFile(uri: Uri, mode: String) = null
	override fun insert(uri: Uri, values: ContentValues?) = null
	override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
	override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ApplinksTest {

	private fun device(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()

	/**
	 * The plugin reads the launch intent, so each intent needs its own freshly started host.
	 */
	private fun dataFor(intent: Intent) = startApplinks(intent).first.getData()

	private fun cart(width: Int, height: Int) = File.createTempFile("cart", ".png").apply {
		val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
		bitmap.eraseColor(Color.BLUE)
		// createShortcutPinsCartWithCroppedIcon expects this red pixel at the top-left of the 192
		// by 192 icon, which pins down where the crop starts.
		bitmap.setPixel(16, 24, Color.RED)
		outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
	}.path

	@Test
	fun hostLoadsPlugin() {
		startApplinks()
		val plugin = GodotPluginRegistry.getPluginRegistry().getPlugin("applinks") as Applinks
		// The plugin declares exactly one signal.
		assertEquals(listOf("audio_route_changed"), plugin.pluginSignals.map { it.name })
	}

	@Test
	fun audioRouteChangedOnExternalAdditionsAndEveryRemoval() {
		val (applinks, activity) = startApplinks()
		val audio = shadowOf(activity.getSystemService(AudioManager::class.java))
		val speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
		val headset = device(AudioDeviceInfo.TYPE_WIRED_HEADSET)
		// The speaker is not external, so adding it emits nothing; the expected list below has one
		// entry for the headset's addition and one for each of the two removals, all carrying the
		// headset's id.
		audio.addOutputDevice(speaker, true)
		audio.addOutputDevice(headset, true)
		audio.removeOutputDevice(speaker, true)
		audio.removeOutputDevice(headset, true)
		val id = headset.id.toString()
		assertEquals(listOf(true, true, false).map { listOf("audio_route_changed", it, id) }, signals(applinks))
	}

	@Test
	fun externalAudioConnected() {
		val (applinks, activity) = startApplinks()
		val audio = shadowOf(activity.getSystemService(AudioManager::class.java))
		// Replaces every output device with the speaker alone, so no external device is left.
		audio.setOutputDevices(listOf(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)))
		assertFalse(applinks.isExternalAudioConnected())
		// The false argument adds the headset without notifying device callbacks; the check reads
		// the current device list.
		audio.addOutputDevice(device(AudioDeviceInfo.TYPE_WIRED_HEADSET), false)
		assertTrue(applinks.isExternalAudioConnected())
	}

	@Test
	fun getDataFromTextAndStream() {
		assertEquals("hello", dataFor(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "hello")))
		Robolectric.setupContentProvider(SharedFiles::class.java, "shared")
		val uri = Uri.parse("content://shared/1")
		// Supplies the bytes the resolver returns when the plugin opens this URI.
		shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(uri, "cart bytes".byteInputStream())
		val copy = dataFor(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri))!!
		assertEquals(File(RuntimeEnvironment.getApplication().cacheDir, "a.txt").path, copy)
		assertEquals("cart bytes", File(copy).readText())
		// No stream for the URI: no path, not the earlier copy.
		assertNull(dataFor(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://shared/2"))))
	}

	@Test
	fun getDataFromUri() {
		val documents = "content://com.android.externalstorage.documents/document/"
		// Document ids are URL-encoded: primary maps to the emulated storage root, any other
		// volume id maps under /storage, and an id with no path gives the volume root with a
		// trailing slash.
		val cases = mapOf(
			"primary%3AGames%2Fa.png" to "/storage/emulated/0/Games/a.png",
			"1234-ABCD%3Aa.png" to "/storage/1234-ABCD/a.png",
			"1234-ABCD" to "/storage/1234-ABCD/")
		cases.forEach { (id, path) -> assertEquals(path, dataFor(Intent(Intent.ACTION_VIEW, Uri.parse(documents + id)))) }
		// A URI outside the documents provider comes back unchanged as its string.
		assertEquals("https://example.com/a", dataFor(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/a"))))
		// A plain main intent carries no data, so the result is null.
		assertNull(startApplinks().first.getData())
	}

	@Test
	fun openAppSettingsFallsBackToDetails() {
		val (applinks, activity) = startApplinks()
		applinks.open_app_settings()
		val started = shadowOf(activity).nextStartedActivity
		assertEquals(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS, started.action)
		assertEquals("package:" + activity.packageName, started.dataString)
		// Only the details screen can start now.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
		val details = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "settings"; name = "Details" } }
		// Only the details intent for the same package URI resolves.
		shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.data), details)
		applinks.open_app_settings()
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
	}

	@Test
	fun physicalKeyboardOnlyWhenExposed() {
		val (applinks, activity) = startApplinks()
		val config = activity.resources.configuration
		// Both fields are set on the live configuration object, and the keyboard counts only when
		// it is QWERTY and not hidden.
		config.keyboard = Configuration.KEYBOARD_QWERTY
		config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO
		assertTrue(applinks.hasPhysicalKeyboard())
		config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_YES
		assertFalse(applinks.hasPhysicalKeyboard())
	}

	@Test
	fun hideKeyboard() {
		val (applinks, activity) = startApplinks()
		val imm = activity.getSystemService(InputMethodManager::class.java)!!
		// The soft keyboard is shown first so that the test can see hide_keyboard turn it off.
		imm.showSoftInput(activity.window.decorView, 0)
		applinks.hide_keyboard()
		assertFalse(shadowOf(imm).isSoftInputVisible)
	}

	@Test
	fun pipesCarryBytesAndRejectUnknownIds() {
		val applinks = startApplinks().first
		val path = File.createTempFile("pipe", ".bin").path
		// A path that cannot be opened gives -1 and no id.
		assertEquals(-1, applinks.pipe_open("/missing/pipe", 0))
		val writer = applinks.pipe_open(path, 1)
		// Mode 1 opens for writing and mode 0 for reading; the first id in a fresh host is 1.
		assertEquals(1, writer)
		assertTrue(applinks.pipe_write(writer, "hello".toByteArray()))
		applinks.pipe_close(writer)
		val reader = applinks.pipe_open(path, 0)
		// One read of up to 64 bytes returns just the five written.
		assertEquals("hello", String(applinks.pipe_read(reader, 64)))
		applinks.pipe_close(reader)
		// Closed ids are unknown ids.
		assertEquals(0, applinks.pipe_read(reader, 64).size)
		assertFalse(applinks.pipe_write(writer, byteArrayOf(1)))
		// Closing an id that was never issued must not throw.
		applinks.pipe_close(99)
	}

	@Test
	fun createShortcutPinsCartWithCroppedIcon() {
		val (applinks, activity) = startApplinks()
		val path = cart(160, 160)
		applinks.create_shortcut("Game", path)
		val shortcut = activity.getSystemService(ShortcutManager::class.java)!!.pinnedShortcuts.single()
		val intent = shortcut.intent!!
		val icon = shortcut.icon!!.bitmap
		// The shortcut id is built from the hash of the cart path, and the intent opens the cart
		// file through the game's launcher activity.
		assertEquals(
			listOf("cart_" + path.hashCode(), "Game", Intent.ACTION_VIEW, Uri.fromFile(File(path)), "com.godot.game.GodotAppLauncher"),
			listOf(shortcut.id, shortcut.shortLabel, intent.action, intent.data, intent.component!!.className))
		assertEquals("Shortcut created for Game", ShadowToast.getTextOfLatestToast())
		assertEquals(listOf(192, 192, Color.RED), listOf(icon.width, icon.height, icon.getPixel(0, 0)))
	}

	@Test
	fun createShortcutIconFallbacks() {
		val (applinks, activity) = startApplinks()
		val shortcuts = activity.getSystemService(ShortcutManager::class.java)!!
		applinks.create_shortcut("Small", cart(100, 100))
		// A 100 by 100 cart keeps its size rather than being scaled up to 192.
		assertEquals(100, shortcuts.pinnedShortcuts.single().icon!!.bitmap.width)
		applinks.create_shortcut("Text", File.createTempFile("cart", ".txt").path)
		// A file that does not decode as an image still gets pinned, only without an icon.
		assertNull(shortcuts.pinnedShortcuts.single { it.shortLabel == "Text" }.icon)
		shadowOf(shortcuts).setIsRequestPinShortcutSupported(false)
		applinks.create_shortcut("Unsupported", cart(160, 160))
		// With pinning unsupported, nothing new is pinned and no toast is shown, so both counts
		// stay at 2.
		assertEquals(2, shortcuts.pinnedShortcuts.size)
		assertEquals(2, ShadowToast.shownToastCount())
	}
}
