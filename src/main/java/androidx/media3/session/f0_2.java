/*
 * Callback built around one target object. As a listener event, the kind decides how the target is
 * cast. As a controller task or a legacy session task, the target is cast to one fixed type and
 * the kind is ignored.
 */
package androidx.media3.session;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.util.ListenerSet;

public final class f0_2 implements ListenerSet.Event, MediaControllerStub.ControllerTask, MediaSessionLegacyStub.SessionTask {
    public final int kind;
    public final Object target;

    public f0_2(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public void invoke(Object listener) {
        // Kind 0 reads the target as TrackSelectionParameters for MediaControllerImplBase.i0; any
        // other kind reads it as a PlaybackException for the legacy controller.
        switch (this.kind) {
            case 0:
                MediaControllerImplBase.i0((TrackSelectionParameters) this.target, (Player.Listener) listener);
                return;
            default:
                MediaControllerImplLegacy.b((PlaybackException) this.target, (Player.Listener) listener);
                return;
        }
    }

    @Override // androidx.media3.session.MediaControllerStub.ControllerTask
    public void run(MediaControllerImplBase controllerImplBase) {
        MediaControllerStub.Z((SessionPositionInfo) this.target, controllerImplBase);
    }

    @Override // androidx.media3.session.MediaSessionLegacyStub.SessionTask
    public void run(MediaSession.ControllerInfo controllerInfo) {
        MediaSessionLegacyStub.a((MediaSessionLegacyStub) this.target, controllerInfo);
    }
}
