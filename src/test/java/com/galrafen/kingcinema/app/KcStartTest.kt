package com.galrafen.kingcinema.app

import android.app.Activity
import org.robolectric.RuntimeEnvironment
import io.flutter.FlutterInjector
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/** The start: KcApplication from the manifest, then its launcher activity, as the README runs it. */
@RunWith(RobolectricTestRunner::class)
class KcStartTest {
    @Test
    fun appStartsFromManifestAndRegistersChannels() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is KcApplication)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(activityClass, launch).setup()
        val activity = controller.get() as MainActivity
        val engine = activity.flutterEngine
        val channels = engine.dartExecutor.registeredChannels()
        val switches = FlutterInjector.instance().flutterLoader().flutterJNI.engineSwitches
        println("started: ${app.javaClass.name} -> ${activity.javaClass.name}")
        println("engine switches: $switches")
        println("channels: $channels")
        assertTrue(switches.contains("--enable-impeller=true"))
        assertTrue(channels.contains("kingcinema/network_change"))

        // Dart's side of a channel reaches the handler MainActivity registered, and the reply returns.
        var reply: Any? = null
        MethodChannel(engine.dartExecutor.dart, "kingcinema/internal_dlna_cast")
            .invokeMethod("getState", null, object : MethodChannel.Result {
                override fun success(result: Any?) { reply = result }
                override fun error(code: String, message: String?, details: Any?) { reply = code }
                override fun notImplemented() { reply = "notImplemented" }
            })
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(reply is Map<*, *>)

        controller.pause().stop().destroy()
        assertEquals(emptyList<String>(), engine.dartExecutor.registeredChannels())
    }
}
