/*
 * Defers one of three static calls until run, holding both arguments as untyped objects that run
 * casts to the types the chosen call expects.
 */
package androidx.media3.session;

import com.google.common.util.concurrent.ListenableFuture;

public final class C_2 implements Runnable {
    // Selects which call run() makes.
    public final int kind;
    /**
     * first and second are cast per kind only inside run, so a pairing that does not match the kind fails
     * there with ClassCastException, not at construction.
     */
    public final Object first;
    public final Object second;

    public C_2(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        // Any kind other than 0 or 1 takes the MediaSessionImpl branch.
        switch (this.kind) {
            case 0:
                MediaControllerHolder.b((MediaControllerHolder) this.first, (MediaController) this.second);
                return;
            case 1:
                MediaLibraryServiceLegacyStub.j((com.google.common.util.concurrent.L_2) this.first, (ListenableFuture) this.second);
                return;
            default:
                MediaSessionImpl.H((MediaSessionImpl) this.first, (MediaSession.ControllerInfo) this.second);
                return;
        }
    }
}
