/*
 * Lets one class stand in for many single-method callback interfaces: each override casts the
 * untyped target to the type its action needs and forwards the call, so a target of the wrong type
 * fails with a ClassCastException only when the callback fires. Most interfaces have a single
 * action and ignore kind; only the message-channel and method-channel handlers branch on it.
 * Instances hold nothing beyond the two constructor values, so each registration gets its own
 * handler built with the matching target and kind.
 */
package api

import android.content.Context

import androidx.lifecycle.p_2
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.util.ListenerSet
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.preload.BasePreloadManager
import androidx.media3.exoplayer.source.preload.PreloadException
import androidx.media3.exoplayer.source.preload.PreloadManagerListener
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.trackselection.RandomTrackSelection
import androidx.media3.exoplayer.trackselection.TrackSelectionUtil
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.work.impl.WorkDatabase

import accessibility.TouchExplorationListener

import com.google.android.datatransport.runtime.scheduling.persistence.ClientHealthMetricsStore
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.search.SearchBar
import com.galrafen.kingcinema.app.KcDurableDownloadBridge
import com.galrafen.kingcinema.app.MainActivity

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.auth.GeneratedAndroidFirebaseAuth
import io.flutter.plugins.firebase.firebaseremoteconfig.FirebaseRemoteConfigHostApi
import io.flutter.plugins.imagepicker.ImagePickerApi
import io.flutter.plugins.sharedpreferences.Messages
import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApi
import io.flutter.plugins.videoplayer.VideoPlayerInstanceApi

import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.VideoSource

/** Shared adapter for many single-method callbacks; [kind] picks the action where several share one method. */
class MultiplexHandler(@JvmField val target: Any?, @JvmField val kind: Int) : TouchExplorationListener,
    SimpleBasePlayer.PositionSupplier, ListenerSet.Event<Any>, TrackSelectionUtil.AdaptiveTrackSelectionFactory,
    SupportSQLiteOpenHelper.Factory, SynchronizationGuard.CriticalSection<Any?>, MethodChannel.MethodCallHandler,
    DrmSessionManagerProvider, BasicMessageChannel.MessageHandler<Any?>, OnSuccessListener<Any?>, VideoSink {

    /**
     * Builds the database helper from the target cast to a Context, passing the supplied
     * configuration through unchanged.
     */
    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper {
        return WorkDatabase.Companion.a(target as Context, configuration)
    }

    /**
     * The target must be a RandomTrackSelection.Factory; the definition is handed to it together
     * with that factory.
     */
    override fun createAdaptiveTrackSelection(definition: ExoTrackSelection.Definition): ExoTrackSelection {
        return RandomTrackSelection.Factory.a(target as RandomTrackSelection.Factory, definition)
    }

    /**
     * Runs as the synchronization guard's critical section, so whatever the metrics store loads
     * becomes the section's return value.
     */
    override fun execute(): Any? {
        return (target as ClientHealthMetricsStore).loadClientMetrics()
    }

    /**
     * The media item is ignored: every item gets the same session manager, which is the target
     * itself.
     */
    override fun get(mediaItem: MediaItem): DrmSessionManager {
        return target as DrmSessionManager
    }

    /**
     * Reads the player's total buffered duration fresh on each call rather than caching it.
     */
    override fun get(): Long {
        return (target as Player).totalBufferedDuration
    }

    /**
     * Called once per listener in the set, each time with the same preload exception held as
     * target.
     */
    override fun invoke(listener: Any) {
        BasePreloadManager.b(target as PreloadException, listener as PreloadManagerListener)
    }

    /**
     * Each incoming frame is forwarded together with the target video source.
     */
    override fun onFrame(frame: VideoFrame) {
        VideoSource.b(target as VideoSource, frame)
    }

    /**
     * Kinds 12 to 16 are tested first and return early, then 9, 10 and 11 each map to one auth
     * API. Every other kind, including any outside 9 to 16, falls through to the video player API;
     * for example kind 3 ends in that branch.
     */
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        if (kind == 12) {
            FirebaseRemoteConfigHostApi.Companion.n(target as FirebaseRemoteConfigHostApi, message, reply)
            return
        }
        if (kind == 13) {
            ImagePickerApi.Companion.b(target as ImagePickerApi, message, reply)
            return
        }
        if (kind == 14) {
            Messages.SharedPreferencesApi.b(target as Messages.SharedPreferencesApi, message, reply)
            return
        }
        if (kind == 15) {
            SharedPreferencesAsyncApi.Companion.a(target as SharedPreferencesAsyncApi, message, reply)
            return
        }
        if (kind == 16) {
            io.flutter.plugins.urllauncher.Messages.UrlLauncherApi.c(target as io.flutter.plugins.urllauncher.Messages.UrlLauncherApi, message, reply)
            return
        }
        if (kind == 9) {
            GeneratedAndroidFirebaseAuth.FirebaseAuthUserHostApi.j(target as GeneratedAndroidFirebaseAuth.FirebaseAuthUserHostApi, message, reply)
        } else if (kind == 10) {
            GeneratedAndroidFirebaseAuth.GenerateInterfaces.a(target as GeneratedAndroidFirebaseAuth.GenerateInterfaces, message, reply)
        } else if (kind != 11) {
            VideoPlayerInstanceApi.Companion.c(target as VideoPlayerInstanceApi, message, reply)
        } else {
            GeneratedAndroidFirebaseAuth.MultiFactorUserHostApi.d(target as GeneratedAndroidFirebaseAuth.MultiFactorUserHostApi, message, reply)
        }
    }

    /**
     * Kind 6 routes the call to the download bridge and any other kind treats the target as the
     * main activity, so the target's type must match the kind chosen at construction.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (kind != 6) {
            MainActivity.handleMethodCall(target as MainActivity, call, result)
        } else {
            KcDurableDownloadBridge.handleMethodCall(target as KcDurableDownloadBridge, call, result)
        }
    }

    /**
     * The success result is passed unchanged to the target function.
     */
    override fun onSuccess(result: Any?) {
        (target as p_2).invoke(result)
    }

    /**
     * Touch exploration turning on makes the search bar focusable in touch mode, and turning off
     * clears that flag.
     */
    override fun onTouchExplorationStateChanged(enabled: Boolean) {
        val ignored = SearchBar.H0
        (target as SearchBar).isFocusableInTouchMode = enabled
    }
}
