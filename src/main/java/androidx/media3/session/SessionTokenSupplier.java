/*
 * Captures a Context, a String, a token and a MediaControllerCompat so SessionToken.b runs with
 * them only when get is called. Each get repeats the call, since no result is kept here.
 */
package androidx.media3.session;

import Q2.s_2;

import android.content.Context;

import androidx.media3.session.legacy.MediaControllerCompat;
import androidx.media3.session.legacy.MediaSessionCompat;

public final class SessionTokenSupplier implements s_2 {
    public final Context a;
    public final String b;
    public final MediaSessionCompat.Token c;
    public final MediaControllerCompat d;

    public SessionTokenSupplier(Context context, String str, MediaSessionCompat.Token token, MediaControllerCompat mediaControllerCompat) {
        this.a = context;
        this.b = str;
        this.c = token;
        this.d = mediaControllerCompat;
    }

    @Override
    public final Object get() {
        return SessionToken.b(this.a, this.b, this.c, this.d);
    }
}
