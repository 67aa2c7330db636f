/*
 * Exposes KcDlnaHttpFraming.unit as a no-argument B3.a_2 callback that returns its result.
 */
package com.galrafen.kingcinema.app;

public final class DlnaFramingSupplier implements B3.a_2 {
    @Override public final Object invoke() {
        return KcDlnaHttpFraming.unit();
    }
}
