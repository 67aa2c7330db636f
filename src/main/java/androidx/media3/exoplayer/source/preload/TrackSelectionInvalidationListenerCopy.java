/*
 * Stateless listener that calls DefaultPreloadManager.l on each track selection invalidation, with
 * no argument to say which selector fired.
 */
package androidx.media3.exoplayer.source.preload;

import androidx.media3.exoplayer.trackselection.TrackSelector;

public final class TrackSelectionInvalidationListenerCopy implements TrackSelector.InvalidationListener {
    @Override
    public final void onTrackSelectionsInvalidated() {
        DefaultPreloadManager.l();
    }
}
