/*
 * Defers one call on a captured object until invoke: kind 0 opens an exit record's trace stream, 1
 * computes MainActivity's lazy value, and other kinds call ComponentActivity.c.
 */
package com.galrafen.kingcinema.app;

public final class CapturedValueSupplier implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final Object source;
    /**
     * The source must suit the cast for its kind, because the type is only checked once invoke
     * runs.
     */
    public CapturedValueSupplier(Object source, int kind) { this.kind = kind; this.source = source; }
    @Override public final Object invoke() {
        switch (kind) {
            case 0: return com.galrafen.kingcinema.app.KcOwnProcessExitSummary.openApi30TraceStream((android.app.ApplicationExitInfo) source);
            case 1: return MainActivity.computeLazyValue((MainActivity) source);
            default: return androidx.activity.ComponentActivity.c((androidx.activity.ComponentActivity) source);
        }
    }
}
