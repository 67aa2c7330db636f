/*
 * Runnable that forwards a captured target and argument to a static method chosen by kind. Kind 0
 * passes a Consumer to PreCacheHelper.DownloadCallback.b, and any other kind passes a Timeline to
 * PreloadMediaSource.f.
 */
package androidx.media3.exoplayer.source.preload;

import androidx.media3.common.Timeline;
import androidx.media3.common.util.Consumer;

public final class DownloadCallbackOrTimelineRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public DownloadCallbackOrTimelineRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Only kind 0 is tested, so every nonzero kind, such as 1, takes the PreloadMediaSource
        // branch.
        switch (this.kind) {
            case 0:
                PreCacheHelper.DownloadCallback.b((PreCacheHelper.DownloadCallback) this.target, (Consumer) this.argument);
                break;
            default:
                PreloadMediaSource.f((PreloadMediaSource) this.target, (Timeline) this.argument);
                break;
        }
    }
}
