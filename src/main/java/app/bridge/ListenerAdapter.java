/*
 * Forwards callbacks from media playback, track selection, input methods, Play services tasks,
 * Flutter channels and transport scheduling to one stored target object, casting that object to
 * the type each callback needs. Most methods ignore kind and assume the target has one fixed type.
 * Only onMessage and onSuccess read kind, because one interface there is registered for several
 * different targets. Both fields are final and set in the constructor, so a target of the wrong
 * type fails with a ClassCastException only when its callback first fires.
 */
package app.bridge;

import android.content.ClipData;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;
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
import com.google.firebase.remoteconfig.internal.ConfigContainer;
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;
import com.galrafen.kingcinema.app.MainActivity;

import credentials.SuccessCallback;
import imecontent.InputContent;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.firebase.auth.FlutterFirebaseAuthUser;
import io.flutter.plugins.firebase.auth.GeneratedAndroidFirebaseAuth;
import io.flutter.plugins.firebase.core.GeneratedAndroidFirebaseCore;
import io.flutter.plugins.firebase.firebaseremoteconfig.FirebaseRemoteConfigHostApi;
import io.flutter.plugins.googlesignin.GoogleSignInPlugin;
import io.flutter.plugins.sharedpreferences.Messages;
import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApi;
import io.flutter.plugins.videoplayer.VideoPlayerInstanceApi;
import signin.ResultMapper;
import viewcontent.ContentPayload;
import viewcontent.ViewContent;

import java.util.List;

