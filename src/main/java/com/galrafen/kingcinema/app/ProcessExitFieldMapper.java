/*
 * Adapts KcOwnProcessExitDiagnostics.fieldName into a Function1; any argument that is not a
 * Field throws ClassCastException.
 */
package com.galrafen.kingcinema.app;

public final class ProcessExitFieldMapper implements kotlin.jvm.functions.Function1 {
    @Override public final Object invoke(Object arg) {
        return com.galrafen.kingcinema.app.KcOwnProcessExitDiagnostics.fieldName((com.galrafen.kingcinema.app.KcOwnProcessExitDiagnostics.Field) arg);
    }
}
