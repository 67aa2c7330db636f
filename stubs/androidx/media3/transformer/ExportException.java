// Stand-in for media3-transformer's ExportException (not served by the registry): an export
// failure with its error code.
package androidx.media3.transformer;

public final class ExportException extends Exception {
    public static final int ERROR_CODE_MUXING_FAILED = 7001;

    public final int errorCode;

    public ExportException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }
}
