/*
 * Lets one class serve as many unrelated callback types. Each instance holds a target and an int
 * tag, and every interface method casts target to the type that callback expects and forwards to a
 * static or instance handler. Only onComplete, onMessage and onMethodCall read tag, and any tag
 * not listed in their switch falls to the default branch. A target of the wrong type fails with
 * ClassCastException on the first callback, not at construction.
 */
package api;

import Y.n0_2;

import android.view.View;

import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.offline.DownloadHelper;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.search.SearchView;
import com.galrafen.kingcinema.app.KcDownloadMediaStoreBridge;
import com.galrafen.kingcinema.app.MainActivity;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.firebase.analytics.FirebaseAnalyticsHostApi;
import io.flutter.plugins.firebase.auth.FlutterFirebaseAuthPlugin;
import io.flutter.plugins.firebase.auth.FlutterFirebaseAuthUser;
import io.flutter.plugins.firebase.auth.GeneratedAndroidFirebaseAuth;
import io.flutter.plugins.firebase.core.GeneratedAndroidFirebaseCore;
import io.flutter.plugins.firebase.firebaseremoteconfig.FirebaseRemoteConfigHostApi;
import io.flutter.plugins.googlesignin.GoogleSignInApi;
import io.flutter.plugins.googlesignin.GoogleSignInPlugin;
import io.flutter.plugins.sharedpreferences.Messages;
import io.flutter.plugins.videoplayer.AndroidVideoPlayerApi;
import io.flutter.plugins.videoplayer.VideoPlayerInstanceApi;

// Forwards each callback to the target object; the tag selects the handler where several exist.
public final class TaggedCallbackDispatcher
        implements t2.x_2.b_2,
        SimpleBasePlayer.PositionSupplier,
        ListenerSet.Event,
        DrmSessionManagerProvider,
        SynchronizationGuard.CriticalSection,
        MethodChannel.MethodCallHandler,
        BasicMessageChannel.MessageHandler,
        OnCompleteListener,
        OnFailureListener,
        OnSuccessListener {

    /**
     * Chooses the branch in the multi-handler callbacks and is ignored elsewhere.
     */
    public final int tag;
    /**
     * Receiver of every forwarded call; its real type depends on which interface the instance is
     * registered as.
     */
    public final Object target;

    public TaggedCallbackDispatcher(Object target, int tag) {
        this.tag = tag;
        this.target = target;
    }

    /**
     * Builds the padding of the target's n view from the incoming n0_2 plus the stored padding.
     * When t2.x_2.e(searchView) is true, the a and c values swap sides: with a 8, c 16 and b() 24,
     * the left padding is 32, or 40 when swapped. Top and bottom take paddingInsets.b and d
     * unchanged, and the insets are returned as received.
     */
    @Override
    public n0_2 a(
            View view, n0_2 insets, t2.x_2.c_2 paddingInsets) {
        View searchView = ((SearchView) target).n;

        boolean isRtl = t2.x_2.e(searchView);
        int leftPadding = isRtl ? paddingInsets.c : paddingInsets.a;
        int rightPadding = isRtl ? paddingInsets.a : paddingInsets.c;

        searchView.setPadding(
                insets.b() + leftPadding,
                paddingInsets.b,
                insets.c() + rightPadding,
                paddingInsets.d);
        return insets;
    }

    /**
     * Runs the target's cleanUp inside the guard's critical section and returns its result.
     */
    @Override
    public Object execute() {
        return ((EventStore) target).cleanUp();
    }

    /**
     * Supplies the player's current playback position; TaggedTaskDispatcher supplies the buffered
     * one.
     */
    @Override
    public long get() {
        return ((Player) target).getCurrentPosition();
    }

    
    /**
     * The target is the event time and the argument is the listener, and both go to
     * DefaultAnalyticsCollector.s0.
     */
    @Override
    public void invoke(Object listener) {
        DefaultAnalyticsCollector.s0((AnalyticsListener.EventTime) target, (AnalyticsListener) listener);
    }

    @Override
    public void onComplete(Task task) {
        // Tag 9 completes a GeneratedAndroidFirebaseAuth.Result; every other tag treats target as
        // a VoidResult.
        switch (tag) {
            case 9:
                FlutterFirebaseAuthPlugin.y((GeneratedAndroidFirebaseAuth.Result) target, task);
                break;
            default: {
                FlutterFirebaseAuthUser.B((GeneratedAndroidFirebaseAuth.VoidResult) target, task);
            }
        }
    }

    @Override
    public void onFailure(Exception exception) {
        // Ignores tag, since there is a single failure handler.
        GoogleSignInPlugin.Delegate.e((kotlin.jvm.functions.Function1) target, exception);
    }

    @Override
    public void onMessage(Object message, BasicMessageChannel.Reply reply) {
        // Tags 8, 11 to 15, 17 and 18 each have their own host API; any other value, 9, 10 and 16
        // included, goes to VideoPlayerInstanceApi.
        switch (tag) {
            case 8:
                FirebaseAnalyticsHostApi.Companion.e((FirebaseAnalyticsHostApi) target, message, reply);
                break;
            case 11:
                GeneratedAndroidFirebaseAuth.FirebaseAuthUserHostApi.a(
                        (GeneratedAndroidFirebaseAuth.FirebaseAuthUserHostApi) target, message, reply);
                break;
            case 12:
                GeneratedAndroidFirebaseAuth.MultiFactorUserHostApi.e(
                        (GeneratedAndroidFirebaseAuth.MultiFactorUserHostApi) target, message, reply);
                break;
            case 13:
                GeneratedAndroidFirebaseCore.FirebaseCoreHostApi.e(
                        (GeneratedAndroidFirebaseCore.FirebaseCoreHostApi) target, message, reply);
                break;
            case 14:
                FirebaseRemoteConfigHostApi.Companion.p(
                        (FirebaseRemoteConfigHostApi) target, message, reply);
                break;
            case 15:
                GoogleSignInApi.Companion.g((GoogleSignInApi) target, message, reply);
                break;
            case 17:
                Messages.SharedPreferencesApi.i((Messages.SharedPreferencesApi) target, message, reply);
                break;
            case 18:
                AndroidVideoPlayerApi.Companion.c((AndroidVideoPlayerApi) target, message, reply);
                break;
            default:
                VideoPlayerInstanceApi.Companion.i((VideoPlayerInstanceApi) target, message, reply);
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Tag 5 routes to the download bridge; any other tag casts target to MainActivity.
        switch (tag) {
            case 5:
                KcDownloadMediaStoreBridge.handleMethodCall(
                        (KcDownloadMediaStoreBridge) target, call, result);
                break;
            default:
                MainActivity.handleAudioFocusCall((MainActivity) target, call, result);
                break;
        }
    }

    @Override
    public void onSuccess(Object object) {
        // Hands the target and the success result to a static lambda in
        // CredentialProviderPlayServicesImpl.
        CredentialProviderPlayServicesImpl.$r8$lambda$wNyRQU4FRR3qZkFIXqBcIQRWXcc(
                (j0.f_2) target, object);
    }

    /**
     * Differs from get() only by the MediaItem parameter; DownloadHelper.c receives the stored
     * manager with the item.
     */
    @Override
    public DrmSessionManager get(MediaItem mediaItem) {
        return DownloadHelper.c((DrmSessionManager) target, mediaItem);
    }
}
