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
    public final Context context;
    public final String str;
    public final MediaSessionCompat.Token token;
    public final MediaControllerCompat controllerCompat;

    public SessionTokenSupplier(Context context, String str, MediaSessionCompat.Token token, MediaControllerCompat mediaControllerCompat) {
        this.context = context;
        this.str = str;
        this.token = token;
        this.controllerCompat = mediaControllerCompat;
    }

    @Override
    public final Object get() {
        return SessionToken.b(this.context, this.str, this.token, this.controllerCompat);
    }
}
