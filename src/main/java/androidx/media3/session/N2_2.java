package androidx.media3.session;

public final class N2_2 implements MediaSessionImpl.RemoteControllerTask {
    public final int a;
    public final int b;

    /**
     * The arguments are stored swapped: the second int picks the handler, and the first is the
     * value passed on.
     */
    public N2_2(int i, int i2) {
        this.a = i2;
        this.b = i;
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public final void run(MediaSession.ControllerCb controllerCb, int i) {
        switch (this.a) {
            case 0:
                MediaSessionImpl.PlayerListener.b(this.b, controllerCb, i);
                return;
            default:
                MediaSessionImpl.PlayerListener.d(this.b, controllerCb, i);
                return;
        }
    }
}
