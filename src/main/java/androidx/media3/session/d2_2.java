/*
 * Defers one of four static two-argument calls until run, choosing by kind and casting the stored
 * objects to that call's parameter types.
 */
package androidx.media3.session;

import java.util.ArrayList;

public final class d2_2 implements Runnable {
    // Selects which call run() makes.
    public final int a;
    /**
     * Field c takes the constructor's first object and b the second, the reverse of the letter
     * order; run passes c first in every case.
     */
    public final Object c;
    public final Object b;

    public d2_2(int kind, Object obj, Object obj2) {
        this.a = kind;
        this.c = obj;
        this.b = obj2;
    }

    @Override
    public final void run() {
        // Any kind other than 0, 1 or 2 reaches MediaSessionService.e.
        switch (this.a) {
            case 0:
                MediaLibraryServiceLegacyStub.h((com.google.common.util.concurrent.L_2) this.c, (ArrayList) this.b);
                return;
            case 1:
                MediaLibraryServiceLegacyStub.BrowserLegacyCb.a((MediaLibraryServiceLegacyStub.BrowserLegacyCb) this.c, (ArrayList) this.b);
                return;
            case 2:
                MediaSessionImpl.f((MediaSessionImpl) this.c, (MediaSession.ControllerInfo) this.b);
                return;
            default:
                MediaSessionService.e((MediaSessionService) this.c, (MediaSession) this.b);
                return;
        }
    }
}
