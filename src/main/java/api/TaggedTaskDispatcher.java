/*
 * Forwards callbacks of many unrelated interfaces to one stored target, casting it to the type
 * each callback expects. Only onComplete and onMessage read tag, and any unlisted tag takes the
 * default branch; the other methods ignore it. A mismatched target type surfaces as
 * ClassCastException when the callback first fires.
 */
package api;

import Y.C_2;
import Y.n0_2;

import android.net.Uri;
import android.view.View;

import androidx.media3.common.Player;
import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.common.TrackGroup;
import androidx.media3.datasource.ByteArrayDataSource;
import androidx.media3.exoplayer.source.preload.BasePreloadManager;
import androidx.media3.exoplayer.source.preload.RankingDataComparator;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.material.search.SearchView;
import com.google.firebase.remoteconfig.internal.ConfigContainer;
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.firebase.auth.FlutterFirebaseAuthPlugin;
import io.flutter.plugins.firebase.auth.GeneratedAndroidFirebaseAuth;
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin;
import io.flutter.plugins.firebase.core.GeneratedAndroidFirebaseCore;
import io.flutter.plugins.googlesignin.GoogleSignInApi;
import io.flutter.plugins.sharedpreferences.Messages;
import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApi;

import java.util.List;

import xyz.luan.audioplayers.AudioplayersPlugin;

// Forwards each callback to the target object; the tag selects the handler where several exist.
public final class TaggedTaskDispatcher
    implements C_2, SimpleBasePlayer.PositionSupplier, ByteArrayDataSource.UriResolver, RankingDataComparator.InvalidationListener, DefaultTrackSelector.TrackInfo.Factory, SynchronizationGuard.CriticalSection, SuccessContinuation, OnCompleteListener, BasicMessageChannel.MessageHandler, OnSuccessListener, MethodChannel.MethodCallHandler {
  
    /**
     * Branch selector for onComplete and onMessage only.
     */
    public final int tag;

    public final Object target;

    public TaggedTaskDispatcher(Object target, int tag) {
        this.tag = tag;
        this.target = target;
    }

    /**
     * SearchView.e receives the target and the insets, which are then returned unchanged.
     */
    @Override
    public n0_2 a(View view, n0_2 consumed) {
        SearchView.e((SearchView) target, consumed);
        return consumed;
    }

    @Override
    public List create(int rendererIndex, TrackGroup trackGroup, int[] tracks) {
        // The target supplies the selector parameters, while the int, the group and the int array
        // pass through unchanged.
        return DefaultTrackSelector.b((DefaultTrackSelector.Parameters) target, rendererIndex, trackGroup, tracks);
    }

    @Override
    public Object execute() {
        // Runs WorkInitializer.a with the target inside the guard's critical section and returns
        // its result.
        return WorkInitializer.a((WorkInitializer) target);
    }

    @Override
    public long get() {
        // Supplies the buffered position, not the current playback position.
        return ((Player) target).getBufferedPosition();
    }

    @Override
    public void onComplete(Task task) {
        // Tag 7 completes an auth Result; every other tag completes a core plugin Result.
        switch (tag) {
            case 7:
                FlutterFirebaseAuthPlugin.M((GeneratedAndroidFirebaseAuth.Result) target, task);
                break;
            default: {
                FlutterFirebaseCorePlugin.o((GeneratedAndroidFirebaseCore.Result) target, task);
            }
        }
    }

    @Override
    public void onMessage(Object message, BasicMessageChannel.Reply reply) {
        // Tags 8, 10, 11 and 12 each map to one host API; any other value, including 9, goes to
        // the url launcher API.
        switch (tag) {
            case 8:
                      GeneratedAndroidFirebaseAuth.MultiFactorUserHostApi.a(
                            (GeneratedAndroidFirebaseAuth.MultiFactorUserHostApi) target, message, reply);
                    break;
                case 10:
                    GoogleSignInApi.Companion.i((GoogleSignInApi) target, message, reply);
                    break;
                case 11:
                    Messages.SharedPreferencesApi.h((Messages.SharedPreferencesApi) target, message, reply);
                    break;
                case 12:
                    SharedPreferencesAsyncApi.Companion.d(
                            (SharedPreferencesAsyncApi) target, message, reply);
                    break;
                default: {
                    io.flutter.plugins.urllauncher.Messages.UrlLauncherApi.e(
                            (io.flutter.plugins.urllauncher.Messages.UrlLauncherApi) target, message, reply);
                }
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Ignores tag, so every method call goes to AudioplayersPlugin.a.
        AudioplayersPlugin.a((AudioplayersPlugin) target, call, result);
    }

    /**
     * A change in ranking data invalidates the target preload manager.
     */
    @Override
    public void onRankingDataComparatorInvalidated() {
        ((BasePreloadManager) target).invalidate();
    }

    /**
     * Passes the success result straight to the target's invoke.
     */
    @Override
    public void onSuccess(Object result) {
        ((androidx.work.impl.model.f_2) target).invoke(result);
    }

    @Override

    public byte[] resolve(Uri uri) {
        // The stored byte array and the requested Uri go to ByteArrayDataSource.b, whose result is
        // the data returned.
        return ByteArrayDataSource.b((byte[]) target, uri);
    }

    /**
     * Continuation step: the previous task's result must be a ConfigContainer, and the returned
     * Task becomes the next link in the chain.
     */
    @Override
    public Task then(Object container) {
        return ConfigFetchHandler.b((ConfigFetchHandler.FetchResponse) target, (ConfigContainer) container);
    }
}
