/*
 * Defers one of four owner-and-argument calls until run, chosen by an int kind. Kind 0 gives a
 * legacy controller a MediaSessionCompat.Token, and kind 1 gives a MediaSessionImpl a
 * PlayerWrapper. Kind 2 gives a MediaSessionImpl a controller, and every other kind gives a
 * MediaSessionStub a controller. The owner and argument must match the kind, or the casts throw.
 */
package androidx.media3.session;

import androidx.media3.session.legacy.MediaSessionCompat;

public final class v1_2 implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object argument;

    public v1_2(int kind, Object owner, Object argument) {
        this.kind = kind;
        this.owner = owner;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                MediaControllerImplLegacy.e((MediaControllerImplLegacy) this.owner, (MediaSessionCompat.Token) this.argument);
                return;
            case 1:
                MediaSessionImpl.I((MediaSessionImpl) this.owner, (PlayerWrapper) this.argument);
                return;
            case 2:
                MediaSessionImpl.j((MediaSessionImpl) this.owner, (MediaSession.ControllerInfo) this.argument);
                return;
            default:
                MediaSessionStub.N0((MediaSessionStub) this.owner, (MediaSession.ControllerInfo) this.argument);
                return;
        }
    }
}
