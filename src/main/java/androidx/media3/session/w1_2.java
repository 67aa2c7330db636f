/*
 * Holds one value and an int kind behind three callback interfaces, where only the session-stub
 * task reads the kind. The listener event always treats the value as the legacy controller's
 * ControllerInfo, and the remote controller task always treats it as AudioAttributes.
 */
package androidx.media3.session;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.Rating;
import androidx.media3.common.util.ListenerSet;

public final class w1_2 implements ListenerSet.Event, MediaSessionImpl.RemoteControllerTask, MediaSessionStub.SessionTask {
    public final int kind;
    public final Object value;

    public w1_2(Object value, int kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public void invoke(Object listener) {
        MediaControllerImplLegacy.f((MediaControllerImplLegacy.ControllerInfo) this.value, (Player.Listener) listener);
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public void run(MediaSession.ControllerCb controller, int sequenceNumber) {
        MediaSessionImpl.PlayerListener.a((AudioAttributes) this.value, controller, sequenceNumber);
    }

    @Override // androidx.media3.session.MediaSessionStub.SessionTask
    public Object run(MediaSessionImpl sessionImpl, MediaSession.ControllerInfo controller, int sequenceNumber) {
        // Kind 2 carries a Rating and kind 3 a MediaItem. Every other kind expects a nested
        // session task and a MediaLibrarySessionImpl session, so a plain session on that path
        // throws ClassCastException.
        switch (this.kind) {
            case 2:
                return MediaSessionStub.E0((Rating) this.value, sessionImpl, controller, sequenceNumber);
            case 3:
                return MediaSessionStub.P0((MediaItem) this.value, sessionImpl, controller, sequenceNumber);
            default:
                return MediaSessionStub.q0((MediaSessionStub.SessionTask) this.value, (MediaLibrarySessionImpl) sessionImpl, controller, sequenceNumber);
        }
    }
}
