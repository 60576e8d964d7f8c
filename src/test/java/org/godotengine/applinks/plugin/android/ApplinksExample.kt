package org.godotengine.applinks.plugin.android

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ShortcutManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.provider.DocumentsContract
import android.view.inputmethod.InputMethodManager
import org.godotengine.godot.Godot
import org.godotengine.godot.GodotHost
import org.godotengine.godot.plugin.GodotPluginRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mockingDetails
import org.mockito.Mockito.spy
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowToast
import java.io.File

// Starts the host as a Godot app does: the game's activity with its launch intent, then
// Godot(activity).onCreate(host), whose registry creates Applinks from the manifest, then the
// engine's onGodotMainLoopStarted(). The registry is a static singleton: it is cleared first.
fun startApplinks(intent: Intent = Intent(Intent.ACTION_MAIN)): Pair<Applinks, Activity> {
	GodotPluginRegistry::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
	val activity = Robolectric.buildActivity(Activity::class.java, intent).setup().get()
	// The device's external storage documents provider, which DocumentsContract looks up.
	val documents = ComponentName("com.android.externalstorage", "com.android.externalstorage.ExternalStorageProvider")
	shadowOf(activity.packageManager).apply {
		addProviderIfNotPresent(documents).authority = "com.android.externalstorage.documents"
		addIntentFilterForProvider(documents, IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
	}
	val godot = Godot(activity)
	godot.onCreate(object : GodotHost {
		override fun getActivity() = activity
		override fun getGodot() = godot
	})
	// The engine's native side, which receives signals, can't load off a device; a Mockito spy of
	// the plugin stands for it and records each emitSignal call.
	val applinks = spy(GodotPluginRegistry.getPluginRegistry().getPlugin("applinks") as Applinks)
	applinks.onGodotMainLoopStarted()
	return Pair(applinks, activity)
}

// The arguments of each emitSignal call the plugin has made.
fun signals(applinks: Applinks) = mockingDetails(applinks).invocations
	.filter { it.method.name == "emitSignal" }.map { it.arguments.toList() }

// Runs every job as a GDScript would and prints each result; the README names the inputs.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ApplinksExample {

	@Test
	fun run() {
		val input = { name: String -> System.getProperty("applinks.$name") }
		// The first property set wins: text before stream before uri. With none, a plain launch
		// intent gives getData no input.
		val intent = when {
			input("text") != null -> Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, input("text"))
			// A stream path is sent as a file URI, not a content URI.
			input("stream") != null -> Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(input("stream"))))
			input("uri") != null -> Intent(Intent.ACTION_VIEW, Uri.parse(input("uri")))
			else -> Intent(Intent.ACTION_MAIN)
		}
		val (applinks, activity) = startApplinks(intent)
		println("getData: ${applinks.getData()}")
		println("hasPhysicalKeyboard: ${applinks.hasPhysicalKeyboard()}")
		val audio = shadowOf(activity.getSystemService(AudioManager::class.java))
		val headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()
		println("isExternalAudioConnected: ${applinks.isExternalAudioConnected()}")
		// The true flag notifies the audio device callbacks. That is what makes the plugin emit
		// the signals printed below.
		audio.addOutputDevice(headset, true)
		println("isExternalAudioConnected with a wired headset: ${applinks.isExternalAudioConnected()}")
		// Removed again so the headset stays out of later steps. The removal is notified too, so
		// it also appears among the printed signals.
		audio.removeOutputDevice(headset, true)
		signals(applinks).forEach { println("signal: $it") }
		applinks.open_app_settings()
		shadowOf(activity).nextStartedActivity.let { println("open_app_settings: ${it.action} ${it.data}") }
		val imm = activity.getSystemService(InputMethodManager::class.java)!!
		// The soft keyboard is shown first so hide_keyboard has something to hide. A printed false
		// means it was hidden.
		imm.showSoftInput(activity.window.decorView, 0)
		applinks.hide_keyboard()
		println("hide_keyboard, soft keyboard still shown: ${shadowOf(imm).isSoftInputVisible}")
		// Mode 1 opens for writing, 0 for reading. The writer is closed before the same path is
		// opened again for reading.
		input("pipe")?.let { path ->
			val writer = applinks.pipe_open(path, 1)
			// A missing message writes zero bytes.
			println("pipe_open $writer, pipe_write ${applinks.pipe_write(writer, input("message").orEmpty().toByteArray())}")
			applinks.pipe_close(writer)
			val reader = applinks.pipe_open(path, 0)
			// A single read of at most 4096 bytes, so a longer message is printed cut short.
			println("pipe_open $reader, pipe_read ${String(applinks.pipe_read(reader, 4096))}")
			applinks.pipe_close(reader)
		}
		input("cart")?.let { cart ->
			applinks.create_shortcut(input("label") ?: "Cart", cart)
			activity.getSystemService(ShortcutManager::class.java)!!.pinnedShortcuts.forEach {
				val icon = it.icon?.bitmap
				// When the cart gives no icon, the icon fields print as null.
				println("pinned: ${it.id} ${it.shortLabel} ${it.intent?.action} ${it.intent?.data} ${it.intent?.component?.className} icon ${icon?.width}x${icon?.height}")
			}
			println("toast: ${ShadowToast.getTextOfLatestToast()}")
		}
	}
}
