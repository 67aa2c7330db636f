/*
 * Runnable that calls a one-argument static method on its target, chosen by kind. Kind 0 calls
 * DefaultPreloadManager.m, and any other kind calls PreloadMediaSource.c.
 */
package androidx.media3.exoplayer.source.preload;

public final class PreloadManagerOrSourceRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public PreloadManagerOrSourceRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // A target of the other class for a given kind throws ClassCastException when run
        // executes.
        switch (this.kind) {
            case 0:
                DefaultPreloadManager.m((DefaultPreloadManager) this.target);
                break;
            default:
                PreloadMediaSource.c((PreloadMediaSource) this.target);
                break;
        }
    }
}
