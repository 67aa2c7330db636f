/*
 * Casts its input to a PreloadStatus and returns the result of PreloadMediaSourceControl.g for it.
 */
package androidx.media3.exoplayer.source.preload;

import functions.ExactVideoSizeHeaderPredicate;

public final class PreloadStatusPredicateCopy implements ExactVideoSizeHeaderPredicate {
    @Override
    public final boolean apply(Object input) {
        // A non-null input of any other type throws ClassCastException here.
        return DefaultPreloadManager.PreloadMediaSourceControl.g((DefaultPreloadManager.PreloadStatus)input);
    }
}
