/*
 * Boolean test that casts its input to a PreloadStatus and returns the result of
 * DefaultPreloadManager.PreloadMediaSourceControl.g for it.
 */
package androidx.media3.exoplayer.source.preload;

import Q2.j;

public final class PreloadStatusPredicate implements j {
    @Override // Q2.j
    public final boolean apply(Object input) {
        return DefaultPreloadManager.PreloadMediaSourceControl.g((DefaultPreloadManager.PreloadStatus) input);
    }
}
