/*
 * Binds an int to one of two static Bundle-taking calls, so apply needs only the Bundle.
 */
package androidx.media3.session;

import Q2.e_2;

import android.os.Bundle;

public final class i_2 implements e_2 {
    // Selects which call apply() makes.
    public final int kind;
    public final int value;

    /**
     * The first parameter is the bound int and the second the kind, the reverse of the field
     * order.
     */
    public i_2(int value, int kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final Object apply(Object bundle) {
        // Both branches pass value first.
        switch (this.kind) {
            case 0:
                return ConnectionState.d(this.value, (Bundle) bundle);
            default:
                return LibraryResult.a(this.value, (Bundle) bundle);
        }
    }
}
