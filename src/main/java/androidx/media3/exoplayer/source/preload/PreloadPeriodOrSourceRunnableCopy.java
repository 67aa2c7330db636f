/*
 * Runnable that forwards an owner and two values to one of two static methods chosen by kind,
 * either PreloadMediaSource.PreloadMediaPeriodCallback.b or BasePreloadManager.e.
 */
package androidx.media3.exoplayer.source.preload;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;

public final class PreloadPeriodOrSourceRunnableCopy implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object argument;
    public final Object extra;

    /**
     * Kind comes last, after the three values; argument and extra keep the order given, and run
     * passes them in that same order.
     */
    public PreloadPeriodOrSourceRunnableCopy(Object owner, Object argument, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.argument = argument;
        this.extra = extra;
    }

    @Override
    public final void run() {
        // Kind 0 passes a period and its id. Any other kind treats argument as a MediaItem and extra
        // as a MediaSource.
        switch (this.kind) {
            case 0: {
                PreloadMediaSource.PreloadMediaPeriodCallback.b((PreloadMediaSource.PreloadMediaPeriodCallback)this.owner, (MediaPeriod)this.argument, (MediaSource.MediaPeriodId)this.extra);
                break;
            }
            // Any nonzero kind, for example 1, reaches this branch, so an owner that is not a
            // BasePreloadManager throws ClassCastException here.
            default: {
                BasePreloadManager.e((BasePreloadManager)this.owner, (MediaItem)this.argument, (MediaSource)this.extra);
            }
        }
    }
}
