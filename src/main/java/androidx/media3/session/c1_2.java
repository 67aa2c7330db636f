/*
 * Pairs a stored object with apply's argument for one of two static calls, returning that call's
 * result.
 */
package androidx.media3.session;

import Q2.e_2;

import androidx.media3.common.MediaItem;

public final class c1_2 implements e_2 {
    // Selects which call apply() makes.
    public final int a;
    public final Object b;

    public c1_2(Object obj, int kind) {
        this.a = kind;
        this.b = obj;
    }

    @Override
    public final Object apply(Object obj) {
        // Kind 0 expects a MediaControllerImplBase and a MediaItem; any other kind expects
        // LibraryParams and a MediaItemsWithStartPosition.
        switch (this.a) {
            case 0:
                return MediaControllerImplBase.E0((MediaControllerImplBase) this.b, (MediaItem) obj);
            default:
                return MediaLibrarySessionImpl.S((MediaLibraryService.LibraryParams) this.b, (MediaSession.MediaItemsWithStartPosition) obj);
        }
    }
}
