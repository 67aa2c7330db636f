/*
 * Binds an int to one of two static calls, so apply supplies only the second argument.
 */
package androidx.media3.session;

import Q2.e_2;

import android.os.Bundle;

import androidx.media3.common.MediaItem;

public final class j implements e_2 {
    // Selects which call apply() makes.
    public final int a;
    public final int b;

    /**
     * The first parameter is the bound int and the second the kind, the reverse of the field
     * order.
     */
    public j(int i, int kind) {
        this.a = kind;
        this.b = i;
    }

    @Override
    public final Object apply(Object obj) {
        // Kind 0 expects a Bundle; any other kind expects a MediaItem.
        switch (this.a) {
            case 0:
                return ConnectionState.f(this.b, (Bundle) obj);
            default:
                return LibraryResult.b(this.b, (MediaItem) obj);
        }
    }
}
