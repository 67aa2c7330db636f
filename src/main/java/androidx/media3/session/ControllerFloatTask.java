package androidx.media3.session;

/**
 * Remote session task that carries one float. An a of 0 routes it to B0 and any other value to j0,
 * along with the controller.
 */
public final class ControllerFloatTask implements MediaControllerImplBase.RemoteSessionTask {
    public final int a;
    public final MediaControllerImplBase b;
    public final float c;

    public ControllerFloatTask(MediaControllerImplBase mediaControllerImplBase, float f, int i) {
        this.a = i;
        this.b = mediaControllerImplBase;
        this.c = f;
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession iMediaSession, int i) {
        switch (this.a) {
            case 0:
                MediaControllerImplBase.B0(this.b, this.c, iMediaSession, i);
                return;
            default:
                MediaControllerImplBase.j0(this.b, this.c, iMediaSession, i);
                return;
        }
    }
}
