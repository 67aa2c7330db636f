/*
 * Adapts one target object to Media3, datatransport, Flutter channel and video-player callback
 * interfaces. Each method casts target to the type its interface needs, so a given instance works
 * only through the interface its target matches. caseId matters only in onMessage, where it picks
 * either a toggle-controller query or a plugin host API handler; the other methods ignore it. A
 * target of the wrong type surfaces as ClassCastException when the callback fires.
 */
package unnamed

import android.util.Log
import android.util.LongSparseArray
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.util.ListenerSet
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.offline.DownloadHelper
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugins.firebase.auth.GeneratedAndroidFirebaseAuth
import io.flutter.plugins.firebase.firebaseremoteconfig.FirebaseRemoteConfigHostApi
import io.flutter.plugins.imagepicker.ImagePickerApi
import io.flutter.plugins.sharedpreferences.Messages
import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApi
import io.flutter.plugins.videoplayer.VideoPlayer
import io.flutter.plugins.videoplayer.VideoPlayerInstanceApi
import io.flutter.plugins.videoplayer.platformview.PlatformVideoViewFactory

/** Forwards callbacks to [target]; [caseId] selects which message handler is used. */
class ProviderDispatcher(@JvmField val target: Any?, @JvmField val caseId: Int) :
   BasicMessageChannel.MessageHandler<Any?>, SimpleBasePlayer.PositionSupplier, ListenerSet.Event<Any>,
   DrmSessionManagerProvider, SynchronizationGuard.CriticalSection<Any?>,
   PlatformVideoViewFactory.VideoPlayerProvider {

   /**
    * Runs the event store's cleanUp as the guarded critical section and returns its result to the
    * guard.
    */
   override fun execute(): Any? {
      return (target as EventStore).cleanUp()
   }

   override fun get(mediaItem: MediaItem): DrmSessionManager {
      return DownloadHelper.c(target as DrmSessionManager, mediaItem)
   }

   /**
    * Reads the player's current position at each call, so the value is live rather than captured
    * once.
    */
   override fun get(): Long {
      return (target as Player).currentPosition
   }

   override fun getVideoPlayer(id: Long): VideoPlayer? {
      // LongSparseArray.get yields null for an unknown id, which passes through as a missing
      // player; a stored value that is not a VideoPlayer throws on the cast.
      return (target as LongSparseArray<*>).get(id) as VideoPlayer?
   }

   override fun invoke(listener: Any) {
      DefaultAnalyticsCollector.s0(target as AnalyticsListener.EventTime, listener as AnalyticsListener)
   }

   override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
      // Unlisted caseIds, such as 1, reach the VideoPlayerInstanceApi handler in else.
      when (caseId) {
         0 -> {
            // Unlike case 0 in HandlerDispatcher, message is never read; the reply carries the
            // value of isEnabled as a one-element list.
            val controller = target as ToggleController
            // Only the isEnabled call sits inside the try, so a failed cast of target above throws
            // out instead of being replied.
            val list: List<Any?> = try {
               listOf(controller.isEnabled())
            } catch (exception: Throwable) {
               // An ApiError is replied as its code, message and details. Other throwables are
               // replied as class name, string form, and cause with stack trace.
               if (exception is ApiError) {
                  listOf(exception.code, exception.message, exception.details)
               } else {
                  listOf(
                     exception.javaClass.simpleName,
                     exception.toString(),
                     "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)
                  )
               }
            }
            // reply is called once, with either the value list or the error list.
            reply.reply(list)
         }
         5 -> GeneratedAndroidFirebaseAuth.FirebaseAuthUserHostApi.l(
            target as GeneratedAndroidFirebaseAuth.FirebaseAuthUserHostApi, message, reply
         )
         6 -> GeneratedAndroidFirebaseAuth.MultiFactoResolverHostApi.b(
            target as GeneratedAndroidFirebaseAuth.MultiFactoResolverHostApi, message, reply
         )
         7 -> FirebaseRemoteConfigHostApi.Companion.k(target as FirebaseRemoteConfigHostApi, message, reply)
         8 -> ImagePickerApi.Companion.d(target as ImagePickerApi, message, reply)
         9 -> Messages.SharedPreferencesApi.a(target as Messages.SharedPreferencesApi, message, reply)
         10 -> SharedPreferencesAsyncApi.Companion.n(target as SharedPreferencesAsyncApi, message, reply)
         11 -> io.flutter.plugins.urllauncher.Messages.UrlLauncherApi.b(
            target as io.flutter.plugins.urllauncher.Messages.UrlLauncherApi, message, reply
         )
         else -> VideoPlayerInstanceApi.Companion.f(target as VideoPlayerInstanceApi, message, reply)
      }
   }
}
