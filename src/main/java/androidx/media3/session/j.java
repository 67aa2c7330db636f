/*
 * Binds an int to one of two static calls, so apply supplies only the second argument.
 */
package androidx.media3.session;

import Q2.e_2;

import android.os.Bundle;

import androidx.media3.common.MediaItem;

public final class j implements e_2 {
    // Selects which call apply() makes.
    public final int kind;
    public final int value;

    /**
     * The first parameter is the bound int and the second the kind, the reverse of the field
     * order.
     */
    public j(int value, int kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final Object apply(Object input) {
        // Kind 0 expects a Bundle; any other kind expects a MediaItem.
        switch (this.kind) {
            case 0:
                return ConnectionState.f(this.value, (Bundle) input);
            default:
                return LibraryResult.b(this.value, (MediaItem) input);
        }
    }
}
