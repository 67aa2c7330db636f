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
    public final int kind;
    public final Object target;

    public X_2(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object apply(Object input) {
        switch (this.kind) {
            case 0:
                return MediaControllerImplBase.r((MediaControllerImplBase) this.target, (MediaItem) input);
            default:
                return MediaSessionService.f((MediaSessionService) this.target, (RuntimeException) input);
        }
    }
}
