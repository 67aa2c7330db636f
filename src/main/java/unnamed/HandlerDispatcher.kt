/*
 * Adapts one target object to several callback interfaces at once. Each interface method casts
 * target to the type it needs and hands the call on, while caseId picks the handler inside
 * onMessage and onMethodCall. Flutter channel messages go either to a toggle controller or to
 * plugin host APIs, which read message and answer through reply. The creator must pair caseId and
 * target consistently, because a mismatched cast throws ClassCastException when the callback
 * fires.
 */
package unnamed

import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.work.impl.model.E_2
import com.google.android.gms.tasks.OnSuccessListener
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

/** Forwards callbacks to [target]; [caseId] selects which handler is used. */
class HandlerDispatcher(@JvmField val target: Any?, @JvmField val caseId: Int) :
   BasicMessageChannel.MessageHandler<Any?>, MethodChannel.MethodCallHandler, DrmSessionManagerProvider,
   OnSuccessListener<Any?>, VideoSink {

   /**
    * Ignores mediaItem and returns target itself, so every item shares one DRM session manager.
    */
   override fun get(mediaItem: MediaItem): DrmSessionManager {
      return target as DrmSessionManager
   }

   override fun onFrame(videoFrame: VideoFrame) {
      VideoSource.b(target as VideoSource, videoFrame)
   }

   @Suppress("UNCHECKED_CAST")
   override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
      // Any caseId not listed, such as 1, goes to the VideoPlayerInstanceApi handler in else.
      when (caseId) {
         0 -> {
            val controller = target as ToggleController
            // These casts run before the try, so a message that is not a list starting with a
            // ToggleMessage throws out of onMessage instead of being replied as an error.
            val args = message as List<Any?>
            val toggleMessage = args[0] as ToggleMessage
            val list: List<Any?> = try {
               controller.toggle(toggleMessage)
               // The result of toggle is not sent; success is replied as a one-element list
               // holding null.
               listOf(null)
            } catch (exception: Throwable) {
               // An ApiError is replied as its code, message and details. Any other throwable is
               // replied as its simple class name, its string form, and its cause with the stack
               // trace.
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
            // reply is called exactly once, on either the success path or the error path.
            reply.reply(list)
         }
         4 -> GeneratedAndroidFirebaseAuth.FirebaseAuthUserHostApi.j(
            target as GeneratedAndroidFirebaseAuth.FirebaseAuthUserHostApi, message, reply
         )
         5 -> GeneratedAndroidFirebaseAuth.GenerateInterfaces.a(
            target as GeneratedAndroidFirebaseAuth.GenerateInterfaces, message, reply
         )
         6 -> GeneratedAndroidFirebaseAuth.MultiFactorUserHostApi.d(
            target as GeneratedAndroidFirebaseAuth.MultiFactorUserHostApi, message, reply
         )
         7 -> FirebaseRemoteConfigHostApi.Companion.n(target as FirebaseRemoteConfigHostApi, message, reply)
         8 -> ImagePickerApi.Companion.b(target as ImagePickerApi, message, reply)
         9 -> Messages.SharedPreferencesApi.b(target as Messages.SharedPreferencesApi, message, reply)
         10 -> SharedPreferencesAsyncApi.Companion.a(target as SharedPreferencesAsyncApi, message, reply)
         11 -> io.flutter.plugins.urllauncher.Messages.UrlLauncherApi.c(
            target as io.flutter.plugins.urllauncher.Messages.UrlLauncherApi, message, reply
         )
         else -> VideoPlayerInstanceApi.Companion.c(target as VideoPlayerInstanceApi, message, reply)
      }
   }

   override fun onMethodCall(methodCall: MethodCall, result: MethodChannel.Result) {
      when (caseId) {
         // caseId 1 goes to the download bridge; every other value goes to the activity's
         // method-call handler.
         1 -> KcDurableDownloadBridge.onMethodCall(target as KcDurableDownloadBridge, methodCall, result)
         else -> MainActivity.handleMethodCallR(target as MainActivity, methodCall, result)
      }
   }

   /**
    * The task result is handed unchanged to target's invoke.
    */
   override fun onSuccess(result: Any?) {
      (target as E_2).invoke(result)
   }
}
