/*
 * Adapts one held target to many callback interfaces from Media3, Google Play services tasks,
 * Flutter channels, Material search and accessibility, and forwards each callback to a method on
 * or about that target. The constructor pairs the target with an integer kind. Only onComplete and
 * onMessage read the kind, to choose which handler the target is cast to. Every other callback
 * casts the target to one fixed type, so an adapter must be built with the target type its
 * registered interface expects, or the cast throws ClassCastException when the callback fires.
 */
package app.dispatch;

import android.view.View;

import androidx.media3.common.FlagSet;
import androidx.media3.common.Player;
import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.audio.AudioCapabilitiesReceiver;
import androidx.media3.exoplayer.audio.AudioTrackAudioOutputProvider;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.scheduler.RequirementsWatcher;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.search.SearchBar;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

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

import xyz.luan.audioplayers.AudioplayersPlugin;

import accessibility.TouchExplorationCallback;

public final class CallbackAdapter
    implements TouchExplorationCallback,
        ListenerSet.IterationFinishedEvent,
        ListenerSet.Event,
        AudioCapabilitiesReceiver.Listener,
        RequirementsWatcher.Listener,
        Continuation,
        OnCompleteListener,
        BasicMessageChannel.MessageHandler,
        OnSuccessListener,
        MethodChannel.MethodCallHandler {
  /**
   * Read only by onComplete (6 for the auth result, else core) and onMessage (7, 9, 10, 11, else
   * URL launcher).
   */
  public final int kind;
  /**
   * Receiver of every forwarded call; its runtime type must match the cast in whichever callback
   * fires.
   */
  public final Object target;
  public CallbackAdapter(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public void invoke(Object listener) {
    // As a ListenerSet event, the target is one event time shared by all listeners, and each
    // listener is passed with it in turn.
    DefaultAnalyticsCollector.f0((AnalyticsListener.EventTime) this.target, (AnalyticsListener) listener);
  }

  @Override
  public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
    ((AudioTrackAudioOutputProvider) this.target).onAudioCapabilitiesChanged(audioCapabilities);
  }

  @Override
  public void onComplete(Task task) {
    // Only 6 reaches the auth plugin; every other value, including the onMessage kinds 7 to 11,
    // falls to the core plugin and needs a core Result as target.
    switch (this.kind) {
      case 6:
        FlutterFirebaseAuthPlugin.M((GeneratedAndroidFirebaseAuth.Result) this.target, task);
        return;
      default:
        FlutterFirebaseCorePlugin.o((GeneratedAndroidFirebaseCore.Result) this.target, task);
        return;
    }
  }

  @Override
  public void onMessage(Object message, BasicMessageChannel.Reply reply) {
    // Any unlisted kind, such as 6, falls to the URL launcher branch, so the target must then be
    // that API.
    switch (this.kind) {
      case 7:
        GeneratedAndroidFirebaseAuth.MultiFactorUserHostApi.a((GeneratedAndroidFirebaseAuth.MultiFactorUserHostApi) this.target, message, reply);
        return;
      case 9:
        GoogleSignInApi.Companion.i((GoogleSignInApi) this.target, message, reply);
        return;
      case 10:
        Messages.SharedPreferencesApi.h((Messages.SharedPreferencesApi) this.target, message, reply);
        return;
      case 11:
        SharedPreferencesAsyncApi.Companion.d((SharedPreferencesAsyncApi) this.target, message, reply);
        return;
      default:
        io.flutter.plugins.urllauncher.Messages.UrlLauncherApi.e((io.flutter.plugins.urllauncher.Messages.UrlLauncherApi) this.target, message, reply);
        return;
    }
  }

  @Override
  public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
    AudioplayersPlugin.a((AudioplayersPlugin) this.target, methodCall, result);
  }

  @Override
  public void onRequirementsStateChanged(RequirementsWatcher requirementsWatcher, int notMetRequirements) {
    // notMetRequirements is passed through unchanged as the watcher's set of requirement flags not
    // currently met.
    DownloadManager.a((DownloadManager) this.target, requirementsWatcher, notMetRequirements);
  }

  @Override
  public void onSuccess(Object result) {
    androidx.work.impl.model.DaoEntityCall callback = (androidx.work.impl.model.DaoEntityCall) this.target;
    callback.invoke(result);
  }

  @Override
  public void onTouchExplorationStateChanged(boolean enabled) {
    SearchBar searchBar = (SearchBar) this.target;
    int ignored = SearchBar.H0;
    // The touch exploration state drives focusability: enabled true makes the bar focusable in
    // touch mode, false turns it off.
    searchBar.setFocusableInTouchMode(enabled);
  }

  @Override
  public Object then(Task task) {
    // As a Continuation, the held task and the finished task both go to the remote config helper,
    // and its return value becomes the continuation's result.
    return FirebaseRemoteConfig.e((Task) this.target, task);
  }

  @Override
  public void invoke(Object listener, FlagSet flagSet) {
    // The flag set carries the events reported together, and it is passed with each player
    // listener.
    SimpleBasePlayer.x((SimpleBasePlayer) this.target, (Player.Listener) listener, flagSet);
  }
}
