/*
 * Binds a MediaControllerImplBase to an int kind so it can run as a listener event or as a remote
 * session task. The listener event ignores the kind and passes the controller and listener to u0.
 */
package androidx.media3.session;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

public final class r0_2 implements MediaControllerImplBase.RemoteSessionTask, ListenerSet.Event {
    public final int kind;
    public final MediaControllerImplBase controller;

    public r0_2(MediaControllerImplBase mediaControllerImplBase, int kind) {
        this.kind = kind;
        this.controller = mediaControllerImplBase;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public void invoke(Object listener) {
        MediaControllerImplBase.u0(this.controller, (Player.Listener) listener);
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public void run(IMediaSession iSession, int seq) {
        // Kind 0 calls a1, kind 1 calls N0, and any other value calls x1. Each receives the
        // controller, the session binder and the sequence number.
        switch (this.kind) {
            case 0:
                MediaControllerImplBase.a1(this.controller, iSession, seq);
                return;
            case 1:
                MediaControllerImplBase.N0(this.controller, iSession, seq);
                return;
            default:
                MediaControllerImplBase.x1(this.controller, iSession, seq);
                return;
        }
    }
}
