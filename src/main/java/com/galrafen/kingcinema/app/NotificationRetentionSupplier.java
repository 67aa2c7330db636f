/*
 * Wraps KcNotificationRetention.resetRunning as a no-argument B3.a_2 callback that returns its
 * result.
 */
package com.galrafen.kingcinema.app;

public final class NotificationRetentionSupplier implements B3.a_2 {
    @Override public final Object invoke() {
        return KcNotificationRetention.resetRunning();
    }
}
