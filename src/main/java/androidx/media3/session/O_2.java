package androidx.media3.session;

/**
 * Picks one of three static calls on the stored controller. Values 0 and 1 are explicit, and every
 * other value reaches i1.
 */
public final class O_2 implements MediaControllerImplBase.RemoteSessionTask {
    public final int a;
    public final MediaControllerImplBase b;

    public O_2(MediaControllerImplBase mediaControllerImplBase, int i) {
        this.a = i;
        this.b = mediaControllerImplBase;
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession iMediaSession, int i) {
        switch (this.a) {
            case 0:
                MediaControllerImplBase.y1(this.b, iMediaSession, i);
                return;
            case 1:
                MediaControllerImplBase.y(this.b, iMediaSession, i);
                return;
            default:
                MediaControllerImplBase.i1(this.b, iMediaSession, i);
                return;
        }
    }
}
