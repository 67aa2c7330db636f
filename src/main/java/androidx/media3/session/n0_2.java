package androidx.media3.session;

import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

/**
 * One value plus a kind serve four callback interfaces. Only the two switching run methods read
 * the kind, so the value type must fit the interface the instance is handed to.
 */
public final class n0_2 implements ListenerSet.Event, MediaControllerStub.ControllerTask, MediaSessionImpl.RemoteControllerTask, MediaSessionStub.SessionTask {
    public final int a;
    public final Object b;

    public n0_2(Object value, int kind) {
        this.a = kind;
        this.b = value;
    }

    /**
     * Ignores the kind. The value must be PlaybackParameters.
     */
    @Override // androidx.media3.common.util.ListenerSet.Event
    public void invoke(Object listener) {
        MediaControllerImplBase.a0((PlaybackParameters) this.b, (Player.Listener) listener);
    }

    /**
     * Ignores the kind. The value must be a ConnectionState.
     */
    @Override // androidx.media3.session.MediaControllerStub.ControllerTask
    public void run(MediaControllerImplBase controller) {
        MediaControllerStub.N((ConnectionState) this.b, controller);
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public void run(MediaSession.ControllerCb controller, int sequenceNumber) {
        // Only kind 2 takes the R2.L_2 path. Every other kind treats the value as MediaMetadata.
        switch (this.a) {
            case 2:
                MediaSessionImpl.a((R2.L_2) this.b, controller, sequenceNumber);
                return;
            default:
                MediaSessionImpl.PlayerListener.f((MediaMetadata) this.b, controller, sequenceNumber);
                return;
        }
    }

    @Override // androidx.media3.session.MediaSessionStub.SessionTask
    public Object run(MediaSessionImpl sessionImpl, MediaSession.ControllerInfo controller, int sequenceNumber) {
        // Kind 4 needs a String value and a MediaLibrarySessionImpl session. Any other kind wraps
        // a nested SessionTask.
        switch (this.a) {
            case 4:
                return MediaSessionStub.R((String) this.b, (MediaLibrarySessionImpl) sessionImpl, controller, sequenceNumber);
            default:
                return MediaSessionStub.V0((MediaSessionStub.SessionTask) this.b, sessionImpl, controller, sequenceNumber);
        }
    }
}
