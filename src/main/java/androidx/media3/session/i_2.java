/*
 * Binds an int to one of two static Bundle-taking calls, so apply needs only the Bundle.
 */
package androidx.media3.session;

import Q2.e_2;

import android.os.Bundle;

public final class i_2 implements e_2 {
    // Selects which call apply() makes.
    public final int a;
    public final int b;

    /**
     * The first parameter is the bound int and the second the kind, the reverse of the field
     * order.
     */
    public i_2(int i, int kind) {
        this.a = kind;
        this.b = i;
    }

    @Override
    public final Object apply(Object obj) {
        // Both branches pass b first.
        switch (this.a) {
            case 0:
                return ConnectionState.d(this.b, (Bundle) obj);
            default:
                return LibraryResult.a(this.b, (Bundle) obj);
        }
    }
}
