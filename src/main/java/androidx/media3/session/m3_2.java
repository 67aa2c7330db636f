package androidx.media3.session;

import androidx.media3.session.legacy.MediaDescriptionCompat;

/**
 * Holds a kind, a target and an argument so one class can serve both session task interfaces. The
 * casts in each run method must match what the constructor was given.
 */
public final class m3_2 implements MediaSessionLegacyStub.SessionTask, MediaSessionStub.SessionTask {
    public final int a;
    public final Object b;
    public final Object c;

    public m3_2(int kind, Object target, Object argument) {
        this.a = kind;
        this.b = target;
        this.c = argument;
    }

    /**
     * Ignores the kind. b must be a MediaSessionLegacyStub and c a MediaDescriptionCompat.
     */
    @Override // androidx.media3.session.MediaSessionLegacyStub.SessionTask
    public void run(MediaSession.ControllerInfo controller) {
        MediaSessionLegacyStub.E((MediaSessionLegacyStub) this.b, (MediaDescriptionCompat) this.c, controller);
    }

    @Override // androidx.media3.session.MediaSessionStub.SessionTask
    public Object run(MediaSessionImpl sessionImpl, MediaSession.ControllerInfo controller, int sequenceNumber) {
        // Kind 1 expects a SessionTask and a MediaItemsWithStartPositionPlayerTask. Any other kind
        // expects a String, LibraryParams and a MediaLibrarySessionImpl session, or a cast throws.
        switch (this.a) {
            case 1:
                return MediaSessionStub.e0((MediaSessionStub.SessionTask) this.b, (MediaSessionStub.MediaItemsWithStartPositionPlayerTask) this.c, sessionImpl, controller, sequenceNumber);
            default:
                return MediaSessionStub.g1((String) this.b, (MediaLibraryService.LibraryParams) this.c, (MediaLibrarySessionImpl) sessionImpl, controller, sequenceNumber);
        }
    }
}
