// Stand-in for media3-transformer's ExportResult (not served by the registry): the figures of an
// export, none kept since the stand-in Transformer writes no output.
package androidx.media3.transformer;

public final class ExportResult {
    ExportResult() {}
}
