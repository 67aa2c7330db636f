/*
 * Boolean test that casts its input to a PreloadStatus and returns what
 * DefaultPreloadManager.PreloadMediaSourceControl.a gives for it.
 */
package androidx.media3.exoplayer.source.preload;

import functions.ExactVideoSizeHeaderPredicate;

public final class OtherPreloadStatusPredicateCopy implements ExactVideoSizeHeaderPredicate {
    @Override
    public final boolean apply(Object input) {
        return DefaultPreloadManager.PreloadMediaSourceControl.a((DefaultPreloadManager.PreloadStatus)input);
    }
}
