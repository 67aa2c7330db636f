/*
 * Kind-selected single-argument function: 0 yields a Field's label, 1 formats a Byte for
 * KcInternalDlnaCast, and 2 formats a Byte through MainActivity's SHA-256 helper.
 */
package com.galrafen.kingcinema.app;

public final class ExitFieldByteDispatch implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public ExitFieldByteDispatch(int kind) { this.kind = kind; }
    @Override public final Object invoke(Object arg) {
        switch (kind) {
            case 0: return com.galrafen.kingcinema.app.KcOwnProcessExitDiagnostics.fieldLabel((com.galrafen.kingcinema.app.KcOwnProcessExitDiagnostics.Field) arg);
            case 1: return KcInternalDlnaCast.formatByte((Byte) arg);
            // Reached by every kind except 0 and 1.
            default: return MainActivity.formatSha256Byte((Byte) arg);
        }
    }
}
