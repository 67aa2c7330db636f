/*
 * Defers one int notification until a controller callback and sequence number are supplied, then
 * hands all three to a PlayerListener static handler.
 */
package androidx.media3.session;

public final class N2_2 implements MediaSessionImpl.RemoteControllerTask {
    public final int kind;
    public final int value;

    public N2_2(int value, int kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public final void run(MediaSession.ControllerCb controllerCb, int seq) {
        // Kind 0 calls b; any other value, e.g. 1 or -1, calls d.
        switch (this.kind) {
            case 0:
                MediaSessionImpl.PlayerListener.b(this.value, controllerCb, seq);
                return;
            default:
                MediaSessionImpl.PlayerListener.d(this.value, controllerCb, seq);
                return;
        }
    }
}
