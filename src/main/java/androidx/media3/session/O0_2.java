/*
 * Carries one int and a target object for three callback paths. The listener event and the remote
 * session task cast target to MediaControllerImplBase, while the controller task casts it to a
 * List and takes its controller from the caller. Only the remote session task reads kind.
 */
package androidx.media3.session;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

import java.util.List;

import androidx.media3.session.CallbackHolder;

public final class O0_2 implements ListenerSet.Event, MediaControllerImplBase.RemoteSessionTask, MediaControllerStub.ControllerTask {
    public final int kind;
    public final Object target;
    public final int value;

    /**
     * The second int is the selector and the first is the value passed on; target must be a
     * MediaControllerImplBase.
     */
    public O0_2(int value, int kind, MediaControllerImplBase mediaControllerImplBase) {
        this.kind = kind;
        this.target = mediaControllerImplBase;
        this.value = value;
    }

    public O0_2(int value, CallbackHolder callbackHolder) {
        // Fixing kind at 3 sends the remote session task to its default branch.
        this.kind = 3;
        this.value = value;
        this.target = callbackHolder;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public void invoke(Object listener) {
        // Ignores kind; value and each listener go to S together with the stored controller.
        MediaControllerImplBase.S((MediaControllerImplBase) this.target, this.value, (Player.Listener) listener);
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public void run(IMediaSession iMediaSession, int seq) {
        // Kind 1 calls j1; 0, the 3 set by the second constructor, and any other value call C.
        switch (this.kind) {
            case 1:
                MediaControllerImplBase.j1((MediaControllerImplBase) this.target, this.value, iMediaSession, seq);
                return;
            default:
                MediaControllerImplBase.C((MediaControllerImplBase) this.target, this.value, iMediaSession, seq);
                return;
        }
    }

    @Override // androidx.media3.session.MediaControllerStub.ControllerTask
    public void run(MediaControllerImplBase mediaControllerImplBase) {
        // value is passed first, ahead of the list and the supplied controller.
        MediaControllerStub.Q(this.value, (List) this.target, mediaControllerImplBase);
    }
}
