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
    public final int a;
    /**
     * Holds a controller, library params or controller info depending on kind; a mismatch throws
     * ClassCastException in apply.
     */
    public final Object b;

    public M0_2(Object obj, int kind) {
        this.a = kind;
        this.b = obj;
    }

    @Override
    public final Object apply(Object obj) {
        // Kind 1 expects a Throwable argument, kind 0 a MediaItem, and every other kind a Bundle.
        switch (this.a) {
            case 0:
                return MediaControllerImplBase.V((MediaControllerImplBase) this.b, (MediaItem) obj);
            case 1:
                return MediaLibrarySessionImpl.R((MediaLibraryService.LibraryParams) this.b, (Throwable) obj);
            default:
                return MediaSessionStub.I0((MediaSession.ControllerInfo) this.b, (Bundle) obj);
        }
    }
}
