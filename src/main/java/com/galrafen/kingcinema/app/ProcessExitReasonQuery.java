/*
 * Wraps one ActivityManager call, available from API 30, that lists a package's past process
 * exits.
 */
package com.galrafen.kingcinema.app;

public final class ProcessExitReasonQuery {
    // Reads up to 8 recent exit records for the given package, any pid.
    public static java.util.List queryExitReasons(android.app.ActivityManager manager, String packageName) {
        return manager.getHistoricalProcessExitReasons(packageName, 0, 8);
    }
}
