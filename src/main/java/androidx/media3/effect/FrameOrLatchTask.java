/*
 * Executor task that forwards a captured target and argument, chosen by kind. Kind 0 passes a
 * TimedGlTextureInfo to FrameConsumptionManager.a, and any other kind passes a CountDownLatch to
 * VideoFrameProcessingTaskExecutor.d.
 */
package androidx.media3.effect;

import java.util.concurrent.CountDownLatch;

public final class FrameOrLatchTask implements VideoFrameProcessingTaskExecutor.Task {
    public final int kind;
    public final Object target;
    public final Object argument;

    public FrameOrLatchTask(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override // androidx.media3.effect.VideoFrameProcessingTaskExecutor.Task
    public final void run() {
        switch (this.kind) {
            case 0:
                FrameConsumptionManager.a((FrameConsumptionManager) this.target, (TimedGlTextureInfo) this.argument);
                break;
            default:
                // The CountDownLatch reaches VideoFrameProcessingTaskExecutor.d only when this
                // task runs, so a task that never runs never delivers it.
                VideoFrameProcessingTaskExecutor.d((VideoFrameProcessingTaskExecutor) this.target, (CountDownLatch) this.argument);
                break;
        }
    }
}
