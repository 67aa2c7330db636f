/*
 * Runs one of sixteen fixed actions, or a fallback, on two stored objects. The constructor only
 * stores an integer selector and two untyped slots. run() picks a branch by that selector, casts
 * both slots to the types that branch needs and passes them to one call. Nothing is checked when
 * the object is built, so whoever creates it must pair each taskId with objects of the matching
 * types.
 */
package app.dispatch

import android.content.Intent
import android.graphics.Typeface
import androidx.media3.effect.HardwareBufferFrame
import androidx.media3.effect.SurfaceHolderHardwareBufferFrameQueue
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.CancelWorkRunnable
import app.concurrent.PendingFuture
import app.credentials.callbacks.CredentialCallback
import app.credentials.creation.CreateCredentialController
import app.credentials.dom.DomErrorKind
import app.credentials.errors.GetCredentialError
import app.credentials.errors.GetUnknownError
import app.credentials.provider.CredentialRequestController
import app.credentials.publickey.CreatePublicKeyDomError
import app.credentials.retrieval.GetCredentialController
import com.cloudwebrtc.webrtc.audio.AudioSwitchManager
import com.cloudwebrtc.webrtc.record.MediaRecorderImpl
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.common.util.concurrent.i_2
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.internal.rollouts.RolloutsStateSubscriptionsHandler
import com.google.firebase.remoteconfig.interop.rollouts.RolloutsState
import com.google.firebase.remoteconfig.interop.rollouts.RolloutsStateSubscriber
import io.flutter.plugins.firebase.analytics.FlutterFirebaseAnalyticsPlugin
import io.flutter.plugins.firebase.auth.FlutterFirebaseAuthPlugin
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingPlugin
import java.util.UUID
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.B_2
import org.json.JSONException

// Runs one of several deferred actions, chosen by taskId, on the stored target and argument.
class TaskRunnable(
    @JvmField val taskId: Int,
    @JvmField val target: Any?,
    @JvmField val argument: Any?
) : Runnable {

    /**
     * The dispatch happens on whichever thread calls run(). No branch catches exceptions, so a
     * failed cast or an error thrown by the called method reaches that caller.
     */
    override fun run() {
        // Each taskId expects fixed types for target and argument. A mismatched pair fails with
        // ClassCastException only when run, not when constructed.
        when (this.taskId) {
            // Cases 0 and 5 call a method on the target object itself. Most other cases pass both
            // objects as parameters to a method on a named class.
            0 -> (this.target as FontLoader.FontCallback).onFontLoaded(this.argument as Typeface)
            1 -> SurfaceHolderHardwareBufferFrameQueue.a(
                this.target as SurfaceHolderHardwareBufferFrameQueue,
                this.argument as HardwareBufferFrame
            )
            // The argument must be a UUID object, not its string form, or the cast fails.
            2 -> CancelWorkRunnable.d(this.target as WorkManagerImpl, this.argument as UUID)
            3 -> AudioSwitchManager.a(this.target as AudioSwitchManager, this.argument as Class<*>)
            4 -> MediaRecorderImpl.a(this.target as MediaRecorderImpl, this.argument as Runnable)
            5 -> (this.target as i_2).b(this.argument as PendingFuture)
            6 -> RolloutsStateSubscriptionsHandler.b(
                this.target as RolloutsStateSubscriber,
                this.argument as RolloutsState
            )
            7 -> FlutterFirebaseAnalyticsPlugin.a(
                this.target as TaskCompletionSource<*>,
                this.argument as FlutterFirebaseAnalyticsPlugin
            )
            // In case 8 the completion source is the argument and the FirebaseApp is the target.
            // Case 7 uses the opposite roles, with the completion source as the target.
            8 -> FlutterFirebaseAuthPlugin.C(this.target as FirebaseApp, this.argument as TaskCompletionSource<*>)
            // Here the parameter order is argument first, then target, unlike the neighbouring
            // cases.
            9 -> FlutterFirebaseCorePlugin.m(this.argument as TaskCompletionSource<*>, this.target as String)
            // The latch is only handed on to the call; this runnable never waits on it or counts
            // it down itself.
            10 -> FlutterFirebaseMessagingBackgroundService.a(this.target as Intent, this.argument as CountDownLatch)
            11 -> FlutterFirebaseMessagingPlugin.b(
                this.target as FlutterFirebaseMessagingPlugin,
                this.argument as TaskCompletionSource<*>
            )
            // Cases 12 and 13 take the same path; only the cast of the argument differs.
            12 -> (this.target as GetCredentialController).currentCallback().onError(this.argument as GetUnknownError)
            13 -> (this.target as GetCredentialController).currentCallback().onError(this.argument as GetCredentialError)
            14 -> {
                val controller = this.target as CreateCredentialController
                // Case 14 builds its error with DomErrorKind(2), while case 15 uses
                // DomErrorKind(0) on both of its paths.
                val throwable = this.argument as Throwable
                // The throwable's message may be null and is passed through unchanged.
                controller.callback.onError(CreatePublicKeyDomError(DomErrorKind(2), throwable.message))
            }
            15 -> {
                val controller = this.target as CreateCredentialController
                val jsonException = this.argument as JSONException
                val callback = controller.callback
                val message = jsonException.message
                // A null or empty message is replaced by "Unknown error", so the callback always
                // receives text.
                if (message == null || message.length <= 0) {
                    callback.onError(CreatePublicKeyDomError(DomErrorKind(0), "Unknown error"))
                } else {
                    callback.onError(CreatePublicKeyDomError(DomErrorKind(0), message))
                }
            }
            else -> {
                // Any taskId outside 0 to 15, negatives included, lands here. An unknown id
                // therefore fails only if the target is not a CredentialRequestController.
                val controller = this.target as CredentialRequestController
                // Generic type arguments are erased at runtime, so this cast never fails. Only the
                // cast of the argument to its class is actually checked, and the value of its a
                // field is passed on unchanged.
                @Suppress("UNCHECKED_CAST")
                (controller.currentCallback() as CredentialCallback<Any?, Any?>).onError((this.argument as B_2<*>).a)
            }
        }
    }
}
