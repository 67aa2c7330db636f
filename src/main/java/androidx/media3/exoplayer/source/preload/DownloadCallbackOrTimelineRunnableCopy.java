package androidx.media3.exoplayer.source.preload;

import androidx.media3.common.Timeline;
import androidx.media3.common.util.Consumer;

/**
 * Runnable that routes to one of two static calls by kind. The owner and argument are cast to the
 * types that kind expects.
 */
public final class DownloadCallbackOrTimelineRunnableCopy implements Runnable {
    public final int a;
    public final Object b;
    public final Object c;

    public DownloadCallbackOrTimelineRunnableCopy(int kind, Object owner, Object argument) {
        this.a = kind;
        this.b = owner;
        this.c = argument;
    }

    @Override
    public final void run() {
        // Only kind 0 reaches the download callback. Every other value, negative ones included,
        // runs the timeline branch.
        switch (this.a) {
            case 0: {
                PreCacheHelper.DownloadCallback.b((PreCacheHelper.DownloadCallback)this.b, (Consumer)this.c);
                break;
            }
            default: {
                PreloadMediaSource.f((PreloadMediaSource)this.b, (Timeline)this.c);
            }
        }
    }
}
