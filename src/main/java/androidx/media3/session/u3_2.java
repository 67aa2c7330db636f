package androidx.media3.session;

import android.app.ForegroundServiceStartNotAllowedException;

public final class u3_2 {
    /**
     * Matches by type only. Any other runtime exception, and null, gives false.
     */
    public static boolean a(RuntimeException runtimeException) {
        return runtimeException instanceof ForegroundServiceStartNotAllowedException;
    }
}
