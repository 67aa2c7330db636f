/*
 * Plugs into OkHttp's event stream to write two kinds of log lines. At connect start it logs the
 * remote IP and a scheme value, limited by a counter supplied by the caller. Method a walks an
 * IOException's cause chain, picks one reason label and logs it. That log is gated by two
 * counters: one per listener and one static counter in NetworkDiagnostics.
 */
package app.media.proxy;

import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.internal.connection.RealCall;

/**
 * Logs the first connection targets and a classified reason for failed calls.
 */
public final class NetworkEventLogger extends EventListener {
    /**
     * Shared with the creator; it is incremented on every connect start, whether or not a line is
     * logged.
     */
    public final AtomicInteger connectCount;
    public final AtomicInteger logFlags;

    public NetworkEventLogger(AtomicInteger connectCount, AtomicInteger logFlags) {
        this.connectCount = connectCount;
        this.logFlags = logFlags;
    }

    /**
     * getAndIncrement runs before the address test, so a connection with an unresolved address
     * still uses up one of the three slots.
     */
    @Override
    public final void connectStart(
        Call call,
        InetSocketAddress inetSocketAddress,
        Proxy proxy
    ) {
        // Only the first three connections are logged.
        if (
            connectCount.getAndIncrement() < 3
                && inetSocketAddress.getAddress() != null
        ) {
            // The value read through the call's A() accessor chain is logged unchanged under
            // initial_scheme.
            String initialScheme = call.A().a.a;
            Log.i(
                "KC_DEVICE_MEDIA",
                "connected remote_ip="
                    + inetSocketAddress.getAddress().getHostAddress()
                    + " initial_scheme=" + initialScheme
            );
        }
    }

    @Override
    public final void a(RealCall call, IOException ioe) {
        Throwable cause = ioe;
        // Because of &&, the shared counter is only consulted after this listener's own check
        // (limit 4) passes; the shared limit is 32.
        AtomicInteger errorCounter = NetworkDiagnostics.errorCounter;
        // Rate-limited by both this listener's counter and the shared one.
        if (
            NetworkDiagnostics.tryIncrementBelow(logFlags, 4)
                && NetworkDiagnostics.tryIncrementBelow(errorCounter, 32)
        ) {
            String reason = "network_other";
            // At most eight levels of the cause chain are checked, and the first match wins; with
            // no match the label stays network_other.
            for (int i = 0; i < 8 && cause != null; i++, cause = cause.getCause()) {
                if (cause instanceof SSLException || cause instanceof CertificateException) {
                    reason = "tls";
                    break;
                }
                if (cause instanceof UnknownHostException) {
                    reason = "dns";
                    break;
                }
                if (cause instanceof SocketTimeoutException) {
                    reason = "timeout";
                    break;
                }
                if (cause instanceof ConnectException) {
                    reason = "connect";
                    break;
                }
                // SocketTimeoutException is a subclass of InterruptedIOException, so the timeout
                // test must come first to keep its own label.
                if (cause instanceof InterruptedIOException) {
                    reason = "interrupted";
                    break;
                }
                // The message must match exactly on an IOException. Being tested last, a more
                // specific exception type at the same level wins.
                if (
                    cause instanceof IOException
                        && "device_playback_redirect_rejected"
                            .equals(cause.getMessage())
                ) {
                    reason = "redirect_policy";
                    break;
                }
            }
            Log.i("KC_DEVICE_MEDIA_ERROR", "phase=call_failed reason=" + reason);
        }
    }

}
