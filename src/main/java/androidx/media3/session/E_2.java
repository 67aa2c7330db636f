package androidx.media3.session;

public final class E_2
implements MediaControllerImplBase.RemoteSessionTask {
    public final int a;
    public final MediaControllerImplBase b;
    public final int c;

    /**
     * The index comes first and kind second. Both are ints, so swapping them compiles silently.
     */
    public E_2(int index, int kind, MediaControllerImplBase mediaControllerImplBase) {
        this.a = kind;
        this.b = mediaControllerImplBase;
        this.c = index;
    }

    @Override
    public final void run(IMediaSession iMediaSession, int n) {
        // Kind 0 takes the first call. Every other value calls R0 with the same controller and
        // index.
        switch (this.a) {
            case 0: {
                MediaControllerImplBase.i(this.b, this.c, iMediaSession, n);
                return;
            }
        }
        MediaControllerImplBase.R0(this.b, this.c, iMediaSession, n);
    }
}
