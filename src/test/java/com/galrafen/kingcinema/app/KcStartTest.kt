/*
 * Starts the app the way the manifest declares it and drives the launcher activity through
 * Robolectric. It checks that the engine was started with impeller enabled, that platform channels
 * are registered, that a Dart-side call reaches its handler and replies, and that destroying the
 * activity unregisters the channels. Two further cases cover how the launcher forwards touches
 * once a coordinate is not finite, and which activities log timed lifecycle phases under
 * KC_AD_ACTIVITY.
 */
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
import android.view.MotionEvent
import android.view.View
import com.google.android.gms.ads.AdActivity
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** The start: KcApplication from the manifest, then its launcher activity, as the README runs it. */
@RunWith(RobolectricTestRunner::class)
class KcStartTest {
    @Test
    fun appStartsFromManifestAndRegistersChannels() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is KcApplication)
        // The activity class comes from the launch intent, not from a hard-coded class, so this
        // fails if the manifest's launcher changes.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(activityClass, launch).setup()
        val activity = controller.get() as MainActivity
        val engine = activity.flutterEngine
        val channels = engine.dartExecutor.registeredChannels()
        // These are the switches the engine was actually started with, after any renderer policy
        // rewrote them.
        val switches = FlutterInjector.instance().flutterLoader().flutterJNI.engineSwitches
        // Printed for diagnosis only; the assertions below do not use these lines.
        println("started: ${app.javaClass.name} -> ${activity.javaClass.name}")
        println("engine switches: $switches")
        println("channels: $channels")
        assertTrue(switches.contains("--enable-impeller=true"))
        assertTrue(channels.contains("kingcinema/network_change"))

        // Dart's side of a channel reaches the handler MainActivity registered, and the reply returns.
        var reply: Any? = null
        // Sends as Dart would, on the engine's binary messenger, so the call passes through
        // MainActivity's registered handler.
        MethodChannel(engine.dartExecutor.dart, "kingcinema/internal_dlna_cast")
            .invokeMethod("getState", null, object : MethodChannel.Result {
                override fun success(result: Any?) { reply = result }
                override fun error(code: String, message: String?, details: Any?) { reply = code }
                override fun notImplemented() { reply = "notImplemented" }
            })
        // The reply is delivered through the main looper, so it is only seen after the looper
        // idles.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(reply is Map<*, *>)

        controller.pause().stop().destroy()
        // Teardown must leave no channel handlers behind on the engine.
        assertEquals(emptyList<String>(), engine.dartExecutor.registeredChannels())
    }

    @Test
    fun launcherActivityForwardsFiniteTouchesAndCancelsAGestureOnNonFiniteInput() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val received = mutableListOf<String>()
        activity.setContentView(object : View(activity) {
            override fun onTouchEvent(event: MotionEvent): Boolean {
                received += "${MotionEvent.actionToString(event.actionMasked)} ${event.rawX},${event.rawY}"
                return true
            }
        })
        // Lets queued main-thread work run before the first touch is dispatched.
        shadowOf(Looper.getMainLooper()).idle()
        fun touch(action: Int, x: Float, y: Float) =
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

        touch(MotionEvent.ACTION_DOWN, 10f, 20f)
        touch(MotionEvent.ACTION_MOVE, 15f, 25f)
        touch(MotionEvent.ACTION_UP, 15f, 25f)
        assertEquals(listOf("ACTION_DOWN 10.0,20.0", "ACTION_MOVE 15.0,25.0", "ACTION_UP 15.0,25.0"), received)

        received.clear()
        touch(MotionEvent.ACTION_DOWN, 10f, 20f)
        // A NaN coordinate cancels the gesture: the view gets ACTION_CANCEL at 0,0 instead of the
        // move.
        touch(MotionEvent.ACTION_MOVE, Float.NaN, 20f)
        // After the cancel, further moves are not forwarded until a new ACTION_DOWN.
        touch(MotionEvent.ACTION_MOVE, 12f, 22f)
        assertEquals(listOf("ACTION_DOWN 10.0,20.0", "ACTION_CANCEL 0.0,0.0"), received)
    }

    @Test
    fun adActivityLifecycleIsTimedAndMainActivityIsNot() {
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        // MainActivity's lifecycle writes nothing under this tag.
        assertEquals(emptyList<String>(), ShadowLog.getLogsForTag("KC_AD_ACTIVITY"))

        val looper = shadowOf(Looper.getMainLooper())
        val ad = Robolectric.buildActivity(AdActivity::class.java).create()
        // The clock advances 100 ms before each phase, so the logged elapsed time grows by 100 per
        // phase, counted from creation at 0.
        listOf(ad::start, ad::resume, ad::pause, ad::stop, ad::destroy).forEach { phase ->
            looper.idleFor(Duration.ofMillis(100))
            phase()
        }
        assertEquals(
            listOf(
                "phase=created elapsed_ms=0 finishing=false destroyed=false",
                "phase=started elapsed_ms=100 finishing=false destroyed=false",
                "phase=resumed elapsed_ms=200 finishing=false destroyed=false",
                "phase=paused elapsed_ms=300 finishing=false destroyed=false",
                "phase=stopped elapsed_ms=400 finishing=false destroyed=false",
                "phase=destroyed elapsed_ms=500 finishing=false destroyed=true",
            ),
            ShadowLog.getLogsForTag("KC_AD_ACTIVITY").map { it.msg },
        )
    }
}
