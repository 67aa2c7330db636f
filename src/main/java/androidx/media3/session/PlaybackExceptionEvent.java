/*
 * Wraps one PlaybackException so that a single object can serve as a ListenerSet event for a
 * legacy controller and as a remote controller task for a session.
 */
package androidx.media3.session;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

public final class PlaybackExceptionEvent implements ListenerSet.Event, MediaSessionImpl.RemoteControllerTask {
    public final PlaybackException playbackException;

    public PlaybackExceptionEvent(PlaybackException playbackException) {
        this.playbackException = playbackException;
    }

    @Override
    public void invoke(Object listener) {
        // The listener must be a Player.Listener, or the cast fails.
        MediaControllerImplLegacy.i(this.playbackException, (Player.Listener)listener);
    }

    @Override
    public void run(MediaSession.ControllerCb controllerCb, int seq) {
        // The sequence number passes straight through alongside the exception.
        MediaSessionImpl.PlayerListener.c(this.playbackException, controllerCb, seq);
    }
}
