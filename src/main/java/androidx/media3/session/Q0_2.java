package androidx.media3.session;

import android.os.Bundle;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.ListenerSet;

/**
 * One selector kind drives three interfaces. The listener event ignores it and always treats value as
 * PlaybackParameters.
 */
public final class Q0_2 implements ListenerSet.Event, MediaSessionImpl.RemoteControllerTask, MediaSessionStub.SessionTask {
    public final int kind;
    public final Object value;

    public Q0_2(Object value, int kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public void invoke(Object listener) {
        MediaControllerImplBase.p0((PlaybackParameters) this.value, (Player.Listener) listener);
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public void run(MediaSession.ControllerCb controllerCb, int seq) {
        // Values 1 and 2 are explicit; 0, 4 and any other value treat value as Tracks.
        switch (this.kind) {
            case 1:
                MediaSessionImpl.C((SessionError) this.value, controllerCb, seq);
                return;
            case 2:
                MediaSessionImpl.F((Bundle) this.value, controllerCb, seq);
                return;
            default:
                MediaSessionImpl.PlayerListener.w((Tracks) this.value, controllerCb, seq);
                return;
        }
    }

    @Override // androidx.media3.session.MediaSessionStub.SessionTask
    public Object run(MediaSessionImpl mediaSessionImpl, MediaSession.ControllerInfo controllerInfo, int seq) {
        // Only 4 treats value as a MediaItem. Everything else needs value to be
        // MediaLibraryService.LibraryParams and the session to be a MediaLibrarySessionImpl.
        switch (this.kind) {
            case 4:
                return MediaSessionStub.D0((MediaItem) this.value, mediaSessionImpl, controllerInfo, seq);
            default:
                return MediaSessionStub.Z0((MediaLibraryService.LibraryParams) this.value, (MediaLibrarySessionImpl) mediaSessionImpl, controllerInfo, seq);
        }
    }
}
