/*
 * Runs one queued action on the target, chosen by kind. The actions range from animating a search
 * view's content into place and running a pending runnable once, to starting a single background
 * task or reporting a credential failure. Kinds 10 and above, and negative kinds, report errors
 * through a controller callback, while the rest forward the target to a library or app method.
 */
package api

import android.animation.AnimatorSet
import android.content.Context
import android.view.View

import androidx.activity.ComponentActivity
import androidx.appcompat.widget.Toolbar
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl
import androidx.fragment.app.M_2
import androidx.media3.common.util.ListenerSet
import androidx.media3.exoplayer.audio.AudioTrackAudioOutput

import com.google.android.material.search.SearchView
import com.galrafen.kingcinema.app.KcScreenRecorderService
import com.galrafen.kingcinema.app.MainActivity

import chooser.ChooserController
import credentialerrors.GeneralCredentialError
import credentials.CredentialCallback
import provider.ProviderController
import tasks.ContextRunnable

import java.util.ArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** Runnable whose action on [target] is picked by [kind]. */
class TaskRunnable(@JvmField val target: Any?, @JvmField val kind: Int) : Runnable {

    override fun run() {
        if (kind == 0) {
            (target as SearchView).k()
        } else if (kind == 1) {
            // The content is first shifted down by its own height to set the starting position
            // before the animator set starts; for a height of 200 px, translationY becomes 200.
            val animationHelper = target as com.google.android.material.search.e_2
            val content: View = animationHelper.c
            content.translationY = content.height.toFloat()
            val animatorSet: AnimatorSet = animationHelper.h(true)
            animatorSet.addListener(com.google.android.material.search.c_2(animationHelper))
            animatorSet.start()
        } else if (kind != 2) {
            if (kind == 3) {
                AudioTrackAudioOutput.b(target as ListenerSet<*>)
            } else if (kind == 4) {
                KcScreenRecorderService.handleRecorderTask(target as KcScreenRecorderService)
            } else if (kind != 5) {
                if (kind == 6) {
                    val holder = target as ComponentActivity.e_2
                    // The pending runnable runs at most once: after it runs, b is cleared, so a
                    // second run of this task finds null and does nothing.
                    val pendingRunnable: Runnable? = holder.b
                    if (pendingRunnable != null) {
                        pendingRunnable.run()
                        holder.b = null
                    }
                } else if (kind == 7) {
                    val context = target as Context
                    // Creates a throwaway executor with no core threads and at most one thread, so
                    // the context task runs off the calling thread. With a keep-alive of 0, the
                    // idle worker ends once the queue is empty.
                    ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue<Runnable>())
                        .execute(ContextRunnable(context, 6))
                } else if (kind == 8) {
                    CredentialProviderPlayServicesImpl.`$r8$lambda$v5kLi_w59Ybz8Cu6DmJc3hm3YW4`(target as CredentialCallback<*, *>)
                } else if (kind == 9) {
                    (target as Toolbar).n()
                } else if (kind == 10) {
                    // Kind 10 reports a launch failure through the chooser's callback and returns
                    // without further work.
                    val chooserController = target as ChooserController
                    chooserController.callback.onError(GeneralCredentialError("Failed to launch the selector UI. Hint: ensure the `context` parameter is an Activity-based context."))
                    return
                } else {
                    (target as ProviderController).callback.onError(GeneralCredentialError("No provider data returned."))
                    return
                }
            } else {
                MainActivity.runQueuedTask(target as MainActivity)
            }
        } else {
            M_2.c(target as ArrayList<*>, 4)
        }
    }
}
