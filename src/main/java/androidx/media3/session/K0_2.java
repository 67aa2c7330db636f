package androidx.media3.session;

import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.util.ListenerSet;

/**
 * Two interfaces share one a. Listener events split on 0 versus anything else; remote controller
 * tasks split on 2 versus anything else.
 */
public final class K0_2 implements ListenerSet.Event, MediaSessionImpl.RemoteControllerTask {
    public final int a;
    public final Object b;

    public K0_2(Object obj, int i) {
        this.a = i;
        this.b = obj;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public void invoke(Object obj) {
        // A value of 2 used as a listener event reaches this branch, so b must then be a
        // MediaControllerImplLegacy.
        switch (this.a) {
            case 0:
                MediaControllerImplBase.o0((PlayerInfo) this.b, (Player.Listener) obj);
                return;
            default:
                MediaControllerImplLegacy.C((MediaControllerImplLegacy) this.b, (Player.Listener) obj);
                return;
        }
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public void run(MediaSession.ControllerCb controllerCb, int i) {
        // Every value but 2, including 0, treats b as PlaybackParameters.
        switch (this.a) {
            case 2:
                MediaSessionImpl.PlayerListener.e((TrackSelectionParameters) this.b, controllerCb, i);
                return;
            default:
                MediaSessionImpl.PlayerListener.g((PlaybackParameters) this.b, controllerCb, i);
                return;
        }
    }
}
