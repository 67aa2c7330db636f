/*
 * Pair of objects that serves two session task interfaces, each of which reads first and second
 * differently.
 */
package androidx.media3.session;

import androidx.media3.common.Rating;

public final class j3_2 implements MediaSessionLegacyStub.SessionTask, MediaSessionStub.SessionTask {
    public final Object first;
    public final Object second;

    public j3_2(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override // androidx.media3.session.MediaSessionStub.SessionTask
    public final Object run(MediaSessionImpl mediaSessionImpl, MediaSession.ControllerInfo controllerInfo, int seq) {
        return MediaSessionStub.g0((String) this.first, (Rating) this.second, mediaSessionImpl, controllerInfo, seq);
    }

    @Override // androidx.media3.session.MediaSessionLegacyStub.SessionTask
    public final void run(MediaSession.ControllerInfo controllerInfo) {
        MediaSessionLegacyStub.x((MediaSessionLegacyStub) this.first, (CommandButton) this.second, controllerInfo);
    }
}
