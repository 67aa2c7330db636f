package androidx.media3.session;

/**
 * Remote session task that carries one float. A kind of 0 routes it to B0 and any other value to j0,
 * along with the controller.
 */
public final class ControllerFloatTask implements MediaControllerImplBase.RemoteSessionTask {
    public final int kind;
    public final MediaControllerImplBase controller;
    public final float value;

    public ControllerFloatTask(MediaControllerImplBase controller, float value, int kind) {
        this.kind = kind;
        this.controller = controller;
        this.value = value;
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession iMediaSession, int seq) {
        switch (this.kind) {
            case 0:
                MediaControllerImplBase.B0(this.controller, this.value, iMediaSession, seq);
                return;
            default:
                MediaControllerImplBase.j0(this.controller, this.value, iMediaSession, seq);
                return;
        }
    }
}
