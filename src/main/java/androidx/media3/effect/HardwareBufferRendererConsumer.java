package androidx.media3.effect;

import android.graphics.HardwareBufferRenderer;

public final class HardwareBufferRendererConsumer {
    // Only casts the argument; the result is not used.
    public static void consumeRenderer(Object renderer) {
        HardwareBufferRenderer hardwareBufferRenderer = (HardwareBufferRenderer) renderer;
    }
}
