/*
 * Runs one of several unrelated actions on `target`, chosen by the integer `kind` given at
 * construction. Each branch casts `target` to the type it needs, so a caller must pair each kind
 * with a target of that type or `run()` throws ClassCastException. Kind 0 focuses a search view's
 * text field and then opens input for it. Kinds 1 to 15 each forward to a single method on a
 * media, WebRTC, activity, Flutter or credential class. Any other kind reports a "No provider data
 * returned." error to the target's `f` callback.
 */
package app.dispatch

import Y.Y_2
import android.view.accessibility.AccessibilityEvent
import android.view.inputmethod.InputMethodManager
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl
import androidx.media3.common.audio.AudioBecomingNoisyManager
import androidx.media3.exoplayer.hls.HlsSampleStreamWrapper
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import com.cloudwebrtc.webrtc.audio.AudioSwitchManager
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer
import com.llfbandit.record.record.encoder.MediaCodecEncoder
import com.galrafen.kingcinema.app.KcNetworkChangeMonitor
import com.galrafen.kingcinema.app.MainActivity
import io.flutter.plugin.platform.PlatformViewsController
import java.nio.ByteBuffer
import o.M_2
import org.webrtc.EglBase14Impl
import org.webrtc.RenderSynchronizer
import org.webrtc.YuvConverter

/**
 * Both fields are public and fixed for the life of the instance, so one instance always runs the
 * same branch.
 */
class ActionRunnable(@JvmField val target: Any, @JvmField val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                val searchView = target as com.google.android.material.search.SearchView
                val editText = searchView.E
                // The focus accessibility event is sent only when focus was actually gained.
                if (editText.requestFocus()) {
                    editText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
                }
                // When the view's `U` flag is set and `Y_2.h` returns a helper for the edit text,
                // the helper handles input and the method returns early. Otherwise, including when
                // no helper is found, the InputMethodManager path below runs.
                if (searchView.U) {
                    val helper = Y_2.h(editText)
                    if (helper != null) {
                        helper.a.e()
                        return
                    }
                }
                // The manager is looked up from the edit text's own context, not the search
                // view's.
                val imm = ContextCompat.getSystemService(editText.context, InputMethodManager::class.java)
                // The !! throws NullPointerException when the service is unavailable, unlike the
                // hide path, which tolerates it.
                imm!!.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
            }
            1 -> AudioBecomingNoisyManager.b(target as AudioBecomingNoisyManager)
            2 -> (target as HlsSampleStreamWrapper.Callback).onPrepared()
            3 -> DefaultTrackSelector.c(target as DefaultTrackSelector)
            4 -> AudioSwitchManager.f(target as AudioSwitchManager)
            5 -> WorkInitializer.b(target as WorkInitializer)
            6 -> MediaCodecEncoder.c(target as MediaCodecEncoder)
            7 -> KcNetworkChangeMonitor.kc(target as KcNetworkChangeMonitor)
            8 -> MainActivity.lambda_mainLooperHandler_1(target as MainActivity)
            9 -> ComponentActivity.h(target as ComponentActivity)
            10 -> PlatformViewsController.b(target as PlatformViewsController)
            // This is the only branch whose target is a generic `d0.o_2` instance rather than an
            // object of the called class.
            11 -> CredentialProviderPlayServicesImpl.`$r8$lambda$27hAKj8hhFiHQnNA1lTKsiG_Oxw`(
                target as d0.o_2<d0.c_2, e0.g_2>
            )
            12 -> (target as M_2).c(false)
            13 -> EglBase14Impl.EglConnection.a(target as EglBase14Impl.EglConnection)
            14 -> RenderSynchronizer.a(target as RenderSynchronizer)
            // Here the target is a ByteBuffer passed straight to `YuvConverter.a`, not a
            // YuvConverter.
            15 -> YuvConverter.a(target as ByteBuffer)
            else -> (target as t0.b_2).f.onError(e0.k_2("No provider data returned."))
        }
    }
}
