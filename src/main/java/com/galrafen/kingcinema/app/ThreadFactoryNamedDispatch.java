/*
 * Thread factory whose kind picks where deadline threads come from: 0 takes the chat messaging
 * receiver's, any other value the download command worker's.
 */
package com.galrafen.kingcinema.app;

public final class ThreadFactoryNamedDispatch implements java.util.concurrent.ThreadFactory {
    public final int kind;
    public ThreadFactoryNamedDispatch(int kind) { this.kind = kind; }
    /**
     * Creates nothing itself and adds no naming or settings to the Thread the helper returns.
     */
    @Override public final Thread newThread(Runnable runnable) {
        switch (kind) {
            case 0: return com.galrafen.kingcinema.app.KcChatFirebaseMessagingReceiver.newDeadlineThread(runnable);
            default: return com.galrafen.kingcinema.app.KcDownloadNotificationCommandWorker.newDeadlineThread(runnable);
        }
    }
}
