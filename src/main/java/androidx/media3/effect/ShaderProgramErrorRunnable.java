/*
 * Runnable that delivers a captured exception to a GlShaderProgram through a static method chosen
 * by kind. Kind 0 calls FinalShaderProgramWrapper.a with the error cast to
 * VideoFrameProcessingException, and every other kind calls BaseGlShaderProgram.a with the error
 * unchanged.
 */
package androidx.media3.effect;

import androidx.media3.common.VideoFrameProcessingException;

public final class ShaderProgramErrorRunnable implements Runnable {
    public final int kind;
    public final Exception error;
    public final GlShaderProgram program;

    public ShaderProgramErrorRunnable(GlShaderProgram program, Exception error, int kind) {
        this.kind = kind;
        this.program = program;
        this.error = error;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The field is typed as GlShaderProgram and is cast down in each branch to the concrete
        // class.
        switch (this.kind) {
            case 0:
                FinalShaderProgramWrapper.a((FinalShaderProgramWrapper) this.program, (VideoFrameProcessingException) this.error);
                break;
            default:
                BaseGlShaderProgram.a((BaseGlShaderProgram) this.program, this.error);
                break;
        }
    }
}
