package androidx.media3.exoplayer.source.preload;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;

public final class PreloadPeriodOrSourceRunnableCopy implements Runnable {
    public final int a;
    public final Object b;
    public final Object c;
    public final Object d;

    /**
     * Kind is the last parameter here. The three payloads are untyped, so a wrong order fails only
     * at the casts in run.
     */
    public PreloadPeriodOrSourceRunnableCopy(Object owner, Object argument, Object extra, int kind) {
        this.a = kind;
        this.b = owner;
        this.c = argument;
        this.d = extra;
    }

    @Override
    public final void run() {
        // Kind 0 passes a period and its id. Any other kind treats c as a MediaItem and d as a
        // MediaSource.
        switch (this.a) {
            case 0: {
                PreloadMediaSource.PreloadMediaPeriodCallback.b((PreloadMediaSource.PreloadMediaPeriodCallback)this.b, (MediaPeriod)this.c, (MediaSource.MediaPeriodId)this.d);
                break;
            }
            default: {
                BasePreloadManager.e((BasePreloadManager)this.b, (MediaItem)this.c, (MediaSource)this.d);
            }
        }
    }
}
