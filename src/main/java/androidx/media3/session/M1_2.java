package androidx.media3.session;

import android.os.Bundle;

import androidx.media3.common.util.Consumer;

/**
 * The single field value must be a Bundle when run as a controller task and a Consumer when run as a
 * controller player task.
 */
public final class M1_2 implements MediaControllerStub.ControllerTask, MediaSessionStub.ControllerPlayerTask {
    public final Object value;

    public M1_2(Object value) {
        this.value = value;
    }

    @Override // androidx.media3.session.MediaControllerStub.ControllerTask
    public void run(MediaControllerImplBase mediaControllerImplBase) {
        MediaControllerStub.c0((Bundle) this.value, mediaControllerImplBase);
    }

    @Override // androidx.media3.session.MediaSessionStub.ControllerPlayerTask
    public void run(PlayerWrapper playerWrapper, MediaSession.ControllerInfo controllerInfo) {
        MediaSessionStub.M0((Consumer) this.value, playerWrapper, controllerInfo);
    }
}
