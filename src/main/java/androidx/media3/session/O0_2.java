package androidx.media3.session;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

import java.util.List;

import androidx.media3.session.CallbackHolder;

/**
 * Implements three interfaces, each reading b as a different type, so the constructor used must
 * suit the interface called.
 */
public final class O0_2 implements ListenerSet.Event, MediaControllerImplBase.RemoteSessionTask, MediaControllerStub.ControllerTask {
    public final int a;
    public final Object b;
    public final int c;

    /**
     * The second int is the selector and the first is the value passed on; b must be a
     * MediaControllerImplBase.
     */
    public O0_2(int i, int i2, MediaControllerImplBase mediaControllerImplBase) {
        this.a = i2;
        this.b = mediaControllerImplBase;
        this.c = i;
    }

    public O0_2(int i, CallbackHolder callbackHolder) {
        // Fixing a at 3 sends the remote session task to its default branch.
        this.a = 3;
        this.c = i;
        this.b = callbackHolder;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public void invoke(Object obj) {
        MediaControllerImplBase.S((MediaControllerImplBase) this.b, this.c, (Player.Listener) obj);
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public void run(IMediaSession iMediaSession, int i) {
        // Only 1 selects j1; 0, 3 and any other value reach C.
        switch (this.a) {
            case 1:
                MediaControllerImplBase.j1((MediaControllerImplBase) this.b, this.c, iMediaSession, i);
                return;
            default:
                MediaControllerImplBase.C((MediaControllerImplBase) this.b, this.c, iMediaSession, i);
                return;
        }
    }

    @Override // androidx.media3.session.MediaControllerStub.ControllerTask
    public void run(MediaControllerImplBase mediaControllerImplBase) {
        List list = (List) this.b;
        MediaControllerStub.Q(this.c, list, mediaControllerImplBase);
    }
}
