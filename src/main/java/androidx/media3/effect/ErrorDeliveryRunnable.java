/*
 * Runnable that delivers a captured exception to one of three targets, picked by kind. Kind 0
 * passes a Pair with a VideoFrameProcessingException, kind 1 a FinalShaderProgramWrapper with a
 * GlUtil.GlException, and any other kind a BaseGlShaderProgram with the exception as it was
 * stored.
 */
package androidx.media3.effect;

import android.util.Pair;

import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.util.GlUtil;

public final class ErrorDeliveryRunnable implements Runnable {
    public final int kind;
    public final Exception error;
    public final Object target;

    public ErrorDeliveryRunnable(Object target, Exception error, int kind) {
        this.kind = kind;
        this.target = target;
        this.error = error;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Each branch casts both captured values, so a target or error of the wrong type for its
        // kind throws ClassCastException.
        switch (this.kind) {
            case 0:
                BitmapToGlTextureFrameProcessor.c((Pair) this.target, (VideoFrameProcessingException) this.error);
                break;
            case 1:
                FinalShaderProgramWrapper.h((FinalShaderProgramWrapper) this.target, (GlUtil.GlException) this.error);
                break;
            default:
                BaseGlShaderProgram.b((BaseGlShaderProgram) this.target, this.error);
                break;
        }
    }
}
