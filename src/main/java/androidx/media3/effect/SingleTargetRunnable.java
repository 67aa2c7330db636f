/*
 * Runnable that applies one static action to a single captured object, chosen by kind. Kinds 0, 1
 * and 2 expect an ExternalTextureManager, a GlTextureToBitmapFrameProcessor and an AtomicBoolean,
 * and any other kind expects a GlTextureFrame.
 */
package androidx.media3.effect;

import java.util.concurrent.atomic.AtomicBoolean;

public final class SingleTargetRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public SingleTargetRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Only kinds 0 to 2 are matched explicitly, so any other value, such as 7, falls through
        // to the GlTextureFrame branch.
        switch (this.kind) {
            case 0:
                ExternalTextureManager.a((ExternalTextureManager) this.target);
                break;
            case 1:
                GlTextureToBitmapFrameProcessor.a((GlTextureToBitmapFrameProcessor) this.target);
                break;
            case 2:
                ExperimentalBitmapProcessor.c((AtomicBoolean) this.target);
                break;
            default:
                GlTextureFrame.b((GlTextureFrame) this.target);
                break;
        }
    }
}
