/*
 * Stores an int and one target object and implements four callback interfaces. Each interface
 * casts the target to its own type: a controller, a SessionError, a Timeline or a session stub. An
 * instance works only through the method whose cast matches what was stored.
 */
package androidx.media3.session;

import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.ListenerSet;

public final class l0_2 implements ListenerSet.Event, MediaControllerStub.ControllerTask, MediaSessionImpl.RemoteControllerTask, MediaSessionStub.ControllerPlayerTask {
    public final int value;
    public final Object target;

    /**
     * Typed overload for the controller-task case, where the target is a SessionError.
     */
    public l0_2(int value, SessionError error) {
        this.value = value;
        this.target = error;
    }

    /**
     * The parameter order here is target then value, the reverse of the other constructor.
     */
    public l0_2(Object target, int value) {
        this.target = target;
        this.value = value;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public void invoke(Object listener) {
        MediaControllerImplBase.I0((MediaControllerImplBase) this.target, this.value, (Player.Listener) listener);
    }

    @Override // androidx.media3.session.MediaControllerStub.ControllerTask
    public void run(MediaControllerImplBase controllerImplBase) {
        MediaControllerStub.V(this.value, (SessionError) this.target, controllerImplBase);
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public final void run(MediaSession.ControllerCb cb, int seq) {
        // The target is read as a Timeline, and the int is passed beside it with the callback and
        // sequence number.
        MediaSessionImpl.PlayerListener.i((Timeline) this.target, this.value, cb, seq);
    }

    @Override // androidx.media3.session.MediaSessionStub.ControllerPlayerTask
    public final void run(PlayerWrapper playerWrapper, MediaSession.ControllerInfo controllerInfo) {
        MediaSessionStub.O((MediaSessionStub) this.target, this.value, playerWrapper, controllerInfo);
    }
}
