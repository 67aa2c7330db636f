/*
 * Runs one queued action on the target, chosen by kind: hiding the keyboard, loading an emoji
 * font, detaching a view, publishing media-session state, or forwarding into library calls. The
 * longest branch loads the emoji font on the calling thread. It fetches font info, builds a
 * typeface and a memory-mapped metadata table, then hands the result or any error to the callback
 * held under the loader's lock. Kind 7 publishes playback state and, while a handler is present,
 * posts the notifier's runnable again after one second. Any unmatched kind, including 9, ends in
 * the picker error path.
 */
package api

import android.graphics.Typeface
import android.os.Handler
import android.os.Trace
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.inputmethod.InputMethodManager

import androidx.media3.common.Player
import androidx.core.content.ContextCompat
import androidx.media3.exoplayer.dash.DashMediaSource

import com.google.android.material.search.SearchView
import com.ryanheise.audioservice.AudioService
import com.galrafen.kingcinema.app.MainActivity

import credentialerrors.GeneralCredentialError
import lambdas.Action
import metadata.MetadataTable
import picker.PickerController
import tracing.TraceNames
import typefaces.FontFiles
import typefaces.TypefaceHelpers
import viewutil.ChannelHandler
import viewutil.ViewHelpers
import views.ViewWrapper

import java.nio.MappedByteBuffer

import kotlin.jvm.internal.A_2

import org.webrtc.SurfaceTextureHelper

/** Runnable whose action on [target] is picked by [kind]. */
class DispatchRunnable(@JvmField val target: Any?, @JvmField val kind: Int) : Runnable {

    override fun run() {
        if (kind == 0) {
            val searchView = target as SearchView
            val view: View = searchView.E
            // Focus is cleared from the text view and then moved to O when O is non-null, so the
            // text view is unfocused before the keyboard is hidden.
            view.clearFocus()
            val focusTarget: View? = searchView.O
            focusTarget?.requestFocus()
            // This mirrors the show path: the insets controller is used when U is set and a
            // controller is found. Otherwise the input method manager hides by window token, and a
            // missing manager means nothing happens.
            if (searchView.U) {
                val insetsController: ChannelHandler? = ViewHelpers.getInsetsController(view)
                if (insetsController != null) {
                    insetsController.impl.hideKeyboard()
                    return
                }
            }
            val inputMethodManager: InputMethodManager? = ContextCompat.getSystemService(view.context, InputMethodManager::class.java)
            inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
            return
        }
        if (kind == 1) {
            val loader = target as androidx.emoji2.text.g_2.b_2
            // The h callback is checked under lock d; when it is null the branch returns before
            // any font work.
            synchronized(loader.d) {
                if (loader.h == null) {
                    return
                }
            }
            try {
                val fontInfo = loader.c()
                val resultCode = fontInfo.resultCode
                if (resultCode == 2) {
                    synchronized(loader.d) {}
                }
                // Any result code other than 0, including 2, becomes an exception that the catch
                // below delivers to the callback's error method.
                if (resultCode != 0) {
                    throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
                }
                // Trace sections nest: the outer buildTypeface section closes last, and each inner
                // section is closed in its own finally, so an exception never leaves a section
                // open.
                val metadataRepo = try {
                    Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                    val context = loader.a
                    val fontInfos = arrayOf(fontInfo)
                    Trace.beginSection(TraceNames.sectionName("TypefaceCompat.createFromFontInfo"))
                    val typeface: Typeface? = try {
                        TypefaceHelpers.impl.createFromFontInfo(context, fontInfos, 0)
                    } finally {
                        Trace.endSection()
                    }
                    val buffer: MappedByteBuffer? = FontFiles.mmap(loader.a, fontInfo.uri)
                    // Both the typeface and the mapped buffer are required; either being null
                    // fails the load with the same message.
                    if (buffer == null || typeface == null) {
                        throw RuntimeException("Unable to open file.")
                    }
                    try {
                        Trace.beginSection("EmojiCompat.MetadataRepo.create")
                        androidx.emoji2.text.h_2(typeface, MetadataTable.fromBuffer(buffer))
                    } finally {
                        Trace.endSection()
                    }
                } finally {
                    Trace.endSection()
                }
                // The callback is read again under the lock at delivery time. b() runs after
                // delivery on both the success path and the error path.
                synchronized(loader.d) {
                    val callback = loader.h
                    callback?.b(metadataRepo)
                }
                loader.b()
            } catch (e: Throwable) {
                synchronized(loader.d) {
                    val callback = loader.h
                    callback?.a(e)
                }
                loader.b()
            }
            return
        }
        if (kind == 2) {
            // The action held in a runs only when it is non-null; a null action makes this branch
            // a no-op.
            val seekCancelLambda = target as A_2
            val action = seekCancelLambda.a as Action?
            action?.invoke()
            return
        }
        if (kind == 3) {
            DashMediaSource.a(target as DashMediaSource)
            return
        }
        if (kind == 4) {
            // The wrapped view is detached only when its parent is a ViewGroup; an unattached view
            // or a parent of another kind is left as is.
            val view: View = (target as ViewWrapper).view
            val parent: ViewParent? = view.parent
            if (parent is ViewGroup) {
                parent.removeView(view)
            }
            return
        }
        if (kind == 5) {
            AudioService.a(target as AudioService)
            return
        }
        if (kind == 6) {
            MainActivity.runDispatchedTask(target as MainActivity)
            return
        }
        if (kind == 7) {
            val playerNotifier = target as uz.shs.better_player_plus.a_2
            val player: Player? = playerNotifier.c
            val fallbackPosition = 0L
            val compat: PlaybackStateCompat
            // STATE_PLAYING is published when the player exists and is playing, and STATE_PAUSED
            // otherwise. Both use speed 1.0 and ACTION_SEEK_TO, and a null player reports position 0.
            if (player != null && player.isPlaying) {
                val builder = PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_SEEK_TO)
                playerNotifier.j("position")
                compat = builder.setState(PlaybackStateCompat.STATE_PLAYING, player?.currentPosition ?: fallbackPosition, 1.0f).build()
            } else {
                val builder = PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_SEEK_TO)
                playerNotifier.j("position")
                compat = builder.setState(PlaybackStateCompat.STATE_PAUSED, player?.currentPosition ?: fallbackPosition, 1.0f).build()
            }
            val session: MediaSessionCompat? = playerNotifier.u
            session?.setPlaybackState(compat)
            // The update repeats every 1000 ms only while a handler is set. In that case l must be
            // non-null, or the !! throws.
            val handler: Handler? = playerNotifier.k
            if (handler != null) {
                handler.postDelayed(playerNotifier.l!!, 1000L)
            }
            return
        }
        if (kind == 8) {
            SurfaceTextureHelper.c(target as SurfaceTextureHelper)
            return
        }
        // Kind 9 and every kind not matched above land here and report the failure through the
        // picker's callback.
        val pickerController = target as PickerController
        pickerController.callback.onError(GeneralCredentialError("Failed to launch the selector UI. Hint: ensure the `context` parameter is an Activity-based context."))
    }
}
