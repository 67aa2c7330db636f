/*
 * Holds one target and an int and serves two callback interfaces. As a ListenerSet event it reads
 * the target as a MediaControllerImplBase. As a legacy-stub session task it reads the same target
 * as a MediaSessionLegacyStub.
 */
package androidx.media3.session;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

public final class d0_2 implements ListenerSet.Event, MediaSessionLegacyStub.SessionTask {
    public final Object target;
    public final int value;

    /**
     * Which method may be called depends on the target's real type; calling the other one throws
     * ClassCastException.
     */
    public d0_2(Object target, int value) {
        this.target = target;
        this.value = value;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public void invoke(Object listener) {
        MediaControllerImplBase.F0((MediaControllerImplBase) this.target, this.value, (Player.Listener) listener);
    }

    @Override // androidx.media3.session.MediaSessionLegacyStub.SessionTask
    public void run(MediaSession.ControllerInfo controllerInfo) {
        MediaSessionLegacyStub.y((MediaSessionLegacyStub) this.target, controllerInfo, this.value);
    }
}
