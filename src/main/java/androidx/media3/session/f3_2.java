/*
 * Session task that binds a MediaSessionLegacyStub; when run for a controller, it calls stub
 * routine o for kind 0 and f for every other kind, passing the stub first and the controller
 * second.
 */
package androidx.media3.session;

public final class f3_2 implements MediaSessionLegacyStub.SessionTask {
    public final int kind;
    public final MediaSessionLegacyStub stub;

    public f3_2(MediaSessionLegacyStub stub, int kind) {
        this.kind = kind;
        this.stub = stub;
    }

    @Override // androidx.media3.session.MediaSessionLegacyStub.SessionTask
    public final void run(MediaSession.ControllerInfo controllerInfo) {
        switch (this.kind) {
            case 0:
                MediaSessionLegacyStub.o(this.stub, controllerInfo);
                return;
            default:
                MediaSessionLegacyStub.f(this.stub, controllerInfo);
                return;
        }
    }
}
