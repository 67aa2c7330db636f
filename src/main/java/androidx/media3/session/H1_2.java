package androidx.media3.session;

import android.app.PendingIntent;

import androidx.media3.common.FlagSet;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

/**
 * Serves three callback interfaces with the single field a, whose required type depends on which
 * entry point is called.
 */
public final class H1_2 implements ListenerSet.IterationFinishedEvent, MediaSessionImpl.RemoteControllerTask, MediaSessionStub.SessionTask {
    public final Object a;

    public H1_2(Object obj) {
        this.a = obj;
    }

    @Override // androidx.media3.common.util.ListenerSet.IterationFinishedEvent
    public void invoke(Object obj, FlagSet flagSet) {
        // Here a must be a MediaControllerImplLegacy. The other two entry points need a
        // PendingIntent or a MediaItem instead.
        MediaControllerImplLegacy.x((MediaControllerImplLegacy) this.a, (Player.Listener) obj, flagSet);
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public void run(MediaSession.ControllerCb controllerCb, int i) {
        MediaSessionImpl.z((PendingIntent) this.a, controllerCb, i);
    }

    @Override // androidx.media3.session.MediaSessionStub.SessionTask
    public Object run(MediaSessionImpl mediaSessionImpl, MediaSession.ControllerInfo controllerInfo, int i) {
        return MediaSessionStub.A0((MediaItem) this.a, mediaSessionImpl, controllerInfo, i);
    }
}
