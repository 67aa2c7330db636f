package androidx.media3.session;

import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.util.ListenerSet;

/**
 * Two interfaces share one kind. Listener events split on 0 versus anything else; remote controller
 * tasks split on 2 versus anything else.
 */
public final class K0_2 implements ListenerSet.Event, MediaSessionImpl.RemoteControllerTask {
    public final int kind;
    public final Object value;

    public K0_2(Object value, int kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public void invoke(Object listener) {
        // A value of 2 used as a listener event reaches this branch, so value must then be a
        // MediaControllerImplLegacy.
        switch (this.kind) {
            case 0:
                MediaControllerImplBase.o0((PlayerInfo) this.value, (Player.Listener) listener);
                return;
            default:
                MediaControllerImplLegacy.C((MediaControllerImplLegacy) this.value, (Player.Listener) listener);
                return;
        }
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public void run(MediaSession.ControllerCb controllerCb, int seq) {
        // Every value but 2, including 0, treats value as PlaybackParameters.
        switch (this.kind) {
            case 2:
                MediaSessionImpl.PlayerListener.e((TrackSelectionParameters) this.value, controllerCb, seq);
                return;
            default:
                MediaSessionImpl.PlayerListener.g((PlaybackParameters) this.value, controllerCb, seq);
                return;
        }
    }
}
