/*
 * Defers a call to MediaSessionImpl.N until get is invoked, returning its result as is.
 */
package androidx.media3.session;

import Q2.s_2;

public final class SessionImplSupplier implements s_2 {
    @Override
    public final Object get() {
        return MediaSessionImpl.N();
    }
}
