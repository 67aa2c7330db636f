/*
 * Wraps a no-argument supplier whose kind picks one of two companion suppliers and returns the
 * value it produces unchanged.
 */
package io.flutter.plugins.firebase.analytics;

import io.flutter.plugins.firebase.firebaseremoteconfig.FirebaseRemoteConfigHostApi;

public final /* synthetic */ class ValueSupplier implements kotlin.jvm.functions.Function0 {
    // Selects which host API supplier is invoked.
    public final /* synthetic */ int kind;

    public /* synthetic */ ValueSupplier(int kind) {
        this.kind = kind;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (kind) {
            case 0:
                return FirebaseAnalyticsHostApi.Companion.y();
            // Every kind except 0, negatives included, calls the remote config supplier c.
            default:
                return FirebaseRemoteConfigHostApi.Companion.c();
        }
    }
}
