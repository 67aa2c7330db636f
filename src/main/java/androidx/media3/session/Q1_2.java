package androidx.media3.session;

import android.os.Bundle;

import androidx.media3.common.DeviceInfo;
import androidx.media3.common.Player;

import java.util.List;

import androidx.media3.session.CallbackHolder;

/**
 * a selects a branch within each interface, but the controller task ignores a and always casts b
 * to Player.Commands.
 */
public final class Q1_2 implements MediaControllerStub.ControllerTask, MediaSessionImpl.RemoteControllerTask, MediaSessionStub.SessionTask {
    public final int a;
    public final Object b;

    public Q1_2(Object obj, int i) {
        this.a = i;
        this.b = obj;
    }

    @Override // androidx.media3.session.MediaControllerStub.ControllerTask
    public void run(MediaControllerImplBase mediaControllerImplBase) {
        MediaControllerStub.P((Player.Commands) this.b, mediaControllerImplBase);
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public void run(MediaSession.ControllerCb controllerCb, int i) {
        // Values 1 and 2 are explicit; any other value treats b as DeviceInfo.
        switch (this.a) {
            case 1:
                MediaSessionImpl.w((Bundle) this.b, controllerCb, i);
                return;
            case 2:
                MediaSessionImpl.G((MediaSessionImpl) this.b, controllerCb, i);
                return;
            default:
                MediaSessionImpl.PlayerListener.v((DeviceInfo) this.b, controllerCb, i);
                return;
        }
    }

    @Override // androidx.media3.session.MediaSessionStub.SessionTask
    public Object run(MediaSessionImpl mediaSessionImpl, MediaSession.ControllerInfo controllerInfo, int i) {
        // Only 4 treats b as a CallbackHolder; any other value treats it as a List.
        switch (this.a) {
            case 4:
                return MediaSessionStub.S((CallbackHolder) this.b, mediaSessionImpl, controllerInfo, i);
            default:
                return MediaSessionStub.f1((List) this.b, mediaSessionImpl, controllerInfo, i);
        }
    }
}
