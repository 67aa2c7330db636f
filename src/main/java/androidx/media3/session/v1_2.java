package androidx.media3.session;

import androidx.media3.session.legacy.MediaSessionCompat;

public final class v1_2 implements Runnable {
    public final int a;
    public final Object b;
    public final Object c;

    public v1_2(int kind, Object owner, Object argument) {
        this.a = kind;
        this.b = owner;
        this.c = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kind 0 takes a legacy controller and a token, kind 1 a session and a player, and kind 2
        // a session and a controller. Any other kind goes to MediaSessionStub.
        switch (this.a) {
            case 0:
                MediaControllerImplLegacy.e((MediaControllerImplLegacy) this.b, (MediaSessionCompat.Token) this.c);
                return;
            case 1:
                MediaSessionImpl.I((MediaSessionImpl) this.b, (PlayerWrapper) this.c);
                return;
            case 2:
                MediaSessionImpl.j((MediaSessionImpl) this.b, (MediaSession.ControllerInfo) this.c);
                return;
            default:
                MediaSessionStub.N0((MediaSessionStub) this.b, (MediaSession.ControllerInfo) this.c);
                return;
        }
    }
}
