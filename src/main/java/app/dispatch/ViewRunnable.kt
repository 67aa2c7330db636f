/*
 * Runs one of several actions on `target`, chosen by `kind`, using the same cast-per-branch
 * dispatch as the other runnables here. Kind 0 builds and starts a search view transition
 * animation. Kinds 1 to 6 each forward to one call or report a selector-launch error. Every other
 * kind shows the soft keyboard for a View target.
 */
package app.dispatch

import android.animation.AnimatorSet
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.L_2
import androidx.media3.common.util.ListenerSet
import androidx.media3.exoplayer.audio.AudioTrackAudioOutput
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.EglBase
import org.webrtc.ScreenCapturerAndroid

class ViewRunnable(@JvmField val target: Any, @JvmField val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                val transitionState = target as com.google.android.material.search.e_2
                // The listener is added before `start()`, so it observes the whole animation run.
                val animatorSet: AnimatorSet = transitionState.d(true)
                animatorSet.addListener(com.google.android.material.search.a_2(transitionState))
                animatorSet.start()
            }
            1 -> (target as AtomicBoolean).set(true)
            // The fixed argument 4 is passed along with the target list.
            2 -> L_2.c(target as ArrayList<*>, 4)
            3 -> AudioTrackAudioOutput.b(target as ListenerSet<*>)
            4 -> (target as EglBase.EglConnection).release()
            5 -> ScreenCapturerAndroid.a(target as ScreenCapturerAndroid)
            6 -> (target as t0.b_2).f.onError(
                e0.k_2("Failed to launch the selector UI. Hint: ensure the `context` parameter is an Activity-based context.")
            )
            else -> {
                // Any kind other than 0 to 6 lands here, so such a runnable needs a View target.
                val view = target as View
                val imm = ContextCompat.getSystemService(view.context, InputMethodManager::class.java)
                // The !! throws NullPointerException when the service is unavailable.
                imm!!.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }
}
