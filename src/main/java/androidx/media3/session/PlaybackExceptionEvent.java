package androidx.media3.session;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

/**
 * Has no kind field. The same PlaybackException goes to the listener path in invoke and the
 * controller path in run.
 */
public final class PlaybackExceptionEvent implements ListenerSet.Event, MediaSessionImpl.RemoteControllerTask {
    public final PlaybackException a;

    public PlaybackExceptionEvent(PlaybackException playbackException) {
        this.a = playbackException;
    }

    @Override
    public void invoke(Object object) {
        MediaControllerImplLegacy.i(this.a, (Player.Listener)object);
    }

    @Override
    public void run(MediaSession.ControllerCb controllerCb, int n) {
        MediaSessionImpl.PlayerListener.c(this.a, controllerCb, n);
    }
}
