/*
 * Load error policy that makes four HTTP statuses on the main media URI fatal and not retried.
 * Every other case goes to Media3's DefaultLoadErrorHandlingPolicy.
 */
package app.media.proxy;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

/** 401/403/404/410 on the main URI are not retried; everything else uses the default policy. */
public final class NoRetryErrorPolicy extends DefaultLoadErrorHandlingPolicy {
    public final Uri uri;

    public NoRetryErrorPolicy(Uri url) {
        super();
        uri = url;
    }

    @Override
    public final long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo info) {
        // The failing request's URI must equal the stored one exactly, so a 404 on any other URI
        // keeps the default retry behaviour.
        if (
            info.exception instanceof HttpDataSource.InvalidResponseCodeException
                && uri.equals(info.loadEventInfo.dataSpec.uri)
        ) {
            int responseCode = ((HttpDataSource.InvalidResponseCodeException) info.exception).responseCode;
            if (
                responseCode == 401
                    || responseCode == 403
                    || responseCode == 404
                    || responseCode == 410
            ) {
                // C.TIME_UNSET tells the loader not to retry, so the error goes straight to the
                // player.
                return C.TIME_UNSET;
            }
        }
        return super.getRetryDelayMsFor(info);
    }
}
