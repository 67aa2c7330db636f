/*
 * Session task that binds a MediaSessionLegacyStub; when run for a controller, it passes the stub
 * and that controller's info to one of three static stub routines selected by kind.
 */
package androidx.media3.session;

public final class d3_2 implements MediaSessionLegacyStub.SessionTask {
    public final int kind;
    public final MediaSessionLegacyStub stub;

    public d3_2(MediaSessionLegacyStub mediaSessionLegacyStub, int kind) {
        this.kind = kind;
        this.stub = mediaSessionLegacyStub;
    }

    @Override // androidx.media3.session.MediaSessionLegacyStub.SessionTask
    public final void run(MediaSession.ControllerInfo controllerInfo) {
        // Kind 0 calls g, kind 1 calls h, and every other value, including negatives, falls
        // through to d.
        switch (this.kind) {
            case 0:
                MediaSessionLegacyStub.g(this.stub, controllerInfo);
                return;
            case 1:
                MediaSessionLegacyStub.h(this.stub, controllerInfo);
                return;
            default:
                MediaSessionLegacyStub.d(this.stub, controllerInfo);
                return;
        }
    }
}