// One adapter for many callback interfaces; kind selects the handler where an interface is shared.
public final class ListenerAdapter implements Transforms.EntryTransformer, SimpleBasePlayer.PositionSupplier,
        ByteArrayDataSource.UriResolver, RankingDataComparator.InvalidationListener,
        DefaultTrackSelector.TrackInfo.Factory, SynchronizationGuard.CriticalSection, SuccessContinuation,
        MethodChannel.MethodCallHandler, OnCompleteListener, BasicMessageChannel.MessageHandler,
        OnSuccessListener {
    /**
     * Selects the branch in onMessage and onSuccess. onMessage handles 10 to 13, 15 and 16, and
     * any other value, 14 included, goes to its video player default. onSuccess handles 14, 18 and
     * 19, and any other value goes to its default.
     */
    public final int kind;
    /**
     * Receives every forwarded call. Its runtime type must match the cast in whichever callback
     * this adapter is registered for.
     */
    public final Object target;

    public ListenerAdapter(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object filterCollection(Object key, Object values) {
        // The target must be an EntryFilteredView. Its predicate is paired with the entry's key,
        // so each value in the list is tested together with that key.
        return CollectionFilters.filter((List) values, new KeyedValuePredicate(((EntryFilteredView) this.target).predicate, key));
    }

    @Override
    public final List create(int rendererIndex, TrackGroup trackGroup, int[] tracks) {
        // Track info is built from the target's selector parameters plus the renderer index, group
        // and track indices passed in.
        return DefaultTrackSelector.b((DefaultTrackSelector.Parameters) this.target, rendererIndex, trackGroup, tracks);
    }

    // Passes content committed by an input method on to the view's receive-content handling.
    public final boolean commitContent(InputContent inputContent, int flags, Bundle bundle) {
        AppCompatEditText editText = (AppCompatEditText) this.target;
        int sdkInt = Build.VERSION.SDK_INT;
        // On API 25 or later, when bit 1 of flags is set, permission is requested before the
        // content is read. If that request throws, the commit is refused and false is returned.
        if (sdkInt >= 25 && (flags & 1) != 0) {
            try {
                inputContent.impl.requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            Parcelable parcelable = (Parcelable) inputContent.impl.unwrap();
            // The caller's bundle is copied rather than changed. A null bundle becomes a new empty
            // one, so the unwrapped content info can always be attached.
            if (bundle == null) {
                bundle = new Bundle();
            } else {
                bundle = new Bundle(bundle);
            }
            bundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable);
        }
        // The clip holds a single item, the content URI, under the content's own description.
        ClipData clip = new ClipData(inputContent.impl.getDescription(), new ClipData.Item(inputContent.impl.getContentUri()));
        ContentPayload.Builder builder;
        // API 31 and later use the platform-backed builder. Older levels fill the legacy builder's
        // fields directly. Both are given the same source value, 2.
        if (sdkInt >= 31) {
            builder = new ContentPayload.PlatformBuilder(clip, 2);
        } else {
            ContentPayload.LegacyBuilder legacyBuilder = new ContentPayload.LegacyBuilder();
            builder = legacyBuilder;
            legacyBuilder.clip = clip;
            legacyBuilder.source = 2;
        }
        builder.setLinkUri(inputContent.impl.getLinkUri());
        builder.setExtras(bundle);
        // Returns true only when performReceiveContent hands back null, which means no remaining
        // payload is returned to the caller.
        return ViewContent.performReceiveContent(editText, builder.build()) == null;
    }

    @Override
    public final Object execute() {
        return WorkInitializer.a((WorkInitializer) this.target);
    }

    @Override
    public final long get() {
        // Reports the target player's buffered position as the supplied position.
        return ((Player) this.target).getBufferedPosition();
    }

    @Override
    public final void onComplete(Task task) {
        // Passes the finished task and the target result object on to the auth user helper, which
        // completes the Flutter-side result.
        FlutterFirebaseAuthUser.H((GeneratedAndroidFirebaseAuth.Result) this.target, task);
    }

    @Override
    public final void onMessage(Object message, BasicMessageChannel.Reply reply) {
        // Each case casts the target to the host API that matches its kind and passes the raw
        // message and reply through unchanged.
        switch (this.kind) {
            case 10:
                GeneratedAndroidFirebaseAuth.FirebaseAuthUserHostApi.k((GeneratedAndroidFirebaseAuth.FirebaseAuthUserHostApi) this.target, message, reply);
                break;
            case 11:
                GeneratedAndroidFirebaseAuth.MultiFactorTotpHostApi.c((GeneratedAndroidFirebaseAuth.MultiFactorTotpHostApi) this.target, message, reply);
                break;
            case 12:
                GeneratedAndroidFirebaseCore.FirebaseAppHostApi.b((GeneratedAndroidFirebaseCore.FirebaseAppHostApi) this.target, message, reply);
                break;
            case 13:
                FirebaseRemoteConfigHostApi.Companion.b((FirebaseRemoteConfigHostApi) this.target, message, reply);
                break;
            case 15:
                Messages.SharedPreferencesApi.d((Messages.SharedPreferencesApi) this.target, message, reply);
                break;
            case 16:
                SharedPreferencesAsyncApi.Companion.l((SharedPreferencesAsyncApi) this.target, message, reply);
                break;
            // Catches every kind not listed above, so a wrong kind here surfaces as a cast failure
            // on the video player API.
            default:
                VideoPlayerInstanceApi.Companion.g((VideoPlayerInstanceApi) this.target, message, reply);
                break;
        }
    }

    @Override
    public final void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        // Every method call on the channel goes to the activity's single handler, together with
        // the result to complete.
        MainActivity.handleChannelMethodCall((MainActivity) this.target, methodCall, result);
    }

    /**
     * Any change to the ranking comparator invalidates the target preload manager.
     */
    @Override
    public final void onRankingDataComparatorInvalidated() {
        ((BasePreloadManager) this.target).invalidate();
    }

    @Override
    public final void onSuccess(Object result) {
        // Kind 14 casts the result to Void, so that branch expects a task that succeeds with no
        // value.
        switch (this.kind) {
            case 14:
                GoogleSignInPlugin.Delegate.d((ResultMapper) this.target, (Void) result);
                break;
            case 18:
                CredentialProviderPlayServicesImpl.$r8$lambda$wBiSTxUbOhG0ep8ucfM6ivfiSz8((SuccessCallback) this.target, result);
                break;
            case 19:
                ((androidx.work.impl.model.b_2) this.target).invoke(result);
                break;
            default:
                ((androidx.work.impl.model.f_2) this.target).invoke(result);
                break;
        }
    }

    @Override
    public final byte[] resolve(Uri uri) {
        // The target byte array and the requested URI are handed to ByteArrayDataSource.b, whose
        // return value is used as the resolved bytes.
        return ByteArrayDataSource.b((byte[]) this.target, uri);
    }

    @Override
    public final Task then(Object value) {
        // Used as a task continuation: the successful value must be a ConfigContainer, and it is
        // combined with the target fetch response to produce the next task.
        return ConfigFetchHandler.b((ConfigFetchHandler.FetchResponse) this.target, (ConfigContainer) value);
    }
}
