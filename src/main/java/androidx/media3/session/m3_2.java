/*
 * Bundles a kind, a target and an argument so that one object can serve as a legacy-stub session
 * task or as a session-stub task. The legacy run ignores the kind. The session-stub run uses kind
 * 1 to wrap a media-items-with-start-position player task, and any other kind for a String paired
 * with LibraryParams.
 */
package androidx.media3.session;

import androidx.media3.session.legacy.MediaDescriptionCompat;

public final class m3_2 implements MediaSessionLegacyStub.SessionTask, MediaSessionStub.SessionTask {
    public final int kind;
    public final Object target;
    public final Object argument;

    public m3_2(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    /**
     * Ignores the kind. target must be a MediaSessionLegacyStub and argument a MediaDescriptionCompat.
     */
    @Override // androidx.media3.session.MediaSessionLegacyStub.SessionTask
    public void run(MediaSession.ControllerInfo controller) {
        MediaSessionLegacyStub.E((MediaSessionLegacyStub) this.target, (MediaDescriptionCompat) this.argument, controller);
    }

    @Override // androidx.media3.session.MediaSessionStub.SessionTask
    public Object run(MediaSessionImpl sessionImpl, MediaSession.ControllerInfo controller, int sequenceNumber) {
        // Only 1 is matched explicitly, so every other value takes the String/LibraryParams
        // branch. That branch needs a MediaLibrarySessionImpl as the session, or the cast throws.
        switch (this.kind) {
            case 1:
                return MediaSessionStub.e0((MediaSessionStub.SessionTask) this.target, (MediaSessionStub.MediaItemsWithStartPositionPlayerTask) this.argument, sessionImpl, controller, sequenceNumber);
            default:
                return MediaSessionStub.g1((String) this.target, (MediaLibraryService.LibraryParams) this.argument, (MediaLibrarySessionImpl) sessionImpl, controller, sequenceNumber);
        }
    }
}
