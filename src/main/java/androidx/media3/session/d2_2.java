/*
 * Defers one of four static two-argument calls until run, choosing by kind and casting the stored
 * objects to that call's parameter types.
 */
package androidx.media3.session;

import java.util.ArrayList;

public final class d2_2 implements Runnable {
    // Selects which call run() makes.
    public final int kind;
    public final Object first;
    public final Object second;

    public d2_2(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        // Any kind other than 0, 1 or 2 reaches MediaSessionService.e.
        switch (this.kind) {
            case 0:
                MediaLibraryServiceLegacyStub.h((com.google.common.util.concurrent.L_2) this.first, (ArrayList) this.second);
                return;
            case 1:
                MediaLibraryServiceLegacyStub.BrowserLegacyCb.a((MediaLibraryServiceLegacyStub.BrowserLegacyCb) this.first, (ArrayList) this.second);
                return;
            case 2:
                MediaSessionImpl.f((MediaSessionImpl) this.first, (MediaSession.ControllerInfo) this.second);
                return;
            default:
                MediaSessionService.e((MediaSessionService) this.first, (MediaSession) this.second);
                return;
        }
    }
}
