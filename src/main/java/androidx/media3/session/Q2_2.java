package androidx.media3.session;

import androidx.media3.common.MediaItem;

public final class Q2_2 implements MediaSessionImpl.RemoteControllerTask, MediaSessionStub.ControllerPlayerTask {
    public final int a;
    public final Object c;
    public final int b;

    public Q2_2(int i, PlayerWrapper playerWrapper) {
        // Fixing a at 0 makes the remote controller task take the PlayerWrapper branch.
        this.a = 0;
        this.b = i;
        this.c = playerWrapper;
    }

    /**
     * Here the second int selects the branch and the first is the value passed on; the type of c
     * must suit the chosen branch.
     */
    public Q2_2(int i, int i2, Object obj) {
        this.a = i2;
        this.c = obj;
        this.b = i;
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public void run(MediaSession.ControllerCb controllerCb, int i) {
        switch (this.a) {
            case 0:
                PlayerWrapper playerWrapper = (PlayerWrapper) this.c;
                MediaSessionImpl.PlayerListener.p(this.b, playerWrapper, controllerCb, i);
                return;
            default:
                MediaSessionImpl.PlayerListener.l((MediaItem) this.c, this.b, controllerCb, i);
                return;
        }
    }

    @Override // androidx.media3.session.MediaSessionStub.ControllerPlayerTask
    public void run(PlayerWrapper playerWrapper, MediaSession.ControllerInfo controllerInfo) {
        // Ignores a. c must be a MediaSessionStub, so only the second constructor can serve this
        // path.
        MediaSessionStub.c1((MediaSessionStub) this.c, this.b, playerWrapper, controllerInfo);
    }
}
