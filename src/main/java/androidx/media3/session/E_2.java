/*
 * Acts as a remote session task. It forwards its stored controller and index, together with the
 * IMediaSession and sequence number supplied at run time, to one of two MediaControllerImplBase
 * methods.
 */
package androidx.media3.session;

public final class E_2
implements MediaControllerImplBase.RemoteSessionTask {
    public final int kind;
    public final MediaControllerImplBase controller;
    public final int index;

    /**
     * The parameters arrive as index, kind, controller, which differs from the field order.
     */
    public E_2(int index, int kind, MediaControllerImplBase mediaControllerImplBase) {
        this.kind = kind;
        this.controller = mediaControllerImplBase;
        this.index = index;
    }

    @Override
    public final void run(IMediaSession iMediaSession, int seq) {
        switch (this.kind) {
            case 0: {
                MediaControllerImplBase.i(this.controller, this.index, iMediaSession, seq);
                return;
            }
        }
        MediaControllerImplBase.R0(this.controller, this.index, iMediaSession, seq);
    }
}
