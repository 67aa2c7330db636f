/*
 * Executor task with no captured state, and running it just calls
 * VideoFrameProcessingTaskExecutor.a.
 */
package androidx.media3.effect;

public final class StatelessExecutorTask implements VideoFrameProcessingTaskExecutor.Task {
    @Override // androidx.media3.effect.VideoFrameProcessingTaskExecutor.Task
    public final void run() {
        VideoFrameProcessingTaskExecutor.a();
    }
}
