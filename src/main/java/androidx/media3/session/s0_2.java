package androidx.media3.session;

import android.os.Bundle;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Rating;

import java.util.List;

/**
 * Only the remote session task reads the kind. The other two run methods cast target and payload to fixed
 * types.
 */
public final class s0_2 implements MediaControllerImplBase.RemoteSessionTask, MediaSessionImpl.RemoteControllerTask, MediaSessionLegacyStub.SessionTask {
    public final int kind;
    public final Object target;
    public final Object payload;

    public s0_2(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public void run(IMediaSession iSession, int seq) {
        // Kind 0 sends a List of items and any other kind a single MediaItem. In both cases target must
        // be the controller.
        switch (this.kind) {
            case 0:
                MediaControllerImplBase.o((MediaControllerImplBase) this.target, (List) this.payload, iSession, seq);
                return;
            default:
                MediaControllerImplBase.h0((MediaControllerImplBase) this.target, (MediaItem) this.payload, iSession, seq);
                return;
        }
    }

    /**
     * Ignores the kind. target must be a SessionCommand and payload a Bundle.
     */
    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public void run(MediaSession.ControllerCb controller, int sequenceNumber) {
        MediaSessionImpl.r((SessionCommand) this.target, (Bundle) this.payload, controller, sequenceNumber);
    }

    @Override // androidx.media3.session.MediaSessionLegacyStub.SessionTask
    public void run(MediaSession.ControllerInfo controller) {
        MediaSessionLegacyStub.s((MediaSessionLegacyStub) this.target, (Rating) this.payload, controller);
    }
}
