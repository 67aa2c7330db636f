package androidx.media3.session;

import androidx.media3.common.MediaItem;

/**
 * Each constructor fits one interface. The other run method casts c and d to types that
 * constructor did not store.
 */
public final class K2_2 implements MediaSessionImpl.RemoteControllerTask, MediaSessionLegacyStub.SessionTask {
    public final Object c;
    public final Object d;
    public final boolean a;
    public final boolean b;

    public K2_2(MediaSessionLegacyStub mediaSessionLegacyStub, MediaItem mediaItem, boolean z, boolean z2) {
        this.c = mediaSessionLegacyStub;
        this.d = mediaItem;
        this.a = z;
        this.b = z2;
    }

    public K2_2(SessionPositionInfo sessionPositionInfo, boolean z, boolean z2, MediaSession.ControllerInfo controllerInfo) {
        this.c = sessionPositionInfo;
        this.a = z;
        this.b = z2;
        this.d = controllerInfo;
    }

    @Override // androidx.media3.session.MediaSessionLegacyStub.SessionTask
    public void run(MediaSession.ControllerInfo controllerInfo) {
        // Valid only after the first constructor. After the second one, c holds a
        // SessionPositionInfo and this cast fails.
        MediaSessionLegacyStub.c((MediaSessionLegacyStub) this.c, (MediaItem) this.d, this.a, this.b, controllerInfo);
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public void run(MediaSession.ControllerCb controllerCb, int i) {
        // Valid only after the second constructor; the flags a and b are passed in the order they
        // were stored.
        MediaSessionImpl.v((SessionPositionInfo) this.c, this.a, this.b, (MediaSession.ControllerInfo) this.d, controllerCb, i);
    }
}
