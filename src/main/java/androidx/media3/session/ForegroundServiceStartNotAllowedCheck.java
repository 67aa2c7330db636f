/*
 * Reports whether a runtime exception is a ForegroundServiceStartNotAllowedException. A null
 * argument yields false, because instanceof is false for null.
 */
package androidx.media3.session;

import android.app.ForegroundServiceStartNotAllowedException;

public final class ForegroundServiceStartNotAllowedCheck {
    public static boolean isForegroundServiceStartNotAllowed(RuntimeException runtimeException) {
        return runtimeException instanceof ForegroundServiceStartNotAllowedException;
    }
}
