/*
 * Supplies threads to executors, with the kind fixed at construction choosing the source: 0 takes
 * the download worker's admission thread, any other value KcNotificationRetention.newDaemonThread.
 */
package com.galrafen.kingcinema.app;

public final class ThreadFactoryDispatch implements java.util.concurrent.ThreadFactory {
    public final int kind;
    public ThreadFactoryDispatch(int kind) { this.kind = kind; }
    /**
     * Creates no thread itself; the Thread returned comes straight from the chosen helper.
     */
    @Override public final Thread newThread(Runnable runnable) {
        switch (kind) {
            case 0: return com.galrafen.kingcinema.app.KcDownloadNotificationCommandWorker.newAdmissionThread(runnable);
            default: return com.galrafen.kingcinema.app.KcNotificationRetention.newDaemonThread(runnable);
        }
    }
}
