// Stand-in for media3-transformer's Composition (not served by the registry): what an export was
// started with, handed to Transformer.Listener.
package androidx.media3.transformer;

import androidx.media3.common.MediaItem;

public final class Composition {
    public final MediaItem mediaItem;

    Composition(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }
}
