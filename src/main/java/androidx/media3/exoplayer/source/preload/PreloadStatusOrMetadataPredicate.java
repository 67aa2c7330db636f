/*
 * Boolean test on an untyped input, chosen by kind. Kind 0 tests a
 * DefaultPreloadManager.PreloadStatus, kind 1 tests a CommentFrame through GaplessInfoHolder.a,
 * and any other kind tests an MdtaMetadataEntry through Mp4Extractor.e.
 */
package androidx.media3.exoplayer.source.preload;

import Q2.j;

import androidx.media3.container.MdtaMetadataEntry;
import androidx.media3.extractor.GaplessInfoHolder;
import androidx.media3.extractor.metadata.id3.CommentFrame;
import androidx.media3.extractor.mp4.Mp4Extractor;

public final class PreloadStatusOrMetadataPredicate implements j {
    public final int kind;

    public PreloadStatusOrMetadataPredicate(int kind) {
        this.kind = kind;
    }

    @Override // Q2.j
    public final boolean apply(Object input) {
        // Only the kind decides the branch, and the input's actual type is never checked before
        // the cast.
        switch (this.kind) {
            case 0:
                return DefaultPreloadManager.k((DefaultPreloadManager.PreloadStatus) input);
            case 1:
                return GaplessInfoHolder.a((CommentFrame) input);
            default:
                return Mp4Extractor.e((MdtaMetadataEntry) input);
        }
    }
}
