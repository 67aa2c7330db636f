/*
 * Listener with no state that calls DefaultPreloadManager.l on every track selection invalidation;
 * the callback carries no arguments, so it cannot tell which selector fired.
 */
package androidx.media3.exoplayer.source.preload;

import androidx.media3.exoplayer.trackselection.TrackSelector;

public final class TrackSelectionInvalidationListener implements TrackSelector.InvalidationListener {
    @Override // androidx.media3.exoplayer.trackselection.TrackSelector.InvalidationListener
    public final void onTrackSelectionsInvalidated() {
        DefaultPreloadManager.l();
    }
}
