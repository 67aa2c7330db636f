/*
 * Runnable that calls a one-argument static method on its captured target. Kind 0 calls
 * PreCacheHelper.ReleasableExecutorSupplier.a, and any other kind calls PreCacheHelper.a.
 */
package androidx.media3.exoplayer.source.preload;

public final class PreCacheHelperRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public PreCacheHelperRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The nested supplier and its outer helper are separate classes, so the target must match
        // the kind or the cast fails.
        switch (this.kind) {
            case 0:
                PreCacheHelper.ReleasableExecutorSupplier.a((PreCacheHelper.ReleasableExecutorSupplier) this.target);
                break;
            default:
                PreCacheHelper.a((PreCacheHelper) this.target);
                break;
        }
    }
}
