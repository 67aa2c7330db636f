/*
 * Pairs a stored object with apply's argument for one of two static calls. Kind 0 treats them as a
 * MediaControllerImplBase and a MediaItem; other kinds treat them as a MediaSessionService and a
 * RuntimeException.
 */
package androidx.media3.session;

import Q2.e_2;

import androidx.media3.common.MediaItem;

public final class X_2 implements e_2 {
    // Selects which call apply() makes.
    public final int a;
    public final Object b;

    public X_2(Object obj, int kind) {
        this.a = kind;
        this.b = obj;
    }

    @Override
    public final Object apply(Object obj) {
        switch (this.a) {
            case 0:
                return MediaControllerImplBase.r((MediaControllerImplBase) this.b, (MediaItem) obj);
            default:
                return MediaSessionService.f((MediaSessionService) this.b, (RuntimeException) obj);
        }
    }
}
