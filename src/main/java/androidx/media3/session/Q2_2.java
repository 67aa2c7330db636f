package androidx.media3.session;

import androidx.media3.common.MediaItem;

public final class Q2_2 implements MediaSessionImpl.RemoteControllerTask, MediaSessionStub.ControllerPlayerTask {
    public final int kind;
    public final Object target;
    public final int value;

    public Q2_2(int value, PlayerWrapper playerWrapper) {
        // Fixing kind at 0 makes the remote controller task take the PlayerWrapper branch.
        this.kind = 0;
        this.value = value;
        this.target = playerWrapper;
    }

    /**
     * Here the second int selects the branch and the first is the value passed on; the type of target
     * must suit the chosen branch.
     */
    public Q2_2(int value, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public void run(MediaSession.ControllerCb controllerCb, int seq) {
        switch (this.kind) {
            case 0:
                MediaSessionImpl.PlayerListener.p(this.value, (PlayerWrapper) this.target, controllerCb, seq);
                return;
            default:
                MediaSessionImpl.PlayerListener.l((MediaItem) this.target, this.value, controllerCb, seq);
                return;
        }
    }

    @Override // androidx.media3.session.MediaSessionStub.ControllerPlayerTask
    public void run(PlayerWrapper playerWrapper, MediaSession.ControllerInfo controllerInfo) {
        // Ignores kind. target must be a MediaSessionStub, so only the second constructor can serve this
        // path.
        MediaSessionStub.c1((MediaSessionStub) this.target, this.value, playerWrapper, controllerInfo);
    }
}
