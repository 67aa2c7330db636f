/*
 * Supplies an AsyncCommand whose run ignores all state and returns the static D_2.b value, typed
 * as ListenableFuture, on every call.
 */
package androidx.media3.session;

import com.google.common.util.concurrent.D_2;
import com.google.common.util.concurrent.ListenableFuture;

public final class FixedFutureCommand implements ConnectedControllersManager.AsyncCommand {
    @Override
    public final ListenableFuture run() {
        return D_2.b;
    }
}
