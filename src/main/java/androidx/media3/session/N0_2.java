package androidx.media3.session;

public final class N0_2 implements MediaControllerImplBase.RemoteSessionTask {
    public final MediaControllerImplBase a;
    public final int b;
    public final int c;

    /**
     * The two ints precede the controller in the constructor but are passed after it, b first and
     * then c.
     */
    public N0_2(int i, int i2, MediaControllerImplBase mediaControllerImplBase) {
        this.a = mediaControllerImplBase;
        this.b = i;
        this.c = i2;
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession iMediaSession, int i) {
        MediaControllerImplBase.M0(this.a, this.b, this.c, iMediaSession, i);
    }
}
