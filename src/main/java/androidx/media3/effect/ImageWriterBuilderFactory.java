/*
 * Returns a new ImageWriter.Builder targeting the given Surface, and each call builds a separate
 * builder.
 */
package androidx.media3.effect;

import android.media.ImageWriter;
import android.view.Surface;

public final class ImageWriterBuilderFactory {
    public static ImageWriter.Builder createImageWriterBuilder(Surface surface) {
        return new ImageWriter.Builder(surface);
    }
}
