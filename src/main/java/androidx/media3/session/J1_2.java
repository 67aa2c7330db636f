/*
 * Packs one of six deferred static calls into a Runnable: the constructor stores a kind and two
 * untyped arguments, and run casts them to the types of the call that kind selects. Nothing is
 * returned, so any outcome shows only through the called code or the objects passed in.
 */
package androidx.media3.session;

import Q2.s_2;

import android.content.Intent;

import androidx.media3.session.legacy.MediaBrowserServiceCompat;

import com.google.common.util.concurrent.ListenableFuture;

public final class J1_2 implements Runnable {
    // Selects which call run() makes.
    public final int a;
    /**
     * The meaning of b and c depends on kind, so the pair must match the types the selected case
     * casts to or run throws ClassCastException.
     */
    public final Object b;
    public final Object c;

    public J1_2(int kind, Object obj, Object obj2) {
        this.a = kind;
        this.b = obj;
        this.c = obj2;
    }

    @Override
    public final void run() {
        switch (this.a) {
            case 0:
                MediaControllerImplLegacy.y((MediaControllerImplLegacy) this.b, (MediaControllerImplLegacy.ControllerInfo) this.c);
                return;
            case 1:
                MediaLibraryServiceLegacyStub.p((ListenableFuture) this.b, (MediaBrowserServiceCompat.Result) this.c);
                return;
            case 2:
                MediaSessionImpl.m((MediaSessionImpl) this.b, (MediaSession.ControllerInfo) this.c);
                return;
            case 3:
                MediaSessionImpl.t((MediaSessionImpl) this.b, (androidx.concurrent.futures.b_2.a_2) this.c);
                return;
            case 4:
                MediaSessionService.a((MediaSessionImpl) this.b, (Intent) this.c);
                return;
            // Every kind outside 0 to 4, not only 5, reaches SessionToken.a.
            default:
                SessionToken.a((androidx.concurrent.futures.b_2.a_2) this.b, (s_2) this.c);
                return;
        }
    }
}
