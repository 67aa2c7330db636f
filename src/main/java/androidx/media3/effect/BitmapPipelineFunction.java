/*
 * Function that casts its input to a List, passes it to ExperimentalBitmapProcessor.Pipeline.c and
 * returns that result.
 */
package androidx.media3.effect;

import java.util.List;

public final class BitmapPipelineFunction implements Q2.e_2 {
    @Override // Q2.e_2
    public final Object apply(Object input) {
        return ExperimentalBitmapProcessor.Pipeline.c((List) input);
    }
}
