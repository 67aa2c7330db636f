/*
 * Holds a kind and two objects and serves as both a remote session task and a listener event; the
 * remote-task path ignores the kind, and the event path uses it to choose the casts.
 */
package androidx.media3.session;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.Rating;
import androidx.media3.common.util.ListenerSet;

public final class g0_2 implements MediaControllerImplBase.RemoteSessionTask, ListenerSet.Event {
    public final int kind;
    public final Object first;
    public final Object second;

    public g0_2(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession iMediaSession, int seq) {
        MediaControllerImplBase.U0((MediaControllerImplBase) this.first, (Rating) this.second, iMediaSession, seq);
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object listener) {
        // Kind 1 reads first as PlayerInfo, and every other kind, including 0, reads first as a
        // MediaItem; in both cases second is cast to Integer.
        switch (this.kind) {
            case 1:
                MediaControllerImplBase.f0((PlayerInfo) this.first, (Integer) this.second, (Player.Listener) listener);
                return;
            default:
                MediaControllerImplBase.j((MediaItem) this.first, (Integer) this.second, (Player.Listener) listener);
                return;
        }
    }
}
