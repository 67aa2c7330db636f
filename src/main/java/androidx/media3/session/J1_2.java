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
    public final int kind;
    /**
     * The meaning of first and second depends on kind, so the pair must match the types the selected case
     * casts to or run throws ClassCastException.
     */
    public final Object first;
    public final Object second;

    public J1_2(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MediaControllerImplLegacy.y((MediaControllerImplLegacy) this.first, (MediaControllerImplLegacy.ControllerInfo) this.second);
                return;
            case 1:
                MediaLibraryServiceLegacyStub.p((ListenableFuture) this.first, (MediaBrowserServiceCompat.Result) this.second);
                return;
            case 2:
                MediaSessionImpl.m((MediaSessionImpl) this.first, (MediaSession.ControllerInfo) this.second);
                return;
            case 3:
                MediaSessionImpl.t((MediaSessionImpl) this.first, (androidx.concurrent.futures.b_2.a_2) this.second);
                return;
            case 4:
                MediaSessionService.a((MediaSessionImpl) this.first, (Intent) this.second);
                return;
            // Every kind outside 0 to 4, not only 5, reaches SessionToken.a.
            default:
                SessionToken.a((androidx.concurrent.futures.b_2.a_2) this.first, (s_2) this.second);
                return;
        }
    }
}
