/*
 * Two-way function over exit data: kind 0 renders a diagnostics Field as a line, and any other
 * kind reads the timestamp from a summary ExitRecord.
 */
package com.galrafen.kingcinema.app;

public final class ExitFieldOrSummaryDispatch implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public ExitFieldOrSummaryDispatch(int kind) { this.kind = kind; }
    /**
     * The argument must match the branch for the kind; for example, passing a Field with kind 1
     * throws ClassCastException.
     */
    @Override public final Object invoke(Object arg) {
        switch (kind) {
            case 0: return com.galrafen.kingcinema.app.KcOwnProcessExitDiagnostics.fieldLine((com.galrafen.kingcinema.app.KcOwnProcessExitDiagnostics.Field) arg);
            default: return com.galrafen.kingcinema.app.KcOwnProcessExitSummary.timestampOf((com.galrafen.kingcinema.app.KcOwnProcessExitSummary.ExitRecord) arg);
        }
    }
}
