/*
 * Pairs a stored object with apply's argument for one of two static calls, returning that call's
 * result.
 */
package androidx.media3.session;

import Q2.e_2;

import android.os.Bundle;

import androidx.media3.common.MediaItem;

public final class b0_2 implements e_2 {
    // Selects which call apply() makes.
    public final int kind;
    public final Object target;

    public b0_2(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object apply(Object input) {
        switch (this.kind) {
            // Kind 0 expects a MediaControllerImplBase and a MediaItem; any other kind expects a
            // MediaControllerStub and a Bundle.
            case 0:
                return MediaControllerImplBase.k((MediaControllerImplBase) this.target, (MediaItem) input);
            default:
                return MediaControllerStub.b0((MediaControllerStub) this.target, (Bundle) input);
        }
    }
}
