/*
 * One adapter object serves many callback interfaces: each callback casts the stored target to the
 * type it needs and forwards the call to it. For message and method channels, the kind chosen at
 * construction picks which handler receives the call. The window insets callback instead reads and
 * updates an InsetsTracker's insets and notifies its listeners. A target that does not match the
 * callback or kind it is used with fails with ClassCastException.
 */
package app.insets;

import app.callbacks.ResultCallback;
import app.futures.CompletionForwarder;
import app.graphics.EdgeInsets;
import app.viewcompat.InsetsApplyListener;
import app.viewcompat.WindowInsetsCompat;

import android.view.View;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.galrafen.kingcinema.app.MainActivity;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.firebase.auth.FlutterFirebaseAuthPlugin;
import io.flutter.plugins.firebase.auth.GeneratedAndroidFirebaseAuth;
import io.flutter.plugins.firebase.firebaseremoteconfig.FirebaseRemoteConfigHostApi;
import io.flutter.plugins.sharedpreferences.Messages;

import java.util.ArrayList;

import kotlinx.coroutines.Deferred;

import xyz.luan.audioplayers.AudioplayersPlugin;

public final class DispatchAdapter implements
    InsetsApplyListener,
    CallbackToFutureAdapter.Resolver,
    SuccessContinuation,
    MethodChannel.MethodCallHandler,
    OnCompleteListener,
    BasicMessageChannel.MessageHandler,
    OnSuccessListener {
  /**
   * Held as Object because its real type depends on which callback the adapter is registered for.
   */
  public final Object target;

  public DispatchAdapter(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public Object attachCompleter(final CallbackToFutureAdapter.Completer completer) {
    // Completion of the Deferred is forwarded to the completer; the returned string only serves as
    // the future's debug description.
    Deferred deferred = (Deferred) this.target;
    deferred.invokeOnCompletion(new CompletionForwarder(completer, deferred));
    return "Deferred.asListenableFuture";
  }

  @Override
  public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
    InsetsTracker host = (InsetsTracker) this.target;
    final ArrayList<InsetsTracker.InsetsListener> listeners = host.listeners;
    WindowInsetsCompat.Impl p = insets.impl;
    // 519 equals the 0x207 mask that InsetsTracker tests; the per-side maximum of the two inset
    // sets becomes the tracked value.
    EdgeInsets bars = EdgeInsets.max(
        p.getInsets(519),
        p.getInsets(64)
    );
    EdgeInsets stableBars = EdgeInsets.max(
        p.getStableInsets(519),
        p.getStableInsets(64)
    );
    // Listeners hear only about real changes, because equal insets and stable insets leave the
    // host untouched. The insets are returned unconsumed so other views still receive them.
    if (!bars.equals(host.insets) || !stableBars.equals(host.stableInsets)) {
      host.insets = bars;
      host.stableInsets = stableBars;
      for (int i = listeners.size() - 1; i >= 0; i--) {
        listeners.get(i).onInsetsChanged(bars, stableBars);
      }
    }
    return insets;
  }

  @Override
  public void onComplete(Task task) {
    FlutterFirebaseAuthPlugin.D((GeneratedAndroidFirebaseAuth.Result) this.target, task);
  }

  /**
   * Chooses the target in onMessage and onMethodCall; the other callbacks here do not depend on
   * it.
   */
  public final int kind;
  @Override
  public void onMessage(Object message, BasicMessageChannel.Reply reply) {
      // Kinds 5, 6 and 7 pick the multi-factor auth, remote config and shared preferences
      // handlers; any other kind goes to the URL launcher.
      switch (kind) {
        case 5 : {
          GeneratedAndroidFirebaseAuth.MultiFactorUserHostApi.f((GeneratedAndroidFirebaseAuth.MultiFactorUserHostApi) this.target, message, reply);
          break;
        }
        case 6 : {
          FirebaseRemoteConfigHostApi.Companion.e((FirebaseRemoteConfigHostApi) this.target, message, reply);
          break;
        }
        case 7 : {
          Messages.SharedPreferencesApi.g((Messages.SharedPreferencesApi) this.target, message, reply);
          break;
        }
        default: {
          io.flutter.plugins.urllauncher.Messages.UrlLauncherApi.a((io.flutter.plugins.urllauncher.Messages.UrlLauncherApi) this.target, message, reply);
          break;
        }
      }
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
      // Kind 3 goes to the activity; every other kind goes to the audio plugin.
      switch (kind) {
        case 3: {
          MainActivity.handleMethodCall((MainActivity) this.target, call, result);
          break;
        }
        default: {
          AudioplayersPlugin.b((AudioplayersPlugin) this.target, call, result);
          break;
        }
      }
  }

  @Override
  public void onSuccess(Object t) {
    // Both branches make the same call, so every kind invokes the target as a ResultCallback.
    switch (kind) {
        default:
            ((ResultCallback) this.target).invoke(t);
            break;

      case 9:
        ((ResultCallback) this.target).invoke(t);
        break;
    }
  }

  @Override
  public Task then(Object t) {
    // Casting to Void lets only a null result through; anything else throws ClassCastException.
    return FirebaseRemoteConfig.h((FirebaseRemoteConfig) this.target, (Void) t);
  }
}
