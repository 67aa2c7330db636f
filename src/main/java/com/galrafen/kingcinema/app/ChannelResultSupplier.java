/*
 * Defers a call that uses two captured objects until invoke runs.
 */
package com.galrafen.kingcinema.app;

import io.flutter.plugin.common.MethodChannel;

public final class ChannelResultSupplier implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final Object first;
    public final Object second;
    public ChannelResultSupplier(int kind, Object first, Object second) {
        this.kind = kind; this.first = first; this.second = second;
    }
    @Override public final Object invoke() {
        switch (kind) {
            // first must be the MainActivity and second the MethodChannel.Result that the storage
            // request answers through.
            case 0: return MainActivity.resolveStorageResult((MainActivity) first, (MethodChannel.Result) second);
            // Every kind other than 0 calls a on first, with second cast to String as its
            // argument.
            default: return ((androidx.room.a_2.a_3) first).a((String) second);
        }
    }
}
