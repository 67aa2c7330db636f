package androidx.media3.session;

import android.app.PendingIntent;

import androidx.media3.common.FlagSet;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

/**
 * Serves three callback interfaces with the single field value, whose required type depends on which
 * entry point is called.
 */
public final class H1_2 implements ListenerSet.IterationFinishedEvent, MediaSessionImpl.RemoteControllerTask, MediaSessionStub.SessionTask {
    public final Object value;

    public H1_2(Object value) {
        this.value = value;
    }

    @Override // androidx.media3.common.util.ListenerSet.IterationFinishedEvent
    public void invoke(Object listener, FlagSet flagSet) {
        // Here value must be a MediaControllerImplLegacy. The other two entry points need a
        // PendingIntent or a MediaItem instead.
        MediaControllerImplLegacy.x((MediaControllerImplLegacy) this.value, (Player.Listener) listener, flagSet);
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public void run(MediaSession.ControllerCb controllerCb, int seq) {
        MediaSessionImpl.z((PendingIntent) this.value, controllerCb, seq);
    }

    @Override // androidx.media3.session.MediaSessionStub.SessionTask
    public Object run(MediaSessionImpl mediaSessionImpl, MediaSession.ControllerInfo controllerInfo, int seq) {
        return MediaSessionStub.A0((MediaItem) this.value, mediaSessionImpl, controllerInfo, seq);
    }
}
