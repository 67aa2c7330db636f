/*
 * Wraps one target behind several callback interfaces: Task completion and failure listeners, a
 * synchronization critical section, a Flutter message handler and method-call handler, and a media
 * data-source resolver. As in CallbackDispatcher, onMessage alone uses type to pick a branch, and
 * every other override casts target to the single type it needs. resolveDataSpec treats target as
 * a map from literal substrings to replacements. It applies them to the path of http and https
 * media URLs and leaves the rest of the URL text as it was.
 */
import android.net.Uri
import android.util.Log
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.ResolvingDataSource
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.galrafen.kingcinema.app.MainActivity
import d4.C_2
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.analytics.FirebaseAnalyticsHostApi
import io.flutter.plugins.firebase.auth.FlutterFirebaseAuthUser
import io.flutter.plugins.firebase.auth.GeneratedAndroidFirebaseAuth
import io.flutter.plugins.firebase.core.GeneratedAndroidFirebaseCore
import io.flutter.plugins.googlesignin.GoogleSignInApi
import io.flutter.plugins.googlesignin.GoogleSignInPlugin
import io.flutter.plugins.sharedpreferences.Messages
import io.flutter.plugins.videoplayer.AndroidVideoPlayerApi
import io.flutter.plugins.videoplayer.VideoPlayerInstanceApi
import java.net.URI

class ResultDispatcher(
    private val target: Any,
    private val type: Int
) : BasicMessageChannel.MessageHandler<Any?>, OnCompleteListener<Any?>, OnFailureListener, SynchronizationGuard.CriticalSection<Any?>, ResolvingDataSource.Resolver, MethodChannel.MethodCallHandler {
    override fun onComplete(result: Task<Any?>) {
        FlutterFirebaseAuthUser.E(target as GeneratedAndroidFirebaseAuth.VoidResult, result)
    }

    override fun onFailure(result: Exception) {
        GoogleSignInPlugin.Delegate.a(target as Function1<Any?, Any?>, result)
    }

    /**
     * SynchronizationGuard runs this inside its guarded section and hands back whatever Uploader.c
     * returns for the target.
     */
    override fun execute(): Any? {
        return Uploader.c(target as Uploader)
    }

    override fun onMessage(
        message: Any?,
        reply: BasicMessageChannel.Reply<Any?>,
    ) {
        // These codes mean different things than in CallbackDispatcher: 11 is shared preferences
        // and 12 the video player API. Anything unlisted, such as 1 to 3, 5 or 10, falls to
        // VideoPlayerInstanceApi.j.
        when (type) {
            12 -> {
                AndroidVideoPlayerApi.f((target as AndroidVideoPlayerApi), message, reply)
            }
            11 -> {
                Messages.SharedPreferencesApi.e((target as Messages.SharedPreferencesApi), message, reply)
            }
            4 -> {
                FirebaseAnalyticsHostApi.g((target as FirebaseAnalyticsHostApi), message, reply)
            }
            6 -> {
                GeneratedAndroidFirebaseAuth.FirebaseAuthUserHostApi.n((target as GeneratedAndroidFirebaseAuth.FirebaseAuthUserHostApi), message, reply)
            }
            7 -> {
                GeneratedAndroidFirebaseAuth.MultiFactorTotpSecretHostApi.b((target as GeneratedAndroidFirebaseAuth.MultiFactorTotpSecretHostApi), message, reply)
            }
            8 -> {
                GeneratedAndroidFirebaseCore.FirebaseCoreHostApi.c((target as GeneratedAndroidFirebaseCore.FirebaseCoreHostApi), message, reply)
            }
            9 -> {
                GoogleSignInApi.b((target as GoogleSignInApi), message, reply)
            }
            0 -> {
                val api = target as ToggleHandler
                val wrapped: List<Any?> = try {
                    // On success the reply is a one-element list holding the current isEnabled
                    // value.
                    listOf(api.isEnabled)
                } catch (exception: Throwable) {
                    if (exception is FlutterError) {
                        // Errors are wrapped in the same three-element shape as the toggle call in
                        // CallbackDispatcher (code, message, details), so both toggle channels
                        // report failures alike.
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception),
                        )
                    }
                }
                reply.reply(wrapped)
            }
            else -> {
                VideoPlayerInstanceApi.j((target as VideoPlayerInstanceApi), message, reply)
            }
        }
    }

    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        // type is ignored; every method call goes to handleScreenCall.
        MainActivity.handleScreenCall(target as MainActivity, call, result)
    }

    override fun resolveDataSpec(dataSpec: DataSpec): DataSpec {
        val rewrites = target as Map<String, String>
        val url = dataSpec.uri.toString()
        C_2.a(rewrites)
        // With no substitutions, the original DataSpec object is returned untouched.
        if (rewrites.isEmpty()) return dataSpec
        // URI throws URISyntaxException for a string it cannot parse, and that exception reaches
        // the caller.
        val uri = URI(url)
        // The scheme must match exactly, so a null scheme or any other scheme passes through
        // unchanged.
        if (uri.getScheme() != "https" && uri.getScheme() != "http") return dataSpec
        val rawPath = uri.getRawPath()
        if (rawPath == null || rawPath.length == 0) return dataSpec

        // Apply substitutions to the original raw path
        var rewrittenPath: String = rawPath
        // Pairs are applied in the map's iteration order, each to the previous output, so a later
        // key can match text that an earlier replacement produced; every occurrence is replaced.
        rewrites.forEach({ entry ->
            rewrittenPath = rewrittenPath.replace(entry.key as String, entry.value as String)
            Unit
        })
        // If no key matched, the original spec is returned and nothing is rebuilt.
        if (rewrittenPath == rawPath) return dataSpec

        val pathIndex: Int = url.indexOf(rawPath, url.indexOf("://") + 3)
        if (pathIndex < 0) throw IllegalArgumentException("invalid_top_media_path")

        val substitutedUrl = url.substring(0, pathIndex) + rewrittenPath + url.substring(pathIndex + rawPath.length)
        // withUri keeps the spec's other fields, such as position and length, and replaces only
        // the URI.
        return dataSpec.withUri(Uri.parse(substitutedUrl))
    }
}
