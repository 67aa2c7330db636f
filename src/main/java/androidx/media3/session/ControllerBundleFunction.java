/*
 * Binds one ControllerInfo to one of three static MediaSessionStub calls, so apply needs only the
 * Bundle argument and returns the chosen call's result unchanged.
 */
package androidx.media3.session;

import Q2.e_2;

import android.os.Bundle;

public final class ControllerBundleFunction implements e_2 {
    // Selects which MediaSessionStub call apply() makes.
    public final int kind;
    /**
     * Passed as the first argument on every branch, whatever the kind.
     */
    public final MediaSession.ControllerInfo controllerInfo;

    public ControllerBundleFunction(MediaSession.ControllerInfo controllerInfo, int kind) {
        this.kind = kind;
        this.controllerInfo = controllerInfo;
    }

    @Override
    public final Object apply(Object bundle) {
        // Kinds 0 and 1 pick fixed calls; any other value, such as 2 or -1, reaches J0.
        switch (this.kind) {
            case 0:
                return MediaSessionStub.M(this.controllerInfo, (Bundle) bundle);
            case 1:
                return MediaSessionStub.R0(this.controllerInfo, (Bundle) bundle);
            default:
                return MediaSessionStub.J0(this.controllerInfo, (Bundle) bundle);
        }
    }
}
