/*
 * Runs one queued UI or media action on the target, with the branch chosen by kind. Kind 0 and the
 * final fallback both show the soft keyboard, kind 5 reports a failed selector launch, and the
 * remaining kinds hand the target to a library call.
 */
package api

import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.inputmethod.InputMethodManager

import androidx.core.content.ContextCompat
import androidx.media3.exoplayer.dash.DashMediaSource

import com.google.android.material.search.SearchView
import com.ryanheise.just_audio.AudioPlayer

import credentialerrors.GeneralCredentialError
import launcher.LaunchController
import viewutil.ChannelHandler
import viewutil.ViewHelpers

import io.flutter.plugin.common.MethodChannel

import org.webrtc.EglBase
import org.webrtc.ScreenCapturerAndroid

/** Runnable whose action on [target] is picked by [kind]. */
class ViewActionRunnable(@JvmField val target: Any?, @JvmField val kind: Int) : Runnable {

    override fun run() {
        if (kind == 0) {
            val searchView = target as SearchView
            val view: View = searchView.E
            // The focus event is sent only when focus was actually granted, so a refused focus
            // request announces nothing.
            if (view.requestFocus()) {
                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
            }
            // When U is set and an insets controller is found, the keyboard is shown through it
            // and the input method manager path is skipped. If U is unset or no controller exists,
            // control falls to the manager call below.
            if (searchView.U) {
                val insetsController: ChannelHandler? = ViewHelpers.getInsetsController(view)
                if (insetsController != null) {
                    insetsController.impl.showKeyboard()
                    return
                }
            }
            // SHOW_IMPLICIT: a request for the keyboard that was not made explicitly by the user.
            ContextCompat.getSystemService(view.context, InputMethodManager::class.java).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
            return
        }
        if (kind == 1) {
            DashMediaSource.b(target as DashMediaSource)
            return
        }
        if (kind == 2) {
            AudioPlayer.c(target as MethodChannel.Result)
            return
        }
        if (kind == 3) {
            (target as EglBase.EglConnection).release()
            return
        }
        if (kind == 4) {
            ScreenCapturerAndroid.a(target as ScreenCapturerAndroid)
            return
        }
        // Kind 5 reports the failure through the controller's callback instead of throwing. Any
        // kind above 5 or below 0 reaches the else branch and treats the target as a View.
        if (kind == 5) {
            val launchController = target as LaunchController
            launchController.callback.onError(GeneralCredentialError("Failed to launch the selector UI. Hint: ensure the `context` parameter is an Activity-based context."))
        } else {
            val view = target as View
            ContextCompat.getSystemService(view.context, InputMethodManager::class.java).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }
    }
}
