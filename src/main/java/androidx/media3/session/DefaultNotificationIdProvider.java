/*
 * Supplies a notification id for a session by passing the session to the static helper b on
 * DefaultMediaNotificationProvider.
 */
package androidx.media3.session;

public final class DefaultNotificationIdProvider implements DefaultMediaNotificationProvider.NotificationIdProvider {
    @Override // androidx.media3.session.DefaultMediaNotificationProvider.NotificationIdProvider
    public final int getNotificationId(MediaSession session) {
        return DefaultMediaNotificationProvider.b(session);
    }
}
