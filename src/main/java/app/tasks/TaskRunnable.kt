/*
 * Runs one deferred action, chosen by an integer code, on the payload object given at
 * construction. run casts data to the type its code expects, so a payload that does not match its
 * code fails with ClassCastException only when the runnable executes. Several codes pass the
 * payload to a static helper on its own class. Code 0 runs its logic inline, code 3 quits a
 * thread, and code 9 and the fallback both report a selector-launch failure to an error callback.
 */
package app.tasks

import android.content.Context
import android.os.HandlerThread

import androidx.media3.common.audio.AudioBecomingNoisyManager
import androidx.media3.exoplayer.audio.AudioCapabilitiesReceiver
import androidx.media3.exoplayer.dash.offline.b_2
import androidx.profileinstaller.c_2

import com.cloudwebrtc.webrtc.audio.AudioSwitchManager
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.material.sidesheet.SideSheetBehavior

import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry

import org.webrtc.EglBase10Impl
import org.webrtc.SurfaceTextureHelper

/**
 * Runs one of several deferred actions on [data], selected by [type].
 */
public class TaskRunnable(
    public val data: Any?,
    public val type: Int,
) : Runnable {
    override fun run() {
        // The branches are not in numeric order. Any code not listed, including negative codes and
        // codes of 10 or more, reaches the else branch, which needs a q0.a_2 payload.
        when (type) {
            0 -> {
                val runnable = data as SideSheetBehavior.d_2
                // b is cleared before either branch runs, so it ends up false even when neither
                // call below happens.
                runnable.b = false
                // If D exists and its h() is true, a is called with the field a. Otherwise x runs
                // only when C equals 2, and any other state does nothing more.
                if (runnable.`this$0`.D != null &&
                    runnable.`this$0`.D!!.h()
                ) {
                    runnable.a(runnable.a)
                } else if (runnable
                        .`this$0`
                        .C == 2
                ) {
                    runnable
                        .`this$0`
                        .x(
                            runnable.a,
                        )
                }
            }

            1 -> AudioBecomingNoisyManager.a(data as AudioBecomingNoisyManager)
            2 -> AudioCapabilitiesReceiver.a(data as AudioCapabilitiesReceiver)
            4 -> AudioSwitchManager.d(data as AudioSwitchManager)
            5 ->
                c_2.b(
                    data as Context,
                    b_2(),
                    c_2.a,
                    false,
                )
            6 -> FlutterFirebasePluginRegistry.a(data as TaskCompletionSource<*>)
            // Code 9 and the else branch send the same message, but through different error
            // factories (k_2 and r_2). The callback is reached through the field f here and
            // through g() below.
            9 ->
                (data as p0.a_2)
                    .f
                    .onError(
                        e0.k_2(
                            "Failed to launch the selector UI. Hint: ensure the `context` " +
                                "parameter is an Activity-based context.",
                        ),
                    )
            // quit stops the thread's looper, and messages still queued are not processed.
            3 -> (data as HandlerThread).quit()
            8 -> SurfaceTextureHelper.g(data as SurfaceTextureHelper)
            7 -> EglBase10Impl.EglConnection.b(data as EglBase10Impl.EglConnection)
            else -> {
                val runnable = data as q0.a_2
                val message =
                    "Failed to launch the selector UI. Hint: ensure the `context` parameter is " +
                        "an Activity-based context."
                runnable.g().onError(e0.r_2(message))
            }
        }
    }
}
