package androidx.media3.session;

import android.os.Bundle;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Rating;

import java.util.List;

/**
 * Only the remote session task reads the kind. The other two run methods cast b and c to fixed
 * types.
 */
public final class s0_2 implements MediaControllerImplBase.RemoteSessionTask, MediaSessionImpl.RemoteControllerTask, MediaSessionLegacyStub.SessionTask {
    public final int a;
    public final Object b;
    public final Object c;

    public s0_2(int kind, Object target, Object payload) {
        this.a = kind;
        this.b = target;
        this.c = payload;
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public void run(IMediaSession iSession, int seq) {
        // Kind 0 sends a List of items and any other kind a single MediaItem. In both cases b must
        // be the controller.
        switch (this.a) {
            case 0:
                MediaControllerImplBase.o((MediaControllerImplBase) this.b, (List) this.c, iSession, seq);
                return;
            default:
                MediaControllerImplBase.h0((MediaControllerImplBase) this.b, (MediaItem) this.c, iSession, seq);
                return;
        }
    }

    /**
     * Ignores the kind. b must be a SessionCommand and c a Bundle.
     */
    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public void run(MediaSession.ControllerCb controller, int sequenceNumber) {
        MediaSessionImpl.r((SessionCommand) this.b, (Bundle) this.c, controller, sequenceNumber);
    }

    @Override // androidx.media3.session.MediaSessionLegacyStub.SessionTask
    public void run(MediaSession.ControllerInfo controller) {
        MediaSessionLegacyStub.s((MediaSessionLegacyStub) this.b, (Rating) this.c, controller);
    }
}
