/*
 * Captures an index and a MediaItem so a controller can issue a call against a remote session
 * later. When run, it receives the session interface and a sequence number, and it forwards these
 * together with the controller, index and item to one of two static routines chosen by kind.
 */
package androidx.media3.session;

import androidx.media3.common.MediaItem;

public final class ControllerMediaItemTask implements MediaControllerImplBase.RemoteSessionTask {
    public final int kind;
    public final MediaControllerImplBase controller;
    public final int index;
    public final MediaItem mediaItem;

    public ControllerMediaItemTask(MediaControllerImplBase controller, int index, MediaItem mediaItem, int kind) {
        this.kind = kind;
        this.controller = controller;
        this.index = index;
        this.mediaItem = mediaItem;
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession session, int seq) {
        // Kind 0 goes to p and any other value goes to Q; the index and item are passed unchanged,
        // so no bounds check happens here.
        switch (this.kind) {
            case 0:
                MediaControllerImplBase.p(this.controller, this.index, this.mediaItem, session, seq);
                return;
            default:
                MediaControllerImplBase.Q(this.controller, this.index, this.mediaItem, session, seq);
                return;
        }
    }
}
