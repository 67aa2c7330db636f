/*
 * Executor that passes every command to KcDownloadNotificationCommandWorker.runDirectly and adds
 * no queue or thread of its own.
 */
package com.galrafen.kingcinema.app;

import java.util.concurrent.Executor;

public final class DownloadExecutor implements Executor {
    @Override public final void execute(Runnable command) {
        KcDownloadNotificationCommandWorker.runDirectly(command);
    }
}
