/*
 * Supplies milliseconds since boot, which keep counting in deep sleep and ignore wall-clock
 * changes.
 */
package app.media.proxy;

import android.os.SystemClock;

import java.util.function.LongSupplier;

/** Monotonic clock supplier. */
public final class ElapsedRealtimeSupplier implements LongSupplier {
    @Override
    public final long getAsLong() {
        return SystemClock.elapsedRealtime();
    }
}
