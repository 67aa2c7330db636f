/*
 * Binds one stored object to one of three static calls, so apply supplies only the second argument
 * and returns the call's result unchanged.
 */
package androidx.media3.session;

import Q2.e_2;

import android.os.Bundle;

import androidx.media3.common.MediaItem;

public final class M0_2 implements e_2 {
    // Selects which call apply() makes.
    public final int kind;
    /**
     * Holds a controller, library params or controller info depending on kind; a mismatch throws
     * ClassCastException in apply.
     */
    public final Object target;

    public M0_2(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object apply(Object input) {
        // Kind 1 expects a Throwable argument, kind 0 a MediaItem, and every other kind a Bundle.
        switch (this.kind) {
            case 0:
                return MediaControllerImplBase.V((MediaControllerImplBase) this.target, (MediaItem) input);
            case 1:
                return MediaLibrarySessionImpl.R((MediaLibraryService.LibraryParams) this.target, (Throwable) input);
            default:
                return MediaSessionStub.I0((MediaSession.ControllerInfo) this.target, (Bundle) input);
        }
    }
}
