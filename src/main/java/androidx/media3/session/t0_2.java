package androidx.media3.session;

import android.os.Bundle;

import androidx.media3.common.MediaMetadata;

/**
 * Has no kind field. Each interface reads the same two values as different types, so an instance
 * built for one interface must only be passed as that interface.
 */
public final class t0_2 implements MediaControllerImplBase.RemoteSessionTask, MediaControllerStub.ControllerTask, MediaSessionImpl.RemoteControllerTask {
    public final Object a;
    public final Object b;

    public t0_2(Object first, Object second) {
        this.a = first;
        this.b = second;
    }

    @Override // androidx.media3.session.MediaControllerStub.ControllerTask
    public void run(MediaControllerImplBase controller) {
        MediaControllerStub.a0((PlayerInfo) this.a, (PlayerInfo.BundlingExclusions) this.b, controller);
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public void run(MediaSession.ControllerCb controller, int sequenceNumber) {
        MediaSessionImpl.b((SessionCommand) this.a, (Bundle) this.b, controller, sequenceNumber);
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public void run(IMediaSession iSession, int seq) {
        MediaControllerImplBase.Q0((MediaControllerImplBase) this.a, (MediaMetadata) this.b, iSession, seq);
    }
}
