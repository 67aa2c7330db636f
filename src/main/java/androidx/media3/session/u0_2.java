/*
 * Holds one value and an int kind behind four callback interfaces, where only the listener event
 * reads the kind. Each other method casts the value to a fixed type: a SessionError for the remote
 * controller task, a controller player task for the session task, and a MediaSessionLegacyStub for
 * the legacy session task.
 */
package androidx.media3.session;

import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

public final class u0_2 implements ListenerSet.Event, MediaSessionImpl.RemoteControllerTask, MediaSessionLegacyStub.SessionTask, MediaSessionStub.SessionTask {
    public final int kind;
    public final Object value;

    public u0_2(Object value, int kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public void invoke(Object listener) {
        // Kind 0 reads the value as MediaMetadata for the base controller. Any other kind reads it
        // as the legacy controller's ControllerInfo, so the value's type must match the kind
        // chosen at construction.
        switch (this.kind) {
            case 0:
                MediaControllerImplBase.r1((MediaMetadata) this.value, (Player.Listener) listener);
                return;
            default:
                MediaControllerImplLegacy.j((MediaControllerImplLegacy.ControllerInfo) this.value, (Player.Listener) listener);
                return;
        }
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public void run(MediaSession.ControllerCb controller, int sequenceNumber) {
        MediaSessionImpl.g((SessionError) this.value, controller, sequenceNumber);
    }

    @Override // androidx.media3.session.MediaSessionStub.SessionTask
    public Object run(MediaSessionImpl sessionImpl, MediaSession.ControllerInfo controller, int sequenceNumber) {
        return MediaSessionStub.j1((MediaSessionStub.ControllerPlayerTask) this.value, sessionImpl, controller, sequenceNumber);
    }

    @Override // androidx.media3.session.MediaSessionLegacyStub.SessionTask
    public void run(MediaSession.ControllerInfo controller) {
        MediaSessionLegacyStub.q((MediaSessionLegacyStub) this.value, controller);
    }
}
