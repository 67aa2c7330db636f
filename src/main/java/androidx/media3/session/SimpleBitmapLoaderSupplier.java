package androidx.media3.session;

import Q2.s_2;

/**
 * Defers SimpleBitmapLoader.c until get is called, returning its result.
 */
public final class SimpleBitmapLoaderSupplier implements s_2 {
    @Override
    public final Object get() {
        return SimpleBitmapLoader.c();
    }
}
