/*
 * Binds a stub or controller info to a static Bundle-taking call chosen by kind, and apply returns
 * that call's result.
 */
package androidx.media3.session;

import Q2.e_2;

import android.os.Bundle;

public final class O1_2 implements e_2 {
    // Selects which call apply() makes.
    public final int a;
    public final Object b;

    public O1_2(Object obj, int kind) {
        this.a = kind;
        this.b = obj;
    }

    @Override
    public final Object apply(Object obj) {
        // Only 0 selects MediaControllerStub; every other kind goes to MediaSessionStub.n0.
        switch (this.a) {
            case 0:
                return MediaControllerStub.T((MediaControllerStub) this.b, (Bundle) obj);
            default:
                return MediaSessionStub.n0((MediaSession.ControllerInfo) this.b, (Bundle) obj);
        }
    }
}
