/*
 * Defers one of three controller requests until the session binder and sequence number are
 * available, then passes them with the stored controller to a static handler.
 */
package androidx.media3.session;

public final class O_2 implements MediaControllerImplBase.RemoteSessionTask {
    public final int kind;
    public final MediaControllerImplBase controller;

    public O_2(MediaControllerImplBase mediaControllerImplBase, int kind) {
        this.kind = kind;
        this.controller = mediaControllerImplBase;
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession iMediaSession, int seq) {
        // Kind 0 calls y1 and 1 calls y; any other value, e.g. 2 or 5, calls i1.
        switch (this.kind) {
            case 0:
                MediaControllerImplBase.y1(this.controller, iMediaSession, seq);
                return;
            case 1:
                MediaControllerImplBase.y(this.controller, iMediaSession, seq);
                return;
            default:
                MediaControllerImplBase.i1(this.controller, iMediaSession, seq);
                return;
        }
    }
}
