/*
 * Supplies a notification id for a session by handing the session to the static helper b on
 * DefaultMediaNotificationProvider.Builder and returning its int.
 */
package androidx.media3.session;

public final class BuilderNotificationIdProvider implements DefaultMediaNotificationProvider.NotificationIdProvider {
    @Override // androidx.media3.session.DefaultMediaNotificationProvider.NotificationIdProvider
    public final int getNotificationId(MediaSession session) {
        return DefaultMediaNotificationProvider.Builder.b(session);
    }
}
