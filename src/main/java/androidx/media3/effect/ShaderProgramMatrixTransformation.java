/*
 * Matrix transformation that gets its matrix for each presentation time, given in microseconds,
 * from DefaultShaderProgram.d.
 */
package androidx.media3.effect;

import android.graphics.Matrix;

public final class ShaderProgramMatrixTransformation implements MatrixTransformation {
    @Override // androidx.media3.effect.MatrixTransformation
    public final Matrix getMatrix(long presentationTimeUs) {
        return DefaultShaderProgram.d(presentationTimeUs);
    }
}
