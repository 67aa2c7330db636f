/*
 * Wraps one of two deferred actions as an executor task. Kind 0 hands the owner to
 * BitmapTextureManager.d, and any other kind flushes the owner as a GlShaderProgram.
 */
package androidx.media3.effect;

public final class BitmapTextureOrFlushTask implements VideoFrameProcessingTaskExecutor.Task {
    public final int kind;
    public final Object owner;

    public BitmapTextureOrFlushTask(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override // androidx.media3.effect.VideoFrameProcessingTaskExecutor.Task
    public final void run() {
        // The owner must match the kind, or the cast throws ClassCastException when the task runs.
        switch (this.kind) {
            case 0:
                BitmapTextureManager.d((BitmapTextureManager) this.owner);
                break;
            default:
                ((GlShaderProgram) this.owner).flush();
                break;
        }
    }
}
