/*
 * Runnable that forwards a captured target and argument to a static method chosen by kind. Kind 0
 * hands a Task to VideoFrameProcessingTaskExecutor.b, kind 1 a FrameConsumer to
 * GlShaderProgramFrameProcessor.c, kind 2 an Exception to MultipleInputVideoGraph.b, and any other
 * kind an Exception to SurfaceHolderHardwareBufferFrameQueue.f.
 */
package androidx.media3.effect;

public final class TaskConsumerOrErrorRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    /**
     * The constructor takes kind first, unlike the two-field runnables in this package, so
     * creation sites must pass kind, target and then argument.
     */
    public TaskConsumerOrErrorRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                VideoFrameProcessingTaskExecutor.b((VideoFrameProcessingTaskExecutor) this.target, (VideoFrameProcessingTaskExecutor.Task) this.argument);
                break;
            case 1:
                GlShaderProgramFrameProcessor.c((GlShaderProgramFrameProcessor) this.target, (FrameConsumer) this.argument);
                break;
            case 2:
                MultipleInputVideoGraph.b((MultipleInputVideoGraph) this.target, (Exception) this.argument);
                break;
            default:
                SurfaceHolderHardwareBufferFrameQueue.f((SurfaceHolderHardwareBufferFrameQueue) this.target, (Exception) this.argument);
                break;
        }
    }
}
