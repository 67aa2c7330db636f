/*
 * Wraps a no-argument supplier whose kind picks one of two companion suppliers and returns the
 * value it produces unchanged.
 */
package io.flutter.plugins.firebase.analytics;

import io.flutter.plugins.firebase.firebaseremoteconfig.FirebaseRemoteConfigHostApi;

public final /* synthetic */ class ValueSupplier implements B3.a_2 {
    // Selects which host API supplier is invoked.
    public final /* synthetic */ int kind;

    public /* synthetic */ ValueSupplier(int i) {
        this.kind = i;
    }

    @Override // B3.a_2
    public final Object invoke() {
        Object y;
        int i = this.kind;
        switch (i) {
            case 0:
                y = FirebaseAnalyticsHostApi.Companion.y();
                return y;
            // Every kind except 0, negatives included, calls the remote config supplier c.
            default:
                y = FirebaseRemoteConfigHostApi.Companion.c();
                return y;
        }
    }
}
