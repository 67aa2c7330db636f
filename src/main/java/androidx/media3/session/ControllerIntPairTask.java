package androidx.media3.session;

public final class ControllerIntPairTask implements MediaControllerImplBase.RemoteSessionTask {
    public final MediaControllerImplBase controller;
    public final int first;
    public final int second;

    /**
     * The two ints precede the controller in the constructor but are passed after it, first and
     * then second.
     */
    public ControllerIntPairTask(int first, int second, MediaControllerImplBase mediaControllerImplBase) {
        this.controller = mediaControllerImplBase;
        this.first = first;
        this.second = second;
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession iMediaSession, int seq) {
        MediaControllerImplBase.M0(this.controller, this.first, this.second, iMediaSession, seq);
    }
}
