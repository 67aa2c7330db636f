/*
 * Supplies an extractor array from one of three static factories, chosen by the kind fixed at
 * construction.
 */
package androidx.media3.extractor;

import androidx.media3.extractor.mp3.Mp3Extractor;
import androidx.media3.extractor.mp4.Mp4Extractor;

public final class StaticExtractorsFactory
implements ExtractorsFactory {
    public final int kind;

    public StaticExtractorsFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Extractor[] createExtractors() {
        // Kinds 0 and 1 return early; every other value, negatives included, leaves the switch and
        // gets Mp4Extractor.d.
        switch (this.kind) {
            case 0: {
                return ExtractorsFactory.a();
            }
            case 1: {
                return Mp3Extractor.b();
            }
        }
        return Mp4Extractor.d();
    }
}
