/*
 * Runs one deferred action on a stored target, with action picking the branch in run(). Most
 * branches cast the target and make a single call on it. Action 1 moves a view down by its own
 * height and starts an animator set. Action 2 recreates an Activity, using reflection on some SDK
 * levels.
 */
package app.dispatch;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Handler;
import android.view.View;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView;
import androidx.room.E_2;
import androidx.room.G_2;

import com.cloudwebrtc.webrtc.MethodCallHandlerImpl;
import com.cloudwebrtc.webrtc.utils.AnyThreadResult;
import com.google.android.material.search.SearchView;
import com.ryanheise.just_audio.AudioPlayer;

import coroutines.CoroutineBuilders;

import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import org.webrtc.JavaI420Buffer;
import org.webrtc.SurfaceTextureHelper;

/** Runs one of several deferred actions on its target, chosen by {@code action}. */
public final class DispatchRunnable implements Runnable {
    /**
     * Typed only as Object; each branch casts it, so an action code paired with the wrong target
     * type throws ClassCastException.
     */
    public final Object target;
    public final int action;

    public DispatchRunnable(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Starts at 1 and is cleared below unless the SDK level is 26 or 27; it chooses a
        // reflective invoke over recreate().
        int relaunch = 1;
        switch (action) {
            case 0:
                ((SearchView) target).k();
                return;
            case 1:
                com.google.android.material.search.e_2 helper = (com.google.android.material.search.e_2) target;
                View view = helper.c;
                // Places the view one full height below its layout position before the animation
                // starts; for example, a 300 px tall view gets translationY 300.
                view.setTranslationY(view.getHeight());
                AnimatorSet animatorSet = helper.h(true);
                animatorSet.addListener(new com.google.android.material.search.c_2(helper));
                animatorSet.start();
                return;
            case 2:
                Activity activity = (Activity) target;
                // A finishing activity is left alone, and the branch then does nothing.
                if (!activity.isFinishing()) {
                    Handler handler = androidx.core.app.d_2.g;
                    Method method = androidx.core.app.d_2.f;
                    int sdkInt = Build.VERSION.SDK_INT;
                    if (sdkInt >= 28) {
                        activity.recreate();
                        return;
                    }
                    // Recreate directly when the SDK is 26 or 27 and method is null, or when both
                    // e and d are null.
                    if (((sdkInt == 26 || sdkInt == 27) && method == null)
                            || (androidx.core.app.d_2.e == null && androidx.core.app.d_2.d == null)) {
                        activity.recreate();
                        return;
                    }
                    try {
                        // If either reflected value is null, control falls through to the
                        // recreate() at the end of the branch.
                        Object activityHandle = androidx.core.app.d_2.c.get(activity);
                        if (activityHandle != null) {
                            Object invokeTarget = androidx.core.app.d_2.b.get(activity);
                            if (invokeTarget != null) {
                                Application application = activity.getApplication();
                                androidx.core.app.d_2.a_2 callbacks = new androidx.core.app.d_2.a_2(activity);
                                application.registerActivityLifecycleCallbacks(callbacks);
                                handler.post(new androidx.core.app.b_2(callbacks, activityHandle));
                                // Example: sdkInt 27 keeps relaunch at 1 and calls method
                                // reflectively, while sdkInt 25 clears it and calls recreate()
                                // with the callbacks still registered.
                                if (sdkInt != 26) {
                                    if (sdkInt != 27) {
                                        relaunch = 0;
                                    }
                                }
                                try {
                                    if (relaunch != 0) {
                                        method.invoke(invokeTarget, activityHandle, null, null, 0, Boolean.FALSE, null, null, Boolean.FALSE, Boolean.FALSE);
                                    } else {
                                        activity.recreate();
                                    }
                                } catch (Throwable error) {
                                    handler.post(new androidx.core.app.c_2(application, callbacks));
                                    // The rethrown error is caught by the outer catch, so a failed
                                    // invoke still ends in activity.recreate() below. c_2 is
                                    // posted on both the success and the failure path.
                                    throw error;
                                }
                                handler.post(new androidx.core.app.c_2(application, callbacks));
                                return;
                            }
                        }
                    } catch (Throwable error) {
                        // the reflective path failed; fall back to a plain recreate below
                    }
                    activity.recreate();
                }
                return;
            case 3:
                SphericalGLSurfaceView.a((SphericalGLSurfaceView) target);
                return;
            case 4:
                G_2 liveData = (G_2) target;
                boolean hasActiveObservers = liveData.hasActiveObservers();
                // compareAndSet runs before the observer check, so e becomes true even when no
                // observers are active; in that case nothing is launched, and later runs launch
                // nothing while e stays true.
                if (liveData.e.compareAndSet(false, true) && hasActiveObservers) {
                    CoroutineBuilders.launch(liveData.a.getCoroutineScope(), liveData.h, null, new E_2(liveData, null), 2);
                    return;
                }
                return;
            case 5:
                ContentLoadingProgressBar contentLoadingProgressBar = (ContentLoadingProgressBar) target;
                int progressBarConstant = ContentLoadingProgressBar.c;
                contentLoadingProgressBar.getClass();
                System.currentTimeMillis();
                contentLoadingProgressBar.setVisibility(View.VISIBLE);
                return;
            case 6:
                MethodCallHandlerImpl.e((AnyThreadResult) target);
                return;
            case 7:
                ((com.google.android.material.timepicker.d_2) target).k();
                return;
            case 8:
                AudioPlayer.a((MethodChannel.Result) target);
                return;
            case 9:
                JavaI420Buffer.a((ByteBuffer) target);
                return;
            // Any action outside 0 to 9 lands here, so the target must then be a
            // SurfaceTextureHelper.
            default:
                SurfaceTextureHelper.b((SurfaceTextureHelper) target);
                return;
        }
    }
}
