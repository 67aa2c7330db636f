package androidx.media3.session;

import android.os.Bundle;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.ListenerSet;

/**
 * One selector a drives three interfaces. The listener event ignores it and always treats b as
 * PlaybackParameters.
 */
public final class Q0_2 implements ListenerSet.Event, MediaSessionImpl.RemoteControllerTask, MediaSessionStub.SessionTask {
    public final int a;
    public final Object b;

    public Q0_2(Object obj, int i) {
        this.a = i;
        this.b = obj;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public void invoke(Object obj) {
        MediaControllerImplBase.p0((PlaybackParameters) this.b, (Player.Listener) obj);
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public void run(MediaSession.ControllerCb controllerCb, int i) {
        // Values 1 and 2 are explicit; 0, 4 and any other value treat b as Tracks.
        switch (this.a) {
            case 1:
                MediaSessionImpl.C((SessionError) this.b, controllerCb, i);
                return;
            case 2:
                MediaSessionImpl.F((Bundle) this.b, controllerCb, i);
                return;
            default:
                MediaSessionImpl.PlayerListener.w((Tracks) this.b, controllerCb, i);
                return;
        }
    }

    @Override // androidx.media3.session.MediaSessionStub.SessionTask
    public Object run(MediaSessionImpl mediaSessionImpl, MediaSession.ControllerInfo controllerInfo, int i) {
        // Only 4 treats b as a MediaItem. Everything else needs b to be
        // MediaLibraryService.LibraryParams and the session to be a MediaLibrarySessionImpl.
        switch (this.a) {
            case 4:
                return MediaSessionStub.D0((MediaItem) this.b, mediaSessionImpl, controllerInfo, i);
            default:
                return MediaSessionStub.Z0((MediaLibraryService.LibraryParams) this.b, (MediaLibrarySessionImpl) mediaSessionImpl, controllerInfo, i);
        }
    }
}
