/*
 * Wraps one target object behind many callback interfaces: future resolution, Task continuation
 * and success listening, Flutter message and method-call handling, and a view-insets listener. A
 * single instance can be registered wherever any of these is expected. Each override casts target
 * to the type its branch needs and forwards the call. Only onMessage and onSuccess use type to
 * pick a branch; the other methods ignore it. If target's class does not match the chosen branch,
 * a ClassCastException is thrown when the callback fires, not at construction.
 */
import Y.C_2
import Y.n0_2
import android.util.Log
import android.view.View
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.galrafen.kingcinema.app.MainActivity
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.analytics.FirebaseAnalyticsHostApi
import io.flutter.plugins.firebase.auth.GeneratedAndroidFirebaseAuth
import io.flutter.plugins.firebase.core.GeneratedAndroidFirebaseCore
import io.flutter.plugins.googlesignin.GoogleSignInApi
import io.flutter.plugins.googlesignin.GoogleSignInPlugin
import io.flutter.plugins.videoplayer.AndroidVideoPlayerApi
import io.flutter.plugins.videoplayer.VideoPlayerInstanceApi
import kotlinx.coroutines.Deferred

class CallbackDispatcher(
    private val target: Any,
    private val type: Int
) : CallbackToFutureAdapter.Resolver<Any?>, SuccessContinuation<Any?, Any?>, OnSuccessListener<Any?>, C_2, BasicMessageChannel.MessageHandler<Any?>, MethodChannel.MethodCallHandler {
    /**
     * Registers a completion handler on the deferred target that completes the given completer;
     * the returned string is only a label shown when the future is printed.
     */
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any {
        val deferred = target as Deferred<*>
        deferred.invokeOnCompletion(c1.a_2(completer, deferred))
        return "Deferred.asListenableFuture"
    }

    override fun then(result: Any?): Task<Any?> {
        // The previous task's result is cast to Void and passed with the target to
        // FirebaseRemoteConfig.h; a non-null result of any other type fails the cast.
        return FirebaseRemoteConfig.h(target as FirebaseRemoteConfig, result as Void?) as Task<Any?>
    }

    override fun onMessage(
        message: Any?,
        reply: BasicMessageChannel.Reply<Any?>,
    ) {
        // Type 0 runs the toggle call here; every other code hands the raw message and reply on to
        // the matching API's static handler.
        when (type) {
            0 -> {
                val api = target as ToggleHandler
                // These casts run outside the try, so a message of the wrong shape throws from
                // onMessage itself instead of being wrapped into an error reply.
                val args = message as List<Any?>
                val input = args[0] as ToggleMessage
                val wrapped: List<Any?> = try {
                    api.toggle(input)
                    // A one-element list holding null is the success reply for a call that returns
                    // nothing.
                    listOf(null)
                } catch (exception: Throwable) {
                    if (exception is FlutterError) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        // Any other exception becomes a three-element error list: the simple class
                        // name, the toString text, and the cause followed by the full stack trace.
                        listOf(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception),
                        )
                    }
                }
                reply.reply(wrapped)
            }
            5 -> {
                FirebaseAnalyticsHostApi.s((target as FirebaseAnalyticsHostApi), message, reply)
            }
            6 -> {
                GeneratedAndroidFirebaseAuth.FirebaseAuthUserHostApi.e((target as GeneratedAndroidFirebaseAuth.FirebaseAuthUserHostApi), message, reply)
            }
            7 -> {
                GeneratedAndroidFirebaseAuth.MultiFactorTotpHostApi.b((target as GeneratedAndroidFirebaseAuth.MultiFactorTotpHostApi), message, reply)
            }
            8 -> {
                GeneratedAndroidFirebaseCore.FirebaseAppHostApi.d((target as GeneratedAndroidFirebaseCore.FirebaseAppHostApi), message, reply)
            }
            9 -> {
                GoogleSignInApi.e((target as GoogleSignInApi), message, reply)
            }
            11 -> {
                AndroidVideoPlayerApi.d((target as AndroidVideoPlayerApi), message, reply)
            }
            else -> {
                // Every code not listed above, for example 1 to 4, 10 or 12, lands here, so target
                // must then be a VideoPlayerInstanceApi.
                VideoPlayerInstanceApi.b((target as VideoPlayerInstanceApi), message, reply)
            }
        }
    }

    override fun onSuccess(result: Any?) {
        // Type 10 goes to the sign-in delegate and type 13 to the credential provider handler;
        // every other code treats target as b_2 and invokes it with the result.
        when (type) {
            10 -> {
                GoogleSignInPlugin.Delegate.f((target as Function1<Any?, Any?>), result as Void?)
            }
            13 -> {
                CredentialProviderPlayServicesImpl.`$r8$lambda$NQbSk4pvJcM237tlhW3qXRMIF0Y`((target as j0.j), result)
            }
            else -> {
                (target as androidx.work.impl.model.b_2).invoke(result)
            }
        }
    }

    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        // type is ignored here; every method call goes to MainActivity.handleSystemUiCall.
        MainActivity.handleSystemUiCall((target as MainActivity), call, result)
    }

    override fun a(
        view: View,
        insets: n0_2
    ): n0_2 {
        val host = target as b0.c_2
        val listeners = host.b
        val compat = insets.a
        // Each of compat.h and compat.i is queried with 519 and with 64, and each pair is combined
        // by P.b_2.b into one value to compare with the cached c and d.
        val newH = P.b_2.b(compat.h(519), compat.h(64))
        val newV = P.b_2.b(compat.i(519), compat.i(64))
        // Listeners fire only when either combined value differs from the cached one, so repeated
        // identical inset passes cost just this comparison.
        if (newH != host.c || newV != host.d) {
            // The cache is updated before notifying, so if a listener triggers another inset pass,
            // that pass sees equal values and does not notify again.
            host.c = newH
            host.d = newV
            // Walks from the last listener to the first, so the most recently added listener is
            // told first.
            for (i in listeners.size - 1 downTo 0) {
                listeners[i].c(newH, newV)
            }
        }
        // The insets are returned exactly as received.
        return insets
    }
}
