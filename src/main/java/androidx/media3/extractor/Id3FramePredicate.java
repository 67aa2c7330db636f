/*
 * Routes a single boolean apply call to one of two static frame checks, chosen by the kind fixed
 * at construction.
 */
package androidx.media3.extractor;

import Q2.j;

import androidx.media3.extractor.metadata.id3.InternalFrame;
import androidx.media3.extractor.metadata.id3.TextInformationFrame;
import androidx.media3.extractor.mp3.Mp3Extractor;

public final class Id3FramePredicate implements j {
    // Selects which predicate apply() delegates to.
    public final int kind;

    public Id3FramePredicate(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean apply(Object input) {
        // Only kind 0 reaches GaplessInfoHolder; every other value, including negatives, falls
        // through to the Mp3Extractor check.
        switch (this.kind) {
            case 0:
                return GaplessInfoHolder.b((InternalFrame) input);
            default:
                return Mp3Extractor.a((TextInformationFrame) input);
        }
    }
}
