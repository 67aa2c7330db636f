/*
 * Forwards insets, player position, FLAC seek, Flutter channel and task callbacks to one held
 * target. The integer kind picks the handler only in onMessage and onSuccess. Every other method
 * casts the target to one fixed type: SearchView for padding, Player for position, MainActivity
 * for method calls, FlacStreamMetadata for seeking. An instance must therefore be built with the
 * target that matches the interface it is registered under.
 */
package app.dispatch;

import insets.WindowInsetsCompat;

import android.content.pm.PackageManager;
import android.view.View;

import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;
import androidx.media3.common.Player;
import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.extractor.BinarySearchSeeker;
import androidx.media3.extractor.FlacStreamMetadata;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.search.SearchView;
import com.galrafen.kingcinema.app.MainActivity;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.firebase.analytics.FirebaseAnalyticsHostApi;
import io.flutter.plugins.firebase.auth.GeneratedAndroidFirebaseAuth;
import io.flutter.plugins.firebase.core.GeneratedAndroidFirebaseCore;
import io.flutter.plugins.googlesignin.GoogleSignInApi;
import io.flutter.plugins.googlesignin.GoogleSignInPlugin;
import io.flutter.plugins.videoplayer.AndroidVideoPlayerApi;
import io.flutter.plugins.videoplayer.VideoPlayerInstanceApi;

import ui.ViewPaddingUtils;
import ui.ViewPaddingUtils.PaddingInsets;
import ui.ViewPaddingUtils.PaddingListener;

import signin.ResultMapper;
import credentials.ResultCallback;

public final class SearchCallbackAdapter
    implements PaddingListener,
        SimpleBasePlayer.PositionSupplier,
        BinarySearchSeeker.SeekTimestampConverter,
        MethodChannel.MethodCallHandler,
        BasicMessageChannel.MessageHandler,
        OnSuccessListener {
  /**
   * onMessage uses 4 to 8 and 10, with every other kind going to the video player instance API;
   * onSuccess uses 9 and 12, with every other kind going to the work callback.
   */
  public final int kind;
  public final Object target;
  public SearchCallbackAdapter(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public WindowInsetsCompat applyPadding(
      View view,
      WindowInsetsCompat insetsCompat,
      PaddingInsets paddingInsets) {
    // Padding goes on the SearchView's field n, not on the view that received the insets.
    View paddedView = ((SearchView) this.target).n;
    boolean isRtl = ViewPaddingUtils.isLayoutRtl(paddedView);
    // Start and end swap in RTL. With start 8 and end 12, LTR gives left 8 and right 12, while RTL
    // gives left 12 and right 8; the left and right insets are then added.
    int leftPadding = isRtl ? paddingInsets.end : paddingInsets.start;
    int rightPadding = isRtl ? paddingInsets.start : paddingInsets.end;
    // Top and bottom keep the stored padding with no inset added.
    paddedView.setPadding(
        leftPadding + insetsCompat.b(), paddingInsets.top, rightPadding + insetsCompat.c(), paddingInsets.bottom);
    return insetsCompat;
  }

  @Override
  public long get() {
    // Read fresh on each get, so the supplier always reports the player's current content buffered
    // position.
    return ((Player) this.target).getContentBufferedPosition();
  }

  @Override
  public void onMessage(Object message, BasicMessageChannel.Reply reply) throws PackageManager.NameNotFoundException {
    // The default branch also takes kinds such as 9 and 12, which are meant for onSuccess, so the
    // target must then be a VideoPlayerInstanceApi.
    switch (this.kind) {
      case 4:
        FirebaseAnalyticsHostApi.Companion.s((FirebaseAnalyticsHostApi) this.target, message, reply);
        return;
      case 5:
        GeneratedAndroidFirebaseAuth.FirebaseAuthUserHostApi.e((GeneratedAndroidFirebaseAuth.FirebaseAuthUserHostApi) this.target, message, reply);
        return;
      case 6:
        GeneratedAndroidFirebaseAuth.MultiFactorTotpHostApi.b((GeneratedAndroidFirebaseAuth.MultiFactorTotpHostApi) this.target, message, reply);
        return;
      case 7:
        GeneratedAndroidFirebaseCore.FirebaseAppHostApi.d((GeneratedAndroidFirebaseCore.FirebaseAppHostApi) this.target, message, reply);
        return;
      case 8:
        GoogleSignInApi.Companion.e((GoogleSignInApi) this.target, message, reply);
        return;
      case 10:
        AndroidVideoPlayerApi.Companion.d((AndroidVideoPlayerApi) this.target, message, reply);
        return;
      default:
        VideoPlayerInstanceApi.Companion.b((VideoPlayerInstanceApi) this.target, message, reply);
        return;
    }
  }

  @Override
  public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
    MainActivity.handleMethodCallW((MainActivity) this.target, methodCall, result);
  }

  @Override
  public void onSuccess(Object result) {
    // Any kind other than 9 and 12 falls to the default branch, whose target must be the work
    // callback type.
    switch (this.kind) {
      case 9:
        // The result is cast to Void, so this branch expects a task whose success value is null.
        GoogleSignInPlugin.Delegate.f((ResultMapper) this.target, (Void) result);
        return;
      case 12:
        CredentialProviderPlayServicesImpl.$r8$lambda$NQbSk4pvJcM237tlhW3qXRMIF0Y((ResultCallback) this.target, result);
        return;
      default: {
          androidx.work.impl.model.WorkNameSpecOrCredentialCall callback = (androidx.work.impl.model.WorkNameSpecOrCredentialCall) this.target;
          callback.invoke(result);
          return;
      }
    }
  }

  @Override
  public long timeUsToTargetTime(long timeUs) {
    // For FLAC binary seeking, a time in microseconds maps to the sample number, which is the
    // value the seeker searches on.
    return ((FlacStreamMetadata) this.target).getSampleNumber(timeUs);
  }
}
