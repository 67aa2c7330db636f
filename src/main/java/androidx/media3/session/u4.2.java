package androidx.media3.session;

import android.graphics.Bitmap;

public final class u4 implements Q2.d_2 {
    public final int a;
    public final Object b;

    public u4(Object owner, int kind) {
        this.a = kind;
        this.b = owner;
    }

    @Override
    public final Object apply(Object input) {
        // Kind 0 maps a CommandButton through Controller2Cb. Any other kind maps a Bitmap through
        // SizeLimitedBitmapLoader.
        switch (this.a) {
            case 0:
                return MediaSessionStub.Controller2Cb.c((MediaSessionStub.Controller2Cb) this.b, (CommandButton) input);
            default:
                return SizeLimitedBitmapLoader.a((SizeLimitedBitmapLoader) this.b, (Bitmap) input);
        }
    }
}
