/*
 * Holds two untyped values and no kind, so the interface method invoked decides how they are read.
 * As a controller task they are a PlayerInfo and its BundlingExclusions. As a remote controller
 * task they are a SessionCommand and a Bundle for MediaSessionImpl.b. As a remote session task
 * they are the controller and a MediaMetadata for Q0.
 */
package androidx.media3.session;

import android.os.Bundle;

import androidx.media3.common.MediaMetadata;

public final class t0_2 implements MediaControllerImplBase.RemoteSessionTask, MediaControllerStub.ControllerTask, MediaSessionImpl.RemoteControllerTask {
    public final Object first;
    public final Object second;

    public t0_2(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override // androidx.media3.session.MediaControllerStub.ControllerTask
    public void run(MediaControllerImplBase controller) {
        MediaControllerStub.a0((PlayerInfo) this.first, (PlayerInfo.BundlingExclusions) this.second, controller);
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public void run(MediaSession.ControllerCb controller, int sequenceNumber) {
        MediaSessionImpl.b((SessionCommand) this.first, (Bundle) this.second, controller, sequenceNumber);
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public void run(IMediaSession iSession, int seq) {
        MediaControllerImplBase.Q0((MediaControllerImplBase) this.first, (MediaMetadata) this.second, iSession, seq);
    }
}
