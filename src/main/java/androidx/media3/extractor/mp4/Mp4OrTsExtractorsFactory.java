/*
 * Builds an extractor array for one of two formats chosen by kind, handing either static factory
 * the same stored subtitle parser factory.
 */
package androidx.media3.extractor.mp4;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.text.SubtitleParser;
import androidx.media3.extractor.ts.TsExtractor;

public final class Mp4OrTsExtractorsFactory
implements ExtractorsFactory {
    public final int kind;
    public final SubtitleParser.Factory subtitleParserFactory;

    /**
     * The parameters are factory first and kind second.
     */
    public Mp4OrTsExtractorsFactory(SubtitleParser.Factory factory, int kind) {
        this.kind = kind;
        this.subtitleParserFactory = factory;
    }

    @Override
    public final Extractor[] createExtractors() {
        // Only kind 0 returns the Mp4Extractor.c array; any other value, such as 1 or -1, leaves
        // the switch and gets TsExtractor.b.
        switch (this.kind) {
            case 0: {
                return Mp4Extractor.c(this.subtitleParserFactory);
            }
        }
        return TsExtractor.b(this.subtitleParserFactory);
    }
}
