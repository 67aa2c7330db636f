/*
 * Task that passes one TextureManager to a static method of its concrete class, chosen by kind: 0
 * for BitmapTextureManager.a, 1 for ExternalTextureManager.d, and anything else for
 * TexIdTextureManager.b.
 */
package androidx.media3.effect;

public final class TextureManagerTask implements VideoFrameProcessingTaskExecutor.Task {
    public final int kind;
    public final TextureManager manager;

    public TextureManagerTask(TextureManager manager, int kind) {
        this.kind = kind;
        this.manager = manager;
    }

    @Override // androidx.media3.effect.VideoFrameProcessingTaskExecutor.Task
    public final void run() {
        // The kind and the manager class must agree; for example, kind 2 with an
        // ExternalTextureManager throws ClassCastException on run.
        switch (this.kind) {
            case 0:
                BitmapTextureManager.a((BitmapTextureManager) this.manager);
                break;
            case 1:
                ExternalTextureManager.d((ExternalTextureManager) this.manager);
                break;
            default:
                TexIdTextureManager.b((TexIdTextureManager) this.manager);
                break;
        }
    }
}
