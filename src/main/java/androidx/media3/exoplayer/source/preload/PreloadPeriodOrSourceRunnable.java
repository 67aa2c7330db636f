/*
 * Runnable that forwards a target and two arguments to a static method chosen by kind. Kind 0
 * passes a MediaPeriod and a MediaPeriodId to PreloadMediaSource.PreloadMediaPeriodCallback.b, and
 * any other kind passes a MediaItem and a MediaSource to BasePreloadManager.e.
 */
package androidx.media3.exoplayer.source.preload;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;

public final class PreloadPeriodOrSourceRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object first;
    public final Object second;

    /**
     * The arguments are stored in the order given, and run passes first and then second in that
     * same order to both targets.
     */
    public PreloadPeriodOrSourceRunnable(Object target, Object first, Object second, int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                PreloadMediaSource.PreloadMediaPeriodCallback.b((PreloadMediaSource.PreloadMediaPeriodCallback) this.target, (MediaPeriod) this.first, (MediaSource.MediaPeriodId) this.second);
                break;
            default:
                BasePreloadManager.e((BasePreloadManager) this.target, (MediaItem) this.first, (MediaSource) this.second);
                break;
        }
    }
}
