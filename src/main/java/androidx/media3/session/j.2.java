package androidx.media3.session;

import android.os.Bundle;

import androidx.media3.common.MediaItem;

/**
 * The input type depends on kind: a Bundle for kind 0 and a MediaItem otherwise. A mismatch throws
 * ClassCastException.
 */
public final class j implements Q2.d_2 {
    public final int kind;
    public final int value;

    public j(int value, int kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final Object apply(Object input) {
        switch (this.kind) {
            case 0:
                return ConnectionState.f(this.value, (Bundle) input);
            default:
                return LibraryResult.b(this.value, (MediaItem) input);
        }
    }
}
