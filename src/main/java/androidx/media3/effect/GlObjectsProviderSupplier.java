/*
 * Supplier that builds a new DefaultGlObjectsProvider on every call to get and never returns a
 * shared one.
 */
package androidx.media3.effect;

import Q2.s_2;

public final class GlObjectsProviderSupplier implements s_2 {
    @Override // Q2.s_2
    public final Object get() {
        return new DefaultGlObjectsProvider();
    }
}
