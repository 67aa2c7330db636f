/*
 * Runnable that forwards a captured target and argument to one of three static methods, chosen by
 * kind. Kind 0 passes a Size to FinalShaderProgramWrapper.e and kind 1 an Exception to
 * QueuingGlShaderProgram.a. Any other kind passes a VideoFrameProcessingException to
 * GlShaderProgramFrameProcessor.d, and in that case the target is a Pair, not the processor
 * itself.
 */
package androidx.media3.effect;

import android.util.Pair;

import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.util.Size;

public final class SizeOrErrorRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public SizeOrErrorRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Any kind other than 0 or 1, for example 2, takes the default branch and needs a Pair as
        // its target.
        switch (this.kind) {
            case 0:
                FinalShaderProgramWrapper.e((FinalShaderProgramWrapper) this.target, (Size) this.argument);
                break;
            case 1:
                QueuingGlShaderProgram.a((QueuingGlShaderProgram) this.target, (Exception) this.argument);
                break;
            default:
                GlShaderProgramFrameProcessor.d((Pair) this.target, (VideoFrameProcessingException) this.argument);
                break;
        }
    }
}
