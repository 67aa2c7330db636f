/*
 * Remote session task bound to one controller; when run with the session interface and a sequence
 * number, it calls t0 for kind 0 and H for any other kind, with the controller passed first.
 */
package androidx.media3.session;

public final class g1_2 implements MediaControllerImplBase.RemoteSessionTask {
    public final int kind;
    public final MediaControllerImplBase controller;

    public g1_2(MediaControllerImplBase controller, int kind) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession session, int seq) {
        switch (this.kind) {
            case 0:
                MediaControllerImplBase.t0(this.controller, session, seq);
                return;
            default:
                MediaControllerImplBase.H(this.controller, session, seq);
                return;
        }
    }
}
