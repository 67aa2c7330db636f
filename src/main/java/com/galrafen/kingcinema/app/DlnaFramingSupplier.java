/*
 * Exposes KcDlnaHttpFraming.unit as a no-argument Function0 callback that returns its result.
 */
package com.galrafen.kingcinema.app;

public final class DlnaFramingSupplier implements kotlin.jvm.functions.Function0 {
    @Override public final Object invoke() {
        return KcDlnaHttpFraming.unit();
    }
}
