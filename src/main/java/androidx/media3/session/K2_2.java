package androidx.media3.session;

import androidx.media3.common.MediaItem;

/**
 * Each constructor fits one interface. The other run method casts first and second to types that
 * constructor did not store.
 */
public final class K2_2 implements MediaSessionImpl.RemoteControllerTask, MediaSessionLegacyStub.SessionTask {
    public final Object first;
    public final Object second;
    public final boolean firstFlag;
    public final boolean secondFlag;

    public K2_2(MediaSessionLegacyStub mediaSessionLegacyStub, MediaItem mediaItem, boolean firstFlag, boolean secondFlag) {
        this.first = mediaSessionLegacyStub;
        this.second = mediaItem;
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
    }

    public K2_2(SessionPositionInfo sessionPositionInfo, boolean firstFlag, boolean secondFlag, MediaSession.ControllerInfo controllerInfo) {
        this.first = sessionPositionInfo;
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
        this.second = controllerInfo;
    }

    @Override // androidx.media3.session.MediaSessionLegacyStub.SessionTask
    public void run(MediaSession.ControllerInfo controllerInfo) {
        // Valid only after the first constructor. After the second one, first holds a
        // SessionPositionInfo and this cast fails.
        MediaSessionLegacyStub.c((MediaSessionLegacyStub) this.first, (MediaItem) this.second, this.firstFlag, this.secondFlag, controllerInfo);
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public void run(MediaSession.ControllerCb controllerCb, int seq) {
        // Valid only after the second constructor; the flags firstFlag and secondFlag are passed in the order they
        // were stored.
        MediaSessionImpl.v((SessionPositionInfo) this.first, this.firstFlag, this.secondFlag, (MediaSession.ControllerInfo) this.second, controllerCb, seq);
    }
}
