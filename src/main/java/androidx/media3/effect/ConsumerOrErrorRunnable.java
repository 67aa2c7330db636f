/*
 * Runnable that forwards a captured target and argument to a static method chosen by kind. Kind 0
 * gives a FrameConsumer to BitmapToGlTextureFrameProcessor.a, kind 1 gives a
 * VideoFrameProcessingException to SingleInputVideoGraph$1.c, and any other kind gives an
 * IllegalStateException to SurfaceHolderHardwareBufferFrameQueue.b.
 */
package androidx.media3.effect;

import androidx.media3.common.VideoFrameProcessingException;

public final class ConsumerOrErrorRunnable implements Runnable {
    public final Object target;
    public final int kind;
    public final Object argument;

    public ConsumerOrErrorRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Both values are stored as Object, so a wrong pairing shows up as ClassCastException only
        // when run executes.
        switch (this.kind) {
            case 0:
                BitmapToGlTextureFrameProcessor.a((BitmapToGlTextureFrameProcessor) this.target, (FrameConsumer) this.argument);
                break;
            case 1:
                SingleInputVideoGraph$1.c((SingleInputVideoGraph$1) this.target, (VideoFrameProcessingException) this.argument);
                break;
            default:
                SurfaceHolderHardwareBufferFrameQueue.b((SurfaceHolderHardwareBufferFrameQueue) this.target, (IllegalStateException) this.argument);
                break;
        }
    }
}
