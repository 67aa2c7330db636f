package androidx.media3.session;

import Q2.e_2;

import android.graphics.Bitmap;

/**
 * Binds a Controller2Cb or a SizeLimitedBitmapLoader to one of two static calls chosen by kind, so
 * apply supplies only the argument.
 */
public final class u4 implements e_2 {
    // Selects which call apply() makes.
    public final int a;
    public final Object b;

    public u4(Object obj, int kind) {
        this.a = kind;
        this.b = obj;
    }

    @Override
    public final Object apply(Object obj) {
        // Kind 0 expects a CommandButton; any other kind expects a Bitmap.
        switch (this.a) {
            case 0:
                return MediaSessionStub.Controller2Cb.c((MediaSessionStub.Controller2Cb) this.b, (CommandButton) obj);
            default:
                return SizeLimitedBitmapLoader.a((SizeLimitedBitmapLoader) this.b, (Bitmap) obj);
        }
    }
}
