/*
 * Runs one of several actions on `target`, selected by `kind`, using the same cast-per-branch
 * dispatch as the other runnables in this package. Kind 0 undoes the search view focus path: it
 * clears focus, moves focus to `O` and hides input. Kind 1 fetches an emoji font on a loader
 * object, builds a metadata repo from it and reports success or failure to the loader's `h`
 * callback under the `d` lock. Kinds 2 to 8 forward to one call each. Any other kind reports a
 * credential error carrying `f0.f_2(2)` to the target's `f` callback.
 */
package app.dispatch

import Y.Y_2
import android.os.Trace
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import androidx.media3.exoplayer.source.ads.AdsMediaSource
import androidx.media3.exoplayer.video.PlaybackVideoGraphWrapper
import com.cloudwebrtc.webrtc.audio.AudioSwitchManager
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean
import o.M_2
import org.webrtc.EglThread

class CallbackRunnable(@JvmField val target: Any, @JvmField val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                val searchView = target as com.google.android.material.search.SearchView
                val editText = searchView.E
                editText.clearFocus()
                // Focus passes to `O` only when `O` is non-null; otherwise the edit text just
                // loses focus.
                searchView.O?.requestFocus()
                if (searchView.U) {
                    val helper = Y_2.h(editText)
                    if (helper != null) {
                        helper.a.a()
                        return
                    }
                }
                val imm = ContextCompat.getSystemService(editText.context, InputMethodManager::class.java)
                // Unlike the show path, a missing InputMethodManager is tolerated here through
                // `?.`, so nothing is hidden and no exception is thrown.
                imm?.hideSoftInputFromWindow(editText.windowToken, 0)
            }
            1 -> {
                // Fetches the emoji font, builds the metadata repo and reports the outcome to the load callback.
                val loader = target as androidx.emoji2.text.g_2.b_2
                // Checking `h` under the lock `d` lets the whole load be skipped when no callback
                // is registered. Every later read of `h` in this branch takes the same lock.
                synchronized(loader.d) {
                    if (loader.h == null) {
                        return
                    }
                }
                try {
                    val fontInfo = loader.c()
                    val resultCode = fontInfo.f
                    // A code of 2 only enters and leaves the lock. It still reaches the non-zero
                    // check below, so it ends in the failure path like any other non-zero code.
                    if (resultCode == 2) {
                        synchronized(loader.d) {}
                    }
                    // Any non-zero code, for example 1, becomes an exception so that the catch
                    // block reports it through `h.a`.
                    if (resultCode != 0) {
                        throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
                    }
                    val metadataRepo = try {
                        // The trace sections nest. Each `beginSection` is paired with an
                        // `endSection` in a `finally`, so the sections stay balanced even when
                        // font or buffer creation throws.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        val context = loader.a
                        val fonts = arrayOf(fontInfo)
                        Trace.beginSection(y1.a_2.e("TypefaceCompat.createFromFontInfo"))
                        val typeface = try {
                            P.n_2.a.b(context, fonts, 0)
                        } finally {
                            Trace.endSection()
                        }
                        val buffer = P.v_2.d(loader.a, fontInfo.a)
                        // Both the font buffer and the typeface must be present. If either is
                        // null, the failure goes to the catch block.
                        if (buffer == null || typeface == null) {
                            throw RuntimeException("Unable to open file.")
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create")
                            // As the last expression of both try blocks, this new `h_2` instance
                            // becomes `metadataRepo`.
                            androidx.emoji2.text.h_2(typeface, K0.i_2.a(buffer))
                        } finally {
                            Trace.endSection()
                        }
                    } finally {
                        Trace.endSection()
                    }
                    synchronized(loader.d) {
                        loader.h?.b(metadataRepo)
                    }
                    // `loader.b()` runs after the callback on both the success and failure paths.
                    // It is skipped only by the early return when `h` was null.
                    loader.b()
                } catch (e: Throwable) {
                    synchronized(loader.d) {
                        loader.h?.a(e)
                    }
                    loader.b()
                }
            }
            2 -> (target as AtomicBoolean).set(true)
            3 -> AdsMediaSource.d(target as AdsMediaSource)
            4 -> PlaybackVideoGraphWrapper.b(target as PlaybackVideoGraphWrapper)
            5 -> AudioSwitchManager.e(target as AudioSwitchManager)
            6 -> (target as MethodChannel.Result).notImplemented()
            7 -> (target as M_2).a()
            8 -> EglThread.c(target as EglThread)
            else -> (target as p0.a_2).f.onError(
                g0.a_2(
                    f0.f_2(2),
                    "Upon handling create public key credential response, fido module giving null bytes indicating internal error"
                )
            )
        }
    }
}
