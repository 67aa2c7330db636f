/*
 * Binds one stored object to one of three static calls, so apply supplies only the second argument
 * and returns the call's result unchanged.
 */
package androidx.media3.session;

import Q2.e_2;

import android.graphics.Bitmap;

import androidx.media3.common.MediaItem;

public final class n1_2 implements e_2 {
    // Selects which call apply() makes.
    public final int kind;
    /**
     * Holds a controller, a Controller2Cb or a SizeAvoidingBitmapLoader depending on kind.
     */
    public final Object target;

    public n1_2(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object apply(Object input) {
        // Kind 1 takes a CommandButton argument, any kind above 1 a Bitmap.
        switch (this.kind) {
            case 0:
                return MediaControllerImplBase.B((MediaControllerImplBase) this.target, (MediaItem) input);
            case 1:
                return MediaSessionStub.Controller2Cb.b((MediaSessionStub.Controller2Cb) this.target, (CommandButton) input);
            default:
                return SizeAvoidingBitmapLoader.a((SizeAvoidingBitmapLoader) this.target, (Bitmap) input);
        }
    }
}
