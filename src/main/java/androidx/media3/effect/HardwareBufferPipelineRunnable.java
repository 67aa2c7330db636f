/*
 * Runnable with no state that only calls DefaultHardwareBufferEffectsPipeline.a when it runs.
 */
package androidx.media3.effect;

public final class HardwareBufferPipelineRunnable implements Runnable {
    @Override // java.lang.Runnable
    public final void run() {
        DefaultHardwareBufferEffectsPipeline.a();
    }
}
