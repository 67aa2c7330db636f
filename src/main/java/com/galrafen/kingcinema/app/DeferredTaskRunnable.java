/*
 * Runnable that hands its captured Function0 task to a runner chosen by kind: 0 uses the chat
 * receiver's runFinish, any other kind the download worker's invokeAction.
 */
package com.galrafen.kingcinema.app;

public final class DeferredTaskRunnable implements Runnable {
    public final int kind;
    public final kotlin.jvm.functions.Function0 task;
    public DeferredTaskRunnable(int kind, kotlin.jvm.functions.Function0 task) { this.kind = kind; this.task = task; }
    @Override public final void run() {
        switch (kind) {
            case 0: KcChatFirebaseMessagingReceiver.runFinish(task); break;
            default: KcDownloadNotificationCommandWorker.invokeAction(task); break;
        }
    }
}
