/*
 * Defers DefaultMediaNotificationProvider.a until get is called, returning its result.
 */
package androidx.media3.session;

import Q2.s_2;

public final class NotificationProviderSupplier implements s_2 {
    @Override
    public final Object get() {
        return DefaultMediaNotificationProvider.a();
    }
}
