/*
 * Carries two untyped values and no kind, so the interface method that is called decides what they
 * mean. As a listener event they are a PlayerInfo and an Integer. As a session task they are a
 * String and LibraryParams. As a remote session task they are the controller and a Surface.
 */
package androidx.media3.session;

import android.view.Surface;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

public final class q0_2 implements MediaControllerImplBase.RemoteSessionTask, ListenerSet.Event, MediaSessionStub.SessionTask {
    public final Object first;
    public final Object second;

    public q0_2(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public void invoke(Object listener) {
        MediaControllerImplBase.u((PlayerInfo) this.first, (Integer) this.second, (Player.Listener) listener);
    }

    @Override // androidx.media3.session.MediaSessionStub.SessionTask
    public Object run(MediaSessionImpl sessionImpl, MediaSession.ControllerInfo controller, int sequenceNumber) {
        // Casting sessionImpl to MediaLibrarySessionImpl means this path throws if the session
        // passed in is a plain MediaSessionImpl.
        return MediaSessionStub.i1((String) this.first, (MediaLibraryService.LibraryParams) this.second, (MediaLibrarySessionImpl) sessionImpl, controller, sequenceNumber);
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public void run(IMediaSession iSession, int seq) {
        MediaControllerImplBase.O0((MediaControllerImplBase) this.first, (Surface) this.second, iSession, seq);
    }
}
