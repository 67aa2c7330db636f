/*
 * Holds one value and an int kind behind four callback interfaces, so one small object can be
 * queued as a listener event, a controller task, a remote controller task or a session task. Only
 * the last two read the kind. The listener event always reads the value as PlaybackParameters, and
 * the controller task always reads it as a ConnectionState.
 */
package androidx.media3.session;

import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

public final class n0_2 implements ListenerSet.Event, MediaControllerStub.ControllerTask, MediaSessionImpl.RemoteControllerTask, MediaSessionStub.SessionTask {
    public final int kind;
    public final Object value;

    public n0_2(Object value, int kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public void invoke(Object listener) {
        MediaControllerImplBase.a0((PlaybackParameters) this.value, (Player.Listener) listener);
    }

    @Override // androidx.media3.session.MediaControllerStub.ControllerTask
    public void run(MediaControllerImplBase controller) {
        MediaControllerStub.N((ConnectionState) this.value, controller);
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public void run(MediaSession.ControllerCb controller, int sequenceNumber) {
        // Kind 2 expects an R2.L_2 value, and every other kind, 4 included, treats the value as
        // MediaMetadata.
        switch (this.kind) {
            case 2:
                MediaSessionImpl.a((R2.L_2) this.value, controller, sequenceNumber);
                return;
            default:
                MediaSessionImpl.PlayerListener.f((MediaMetadata) this.value, controller, sequenceNumber);
                return;
        }
    }

    @Override // androidx.media3.session.MediaSessionStub.SessionTask
    public Object run(MediaSessionImpl sessionImpl, MediaSession.ControllerInfo controller, int sequenceNumber) {
        // Kind 4 needs a String value and a MediaLibrarySessionImpl session. Every other kind
        // expects the value to be a nested session task, which V0 receives with the session,
        // controller and sequence number.
        switch (this.kind) {
            case 4:
                return MediaSessionStub.R((String) this.value, (MediaLibrarySessionImpl) sessionImpl, controller, sequenceNumber);
            default:
                return MediaSessionStub.V0((MediaSessionStub.SessionTask) this.value, sessionImpl, controller, sequenceNumber);
        }
    }
}
