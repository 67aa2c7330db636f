/*
 * Wraps a ScheduledFuture as a KcBroadcastDeadline so a caller can cancel a deadline without
 * knowing which component scheduled it; kind routes cancel to that component's helper.
 */
package com.galrafen.kingcinema.app;

public final class ScheduledCancelHandle implements KcBroadcastDeadline {
    public final int kind;
    public final java.util.concurrent.ScheduledFuture future;
    public ScheduledCancelHandle(java.util.concurrent.ScheduledFuture future, int kind) { this.kind = kind; this.future = future; }
    @Override public final void cancel() {
        switch (kind) {
            case 0: KcChatFirebaseMessagingReceiver.cancelFuture(future); break;
            default: KcDownloadNotificationCommandWorker.cancelFuture(future); break;
        }
    }
}
