/*
 * Static wrappers around notification, receiver, audio, job and canvas calls, each forwarding its
 * arguments to one framework method and returning its result where there is one.
 */
package api;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobServiceEngine;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.IBinder;

public final class SystemApiHelper {
    public static NotificationChannel getAvailabilityChannel(NotificationManager notificationManager) {
        // Looks the channel up by a fixed id and returns null when no channel with that id exists.
        return notificationManager.getNotificationChannel("com.google.android.gms.availability");
    }
    
    public static NotificationChannel createChannel(String id, CharSequence name) {
        // Importance is fixed at IMPORTANCE_LOW; createChannelWithImportance lets the caller choose it.
        return new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
    }
    
    public static NotificationChannel createChannelWithImportance(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static Intent registerStickyReceiver(Context context, IntentFilter intentFilter) {
        // With a null receiver nothing is registered, and the call only returns the current sticky
        // Intent matching the filter, or null. The flags argument is fixed at RECEIVER_NOT_EXPORTED.
        return context.registerReceiver(null, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static AudioTrack.Builder setLowLatencyMode(AudioTrack.Builder builder) {
        // Returns the builder for chaining, with performance mode fixed at low latency.
        return builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);
    }

    public static IBinder getServiceBinder(JobServiceEngine serviceEngine) {
        return serviceEngine.getBinder();
    }

    public static void noOpFour() {
        // NOP
    }

    public static void enqueueWork(JobScheduler jobScheduler, JobInfo jobInfo, JobWorkItem jobWorkItem) {
        jobScheduler.enqueue(jobInfo, jobWorkItem);
    }

    public static void clipOutRect(Canvas canvas, RectF rectF) {
        canvas.clipOutRect(rectF);
    }

    public static void setFocusListener(AudioFocusRequest.Builder builder,
            AudioManager.OnAudioFocusChangeListener listener, Handler handler) {
        // The listener is called on the thread of the given handler.
        builder.setOnAudioFocusChangeListener(listener, handler);
    }
}
