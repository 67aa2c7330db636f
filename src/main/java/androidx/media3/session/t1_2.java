package androidx.media3.session;

public final class t1_2 implements MediaControllerImplBase.RemoteSessionTask, MediaSessionStub.ControllerPlayerTask {
    public final Object c;
    public final int a;
    public final int b;

    /**
     * The two ints come before the owner here but are stored in a and b. Both run methods pass
     * them in that order after the owner.
     */
    public t1_2(int fromIndex, int toIndex, Object owner) {
        this.c = owner;
        this.a = fromIndex;
        this.b = toIndex;
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public void run(IMediaSession iSession, int seq) {
        MediaControllerImplBase.SurfaceCallback.a((MediaControllerImplBase.SurfaceCallback) this.c, this.a, this.b, iSession, seq);
    }

    @Override // androidx.media3.session.MediaSessionStub.ControllerPlayerTask
    public void run(PlayerWrapper player, MediaSession.ControllerInfo controller) {
        MediaSessionStub.a0((MediaSessionStub) this.c, this.a, this.b, player, controller);
    }
}
