/*
 * Captures up to three arguments and replays one of two calls when invoke runs.
 */
package com.galrafen.kingcinema.app;

public final class CapturedArgsSupplier implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final java.io.Serializable first;
    public final Object second;
    public final Object third;
    /**
     * first is typed Serializable so that both the AtomicBoolean and the Integer cases fit it.
     */
    public CapturedArgsSupplier(java.io.Serializable first, Object second, Object third, int kind) {
        this.kind = kind; this.first = first; this.second = second; this.third = third;
    }
    @Override public final Object invoke() {
        switch (kind) {
            // The AtomicBoolean, the AtomicReference and the Function0 callback go to finishOnce
            // together, in that order.
            case 0: return KcBoundedBroadcastDispatch.finishOnce((java.util.concurrent.atomic.AtomicBoolean) first, (java.util.concurrent.atomic.AtomicReference) second, (kotlin.jvm.functions.Function0) third);
            // Every kind other than 0 lands here, and first must then hold an Integer, or the cast
            // fails.
            default: return KcInternalDlnaCast.handleConnection((Integer) first, (KcInternalDlnaCast) second, (java.net.Socket) third);
        }
    }
}
