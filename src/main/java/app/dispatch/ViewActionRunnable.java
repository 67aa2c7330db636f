/*
 * Runs one deferred action on a stored target, with action picking the branch in run(). Most codes
 * cast the target and pass it to a single call. Code 2 dispatches lifecycle events through a z_2,
 * code 6 hides a ContentLoadingProgressBar and code 11 requests a layout pass. Because every case
 * casts, the action code and the target's type must match.
 */
package app.dispatch;

import android.view.View;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;
import androidx.lifecycle.k_2;
import androidx.lifecycle.r_2;
import androidx.lifecycle.z_2;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.smoothstreaming.SsMediaSource;
import androidx.media3.exoplayer.video.VideoSink;

import com.cloudwebrtc.webrtc.MethodCallHandlerImpl;
import com.cloudwebrtc.webrtc.record.FrameCapturer;
import com.cloudwebrtc.webrtc.utils.AnyThreadResult;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.search.SearchView;
import com.galrafen.kingcinema.app.KcDownloadMp4Remuxer;
import com.galrafen.kingcinema.app.MainActivity;

import credentials.CredentialCallback;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.firebase.analytics.FlutterFirebaseAnalyticsPlugin;

import java.util.concurrent.atomic.AtomicReference;

/** Runs one of several deferred actions on its target, chosen by {@code action}. */
public final class ViewActionRunnable implements Runnable {
    public final int action;
    public final Object target;

    public ViewActionRunnable(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (action) {
            case 0:
                ((SearchView) target).i();
                return;
            case 1:
                androidx.fragment.app.l_2.b((androidx.fragment.app.l_2) target);
                return;
            case 2:
                z_2 lifecycleOwner = (z_2) target;
                r_2 registry = lifecycleOwner.f;
                int counter = lifecycleOwner.b;
                boolean atZero = true;
                // ON_PAUSE is dispatched only when b is zero, and c records that this happened.
                if (counter == 0) {
                    lifecycleOwner.c = true;
                    registry.f(k_2.a_2.ON_PAUSE);
                }
                // atZero stays true only when a is zero as well.
                if (lifecycleOwner.a != 0) {
                    atZero = false;
                }
                // ON_STOP needs a zero a and a set c, after which d is set. For example, b=0, a=0
                // dispatches ON_PAUSE then ON_STOP, while b=0, a=1 dispatches only ON_PAUSE. With
                // c already true from an earlier run, b=2, a=0 dispatches ON_STOP alone.
                if (atZero && lifecycleOwner.c) {
                    registry.f(k_2.a_2.ON_STOP);
                    lifecycleOwner.d = true;
                    return;
                }
                return;
            case 3:
                DefaultAnalyticsCollector.R((DefaultAnalyticsCollector) target);
                return;
            case 4:
                SsMediaSource.a((SsMediaSource) target);
                return;
            case 5:
                ((VideoSink.Listener) target).onFirstFrameRendered();
                return;
            case 6:
                ContentLoadingProgressBar contentLoadingProgressBar = (ContentLoadingProgressBar) target;
                int progressBarConstant = ContentLoadingProgressBar.c;
                // The bar also stops taking up layout space.
                contentLoadingProgressBar.setVisibility(View.GONE);
                return;
            case 7:
                MethodCallHandlerImpl.d((AnyThreadResult) target);
                return;
            case 8:
                FrameCapturer.a((FrameCapturer) target);
                return;
            case 9:
                KcDownloadMp4Remuxer.cancelActiveTransformer((AtomicReference) target);
                return;
            case 10:
                MainActivity.finishResult((MethodChannel.Result) target);
                return;
            case 11:
                View view = (View) target;
                int appBarConstant = BottomAppBar.P0;
                // Only schedules a layout pass; the measure and layout happen later on the UI
                // thread.
                view.requestLayout();
                return;
            case 12:
                FlutterFirebaseAnalyticsPlugin.i((TaskCompletionSource) target);
                return;
            // Codes above 12 and negative codes land here and need a CredentialCallback target.
            default:
                CredentialProviderPlayServicesImpl.$r8$lambda$Qhj5bSmYMsKY2IK3G30xvMhtcXQ((CredentialCallback) target);
                return;
        }
    }
}
