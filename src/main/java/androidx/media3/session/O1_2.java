/*
 * Binds a stub or controller info to a static Bundle-taking call chosen by kind, and apply returns
 * that call's result.
 */
package androidx.media3.session;

import Q2.e_2;

import android.os.Bundle;

public final class O1_2 implements e_2 {
    // Selects which call apply() makes.
    public final int kind;
    public final Object target;

    public O1_2(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object apply(Object bundle) {
        // Only 0 selects MediaControllerStub; every other kind goes to MediaSessionStub.n0.
        switch (this.kind) {
            case 0:
                return MediaControllerStub.T((MediaControllerStub) this.target, (Bundle) bundle);
            default:
                return MediaSessionStub.n0((MediaSession.ControllerInfo) this.target, (Bundle) bundle);
        }
    }
}
