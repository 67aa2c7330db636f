/*
 * Defers one of three static calls until run, holding both arguments as untyped objects that run
 * casts to the types the chosen call expects.
 */
package androidx.media3.session;

import com.google.common.util.concurrent.ListenableFuture;

public final class C_2 implements Runnable {
    // Selects which call run() makes.
    public final int a;
    /**
     * b and c are cast per kind only inside run, so a pairing that does not match the kind fails
     * there with ClassCastException, not at construction.
     */
    public final Object b;
    public final Object c;

    public C_2(int kind, Object obj, Object obj2) {
        this.a = kind;
        this.b = obj;
        this.c = obj2;
    }

    @Override
    public final void run() {
        // Any kind other than 0 or 1 takes the MediaSessionImpl branch.
        switch (this.a) {
            case 0:
                MediaControllerHolder.b((MediaControllerHolder) this.b, (MediaController) this.c);
                return;
            case 1:
                MediaLibraryServiceLegacyStub.j((com.google.common.util.concurrent.L_2) this.b, (ListenableFuture) this.c);
                return;
            default:
                MediaSessionImpl.H((MediaSessionImpl) this.b, (MediaSession.ControllerInfo) this.c);
                return;
        }
    }
}
