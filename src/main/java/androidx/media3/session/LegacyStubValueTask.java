/*
 * Captures a legacy stub and an int so that a per-controller task can later call the stub's static
 * helper C with the stub, the controller and that int.
 */
package androidx.media3.session;

public final class LegacyStubValueTask implements MediaSessionLegacyStub.SessionTask {
    public final MediaSessionLegacyStub stub;
    public final int value;

    public LegacyStubValueTask(MediaSessionLegacyStub stub, int value) {
        this.stub = stub;
        this.value = value;
    }

    @Override // androidx.media3.session.MediaSessionLegacyStub.SessionTask
    public final void run(MediaSession.ControllerInfo controller) {
        MediaSessionLegacyStub.C(this.stub, controller, this.value);
    }
}
