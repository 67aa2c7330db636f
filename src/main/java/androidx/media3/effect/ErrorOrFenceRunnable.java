/*
 * Runnable that forwards a captured target and argument to a static method chosen by kind. Kind 0
 * gives a VideoFrameProcessingException to FinalShaderProgramWrapper.i, kind 1 gives an
 * InterruptedException to DefaultVideoFrameProcessor.i, and any other kind gives a SyncFenceCompat
 * to HardwareBufferFrame.b.
 */
package androidx.media3.effect;

import androidx.media3.common.VideoFrameProcessingException;

public final class ErrorOrFenceRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public ErrorOrFenceRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The argument is not always an exception: in the default branch it must be a
        // SyncFenceCompat.
        switch (this.kind) {
            case 0:
                FinalShaderProgramWrapper.i((FinalShaderProgramWrapper) this.target, (VideoFrameProcessingException) this.argument);
                break;
            case 1:
                DefaultVideoFrameProcessor.i((DefaultVideoFrameProcessor) this.target, (InterruptedException) this.argument);
                break;
            default:
                HardwareBufferFrame.b((HardwareBufferFrame) this.target, (SyncFenceCompat) this.argument);
                break;
        }
    }
}
