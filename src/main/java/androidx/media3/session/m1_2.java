/*
 * Stores an int plus a target and serves three interfaces: a listener event with a controller
 * target, a controller task with a PendingIntent target, and a media-item player task with a
 * session stub target.
 */
package androidx.media3.session;

import android.app.PendingIntent;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

import java.util.List;

public final class m1_2 implements ListenerSet.Event, MediaControllerStub.ControllerTask, MediaSessionStub.MediaItemPlayerTask {
    public final int value;
    public final Object target;

    /**
     * Typed overload used when the target is a PendingIntent.
     */
    public m1_2(int value, PendingIntent pendingIntent) {
        this.value = value;
        this.target = pendingIntent;
    }

    /**
     * The target comes first here, the reverse of the other constructor.
     */
    public m1_2(Object target, int value) {
        this.target = target;
        this.value = value;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public void invoke(Object listener) {
        MediaControllerImplBase.k1((MediaControllerImplBase) this.target, this.value, (Player.Listener) listener);
    }

    @Override // androidx.media3.session.MediaControllerStub.ControllerTask
    public void run(MediaControllerImplBase controllerImplBase) {
        MediaControllerStub.Y(this.value, (PendingIntent) this.target, controllerImplBase);
    }

    @Override // androidx.media3.session.MediaSessionStub.MediaItemPlayerTask
    public final void run(PlayerWrapper playerWrapper, MediaSession.ControllerInfo controllerInfo, List list) {
        MediaSessionStub.T((MediaSessionStub) this.target, this.value, playerWrapper, controllerInfo, list);
    }
}
