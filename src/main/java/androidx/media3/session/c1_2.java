/*
 * Pairs a stored object with apply's argument for one of two static calls, returning that call's
 * result.
 */
package androidx.media3.session;

import Q2.e_2;

import androidx.media3.common.MediaItem;

public final class c1_2 implements e_2 {
    // Selects which call apply() makes.
    public final int kind;
    public final Object target;

    public c1_2(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object apply(Object input) {
        // Kind 0 expects a MediaControllerImplBase and a MediaItem; any other kind expects
        // LibraryParams and a MediaItemsWithStartPosition.
        switch (this.kind) {
            case 0:
                return MediaControllerImplBase.E0((MediaControllerImplBase) this.target, (MediaItem) input);
            default:
                return MediaLibrarySessionImpl.S((MediaLibraryService.LibraryParams) this.target, (MediaSession.MediaItemsWithStartPosition) input);
        }
    }
}
