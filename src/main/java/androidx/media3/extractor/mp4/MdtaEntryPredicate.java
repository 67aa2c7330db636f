/*
 * Forwards apply to the static Mp4Extractor.f check, casting the argument to MdtaMetadataEntry, so
 * other types throw ClassCastException.
 */
package androidx.media3.extractor.mp4;

import Q2.j;

import androidx.media3.container.MdtaMetadataEntry;

public final class MdtaEntryPredicate implements j {
    @Override
    public final boolean apply(Object input) {
        return Mp4Extractor.f((MdtaMetadataEntry) input);
    }
}
