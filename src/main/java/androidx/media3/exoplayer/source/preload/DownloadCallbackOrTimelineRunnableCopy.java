/*
 * Runnable that hands a captured owner and argument to one of two static methods chosen by kind.
 * Kind 0 gives a Consumer to PreCacheHelper.DownloadCallback.b, and any other kind gives a
 * Timeline to PreloadMediaSource.f.
 */
package androidx.media3.exoplayer.source.preload;

import androidx.media3.common.Timeline;
import androidx.media3.common.util.Consumer;

public final class DownloadCallbackOrTimelineRunnableCopy implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object argument;

    public DownloadCallbackOrTimelineRunnableCopy(int kind, Object owner, Object argument) {
        this.kind = kind;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Each branch casts both stored values, so a pairing that does not fit the kind throws
        // ClassCastException only when run executes.
        switch (this.kind) {
            case 0: {
                PreCacheHelper.DownloadCallback.b((PreCacheHelper.DownloadCallback)this.owner, (Consumer)this.argument);
                break;
            }
            default: {
                PreloadMediaSource.f((PreloadMediaSource)this.owner, (Timeline)this.argument);
            }
        }
    }
}
