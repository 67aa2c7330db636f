package androidx.media3.session;

import android.os.Bundle;

import androidx.media3.common.DeviceInfo;
import androidx.media3.common.Player;

import java.util.List;

import androidx.media3.session.CallbackHolder;

/**
 * kind selects a branch within each interface, but the controller task ignores kind and always casts value
 * to Player.Commands.
 */
public final class Q1_2 implements MediaControllerStub.ControllerTask, MediaSessionImpl.RemoteControllerTask, MediaSessionStub.SessionTask {
    public final int kind;
    public final Object value;

    public Q1_2(Object value, int kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override // androidx.media3.session.MediaControllerStub.ControllerTask
    public void run(MediaControllerImplBase mediaControllerImplBase) {
        MediaControllerStub.P((Player.Commands) this.value, mediaControllerImplBase);
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public void run(MediaSession.ControllerCb controllerCb, int seq) {
        // Values 1 and 2 are explicit; any other value treats value as DeviceInfo.
        switch (this.kind) {
            case 1:
                MediaSessionImpl.w((Bundle) this.value, controllerCb, seq);
                return;
            case 2:
                MediaSessionImpl.G((MediaSessionImpl) this.value, controllerCb, seq);
                return;
            default:
                MediaSessionImpl.PlayerListener.v((DeviceInfo) this.value, controllerCb, seq);
                return;
        }
    }

    @Override // androidx.media3.session.MediaSessionStub.SessionTask
    public Object run(MediaSessionImpl mediaSessionImpl, MediaSession.ControllerInfo controllerInfo, int seq) {
        // Only 4 treats value as a CallbackHolder; any other value treats it as a List.
        switch (this.kind) {
            case 4:
                return MediaSessionStub.S((CallbackHolder) this.value, mediaSessionImpl, controllerInfo, seq);
            default:
                return MediaSessionStub.f1((List) this.value, mediaSessionImpl, controllerInfo, seq);
        }
    }
}
