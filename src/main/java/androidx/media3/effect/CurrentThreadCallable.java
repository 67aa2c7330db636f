/*
 * Callable whose result is whichever thread executes it, read at the moment call runs.
 */
package androidx.media3.effect;

import java.util.concurrent.Callable;

public final class CurrentThreadCallable implements Callable {
    @Override // java.util.concurrent.Callable
    public final Object call() {
        return Thread.currentThread();
    }
}
