/*
 * One adapter class implements many single-method callback interfaces. Each override casts
 * `target` to the type it needs and forwards to a helper, so an instance works only for the
 * interface whose cast matches its target. Only `onMessage` reads `kind`, which it uses to pick
 * among Flutter message-channel handlers. `resolveDataSpec` has its own logic: it treats `target`
 * as a map of substring replacements and applies them to the path of http and https media URIs
 * before the data spec is opened.
 */
package app.dispatch

import Y.B_2
import Y.n0_2
import android.content.Context
import android.net.Uri
import android.view.View
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.util.ListenerSet
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.source.preload.BasePreloadManager
import androidx.media3.exoplayer.source.preload.PreloadException
import androidx.media3.exoplayer.source.preload.PreloadManagerListener
import androidx.media3.exoplayer.trackselection.RandomTrackSelection
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.trackselection.TrackSelectionUtil
import androidx.work.impl.WorkDatabase
import com.google.android.datatransport.runtime.scheduling.persistence.ClientHealthMetricsStore
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.android.material.search.SearchView
import com.galrafen.kingcinema.app.MainActivity
import app.media.proxy.TopPathRewriteValidator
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

/**
 * `kind` matters only for `onMessage`. Every other override depends on `target` alone.
 */
class ListenerAdapter(@JvmField val target: Any, @JvmField val kind: Int) :
    B_2,
    SimpleBasePlayer.PositionSupplier,
    ListenerSet.Event<Any?>,
    TrackSelectionUtil.AdaptiveTrackSelectionFactory,
    t1.c_2.c_3,
    SynchronizationGuard.CriticalSection<Any?>,
    MethodChannel.MethodCallHandler,
    ResolvingDataSource.Resolver,
    BasicMessageChannel.MessageHandler<Any?>,
    OnCompleteListener<Any?>,
    OnFailureListener {

    override fun a(configuration: t1.c_2.b_2): t1.c_2 {
        return WorkDatabase.Companion.a(target as Context, configuration)
    }

    override fun createAdaptiveTrackSelection(
        definition: ExoTrackSelection.Definition?
    ): ExoTrackSelection {
        return RandomTrackSelection.Factory.a(
            target as RandomTrackSelection.Factory,
            definition
        )
    }

    /**
     * The insets are passed to `SearchView.e` and then returned unchanged, so this listener does
     * not consume them.
     */
    override fun d(view: View, insets: n0_2): n0_2 {
        SearchView.e(target as SearchView, insets)
        return insets
    }

    override fun execute(): Any? {
        return (target as ClientHealthMetricsStore).loadClientMetrics()
    }

    /**
     * The position reported to the player base is the target player's total buffered duration, not
     * its playback position.
     */
    override fun get(): Long {
        return (target as Player).getTotalBufferedDuration()
    }

    /**
     * Method to trigger listener notifications.
     */
    override fun invoke(listener: Any?) {
        // Both casts are to nullable types, so a null target or listener is passed on to
        // `BasePreloadManager.b` rather than failing here.
        BasePreloadManager.b(target as PreloadException?, listener as PreloadManagerListener?)
    }

    override fun onComplete(result: Task<Any?>) {
        FlutterFirebaseAuthUser.E(target as GeneratedAndroidFirebaseAuth.VoidResult?, result)
    }

    override fun onFailure(exception: Exception) {
        GoogleSignInPlugin.Delegate.a(target as Function1<Any?, Any?>, exception)
    }

    /**
     * Kinds 8, 10, 11, 12, 13, 15 and 16 select specific host API handlers. Every other kind,
     * including 9 and 14, falls through to the video player instance handler.
     */
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        when (kind) {
            8 -> FirebaseAnalyticsHostApi.Companion.g(
                target as FirebaseAnalyticsHostApi?,
                message,
                reply
            )

            10 -> GeneratedAndroidFirebaseAuth.FirebaseAuthUserHostApi.n(
                target as GeneratedAndroidFirebaseAuth.FirebaseAuthUserHostApi?,
                message,
                reply
            )

            11 -> GeneratedAndroidFirebaseAuth.MultiFactorTotpSecretHostApi.b(
                target as GeneratedAndroidFirebaseAuth.MultiFactorTotpSecretHostApi?,
                message,
                reply
            )

            12 -> GeneratedAndroidFirebaseCore.FirebaseCoreHostApi.c(
                target as GeneratedAndroidFirebaseCore.FirebaseCoreHostApi?,
                message,
                reply
            )

            13 -> GoogleSignInApi.Companion.b(target as GoogleSignInApi?, message, reply)
            15 -> Messages.SharedPreferencesApi.e(
                target as Messages.SharedPreferencesApi?,
                message,
                reply
            )

            // Unlike the other branches, this cast is to a non-null type, so a null target fails
            // at the cast.
            16 -> AndroidVideoPlayerApi.Companion.f(
                target as AndroidVideoPlayerApi,
                message,
                reply
            )

            else -> VideoPlayerInstanceApi.Companion.j(
                target as VideoPlayerInstanceApi?,
                message,
                reply
            )
        }
    }

 //Callback for handling method calls from the Flutter platform.
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        MainActivity.lambda_flutterEngine_2(target as MainActivity, call, result)
    }

    /**
     * Only the URI is changed. All other DataSpec fields carry over through `withUri`.
     */
    override fun resolveDataSpec(spec: DataSpec): DataSpec {
        var uriString = spec.uri.toString()
        // Each map key is a substring to find in the path, and its value is the replacement.
        val rewrites = target as Map<String, String>
        // Validation runs on every call, before the empty check and before any rewriting.
        TopPathRewriteValidator.validateTopPathRewrites(rewrites)
        // With an empty map the URI string is returned unchanged.
        if (rewrites.isNotEmpty()) {
            val parsed = URI(uriString)
            val scheme = parsed.scheme
            // Only http and https URIs with a non-empty raw path are rewritten. Any other scheme,
            // or an empty or null path, passes through untouched.
            if (parsed.scheme == "https" || scheme == "http") {
                val rawPath = parsed.rawPath
                if (rawPath != null && !rawPath.isEmpty()) {
                    var rewrittenPath = rawPath
                    // Replacements apply in the map's iteration order, each to the previous
                    // result, and replace every case-sensitive occurrence. For example, `{"/a/" to
                    // "/b/"}` turns `/a/x/a/y` into `/b/x/b/y`. With `{"a" to "b", "b" to "c"}`,
                    // the output depends on which entry comes first.
                    for ((from, to) in rewrites) {
                        rewrittenPath = rewrittenPath.replace(
                            from,
                            to,
                            false
                        )
                    }
                    if (rewrittenPath != rawPath) {
                        val targetIdx = uriString.indexOf(rawPath, uriString.indexOf("://") + 3)
                        // A negative index means the raw path text was not found after the scheme
                        // separator, and the call fails instead of returning the spec unchanged.
                        if (targetIdx < 0) throw IllegalArgumentException("invalid_top_media_path")
                        uriString = uriString.substring(0, targetIdx) + rewrittenPath +
                                uriString.substring(rawPath.length + targetIdx)
                    }
                }
            }
        }
        // Even when nothing was rewritten, a new DataSpec is built from the reparsed string.
        return spec.withUri(Uri.parse(uriString))
    }
}
