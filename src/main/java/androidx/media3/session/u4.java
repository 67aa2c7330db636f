package androidx.media3.session;

import Q2.e_2;

import android.graphics.Bitmap;

/**
 * Binds a Controller2Cb or a SizeLimitedBitmapLoader to one of two static calls chosen by kind, so
 * apply supplies only the argument.
 */
public final class u4 implements e_2 {
    // Selects which call apply() makes.
    public final int kind;
    public final Object target;

    public u4(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object apply(Object input) {
        // Kind 0 expects a CommandButton; any other kind expects a Bitmap.
        switch (this.kind) {
            case 0:
                return MediaSessionStub.Controller2Cb.c((MediaSessionStub.Controller2Cb) this.target, (CommandButton) input);
            default:
                return SizeLimitedBitmapLoader.a((SizeLimitedBitmapLoader) this.target, (Bitmap) input);
        }
    }
}
