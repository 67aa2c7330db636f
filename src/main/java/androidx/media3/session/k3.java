/*
 * Legacy-stub session task: run passes the stub and the supplied controller info to z for kind 0
 * and to v for any other kind; only the controller info comes from the caller.
 */
package androidx.media3.session;

public final class k3 implements MediaSessionLegacyStub.SessionTask {
    public final int kind;
    public final MediaSessionLegacyStub stub;

    public k3(MediaSessionLegacyStub mediaSessionLegacyStub, int kind) {
        this.kind = kind;
        this.stub = mediaSessionLegacyStub;
    }

    @Override // androidx.media3.session.MediaSessionLegacyStub.SessionTask
    public final void run(MediaSession.ControllerInfo controllerInfo) {
        switch (this.kind) {
            case 0:
                MediaSessionLegacyStub.z(this.stub, controllerInfo);
                return;
            default:
                MediaSessionLegacyStub.v(this.stub, controllerInfo);
                return;
        }
    }
}
