/*
 * An ExtractorsFactory whose output is fixed by one int captured at construction; each
 * createExtractors call runs the matching static builder again, and nothing is cached here.
 */
package androidx.media3.extractor.mp4;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.ts.AdtsExtractor;

public final class FragmentedMp4OrAdtsExtractorsFactory
implements ExtractorsFactory {
    /**
     * Final and set once, so every call on this instance yields the same extractor type.
     */
    public final int kind;

    public FragmentedMp4OrAdtsExtractorsFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Extractor[] createExtractors() {
        // Kind 0 builds fragmented MP4 extractors. Any other value, not only 1, builds ADTS
        // extractors.
        switch (this.kind) {
            case 0: {
                return FragmentedMp4Extractor.b();
            }
        }
        // Negative kinds such as -1 also end up here once the switch finds no match.
        return AdtsExtractor.a();
    }
}
