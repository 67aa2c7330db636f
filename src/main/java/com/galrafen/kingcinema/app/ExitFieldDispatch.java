/*
 * Maps one argument through a kind-selected function: 0 gives a Field's value, while 1 and 2
 * format a Byte through two separate hex helpers.
 */
package com.galrafen.kingcinema.app;

public final class ExitFieldDispatch implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public ExitFieldDispatch(int kind) { this.kind = kind; }
    @Override public final Object invoke(Object arg) {
        switch (kind) {
            case 0: return com.galrafen.kingcinema.app.KcOwnProcessExitDiagnostics.fieldValue((com.galrafen.kingcinema.app.KcOwnProcessExitDiagnostics.Field) arg);
            case 1: return KcNotificationReceiptPolicy.hexByte((Byte) arg);
            // Reached by every kind other than 0 and 1, not only 2.
            default: return MainActivity.formatHexByte((Byte) arg);
        }
    }
}
