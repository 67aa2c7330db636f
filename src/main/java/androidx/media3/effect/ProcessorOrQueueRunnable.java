/*
 * Runnable that calls a one-argument static method on its captured target. Kind 0 uses
 * GlShaderProgramFrameProcessor.b, and any other kind uses
 * SurfaceHolderHardwareBufferFrameQueue.e.
 */
package androidx.media3.effect;

public final class ProcessorOrQueueRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ProcessorOrQueueRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The kind selects the cast, so the target must be of the class that matches it.
        switch (this.kind) {
            case 0:
                GlShaderProgramFrameProcessor.b((GlShaderProgramFrameProcessor) this.target);
                break;
            default:
                SurfaceHolderHardwareBufferFrameQueue.e((SurfaceHolderHardwareBufferFrameQueue) this.target);
                break;
        }
    }
}
