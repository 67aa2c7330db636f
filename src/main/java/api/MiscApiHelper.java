/*
 * Static one-call wrappers that forward their arguments to platform and Material component
 * setters.
 */
package api;

import android.credentials.ClearCredentialStateRequest;
import android.credentials.CredentialManager;
import android.net.http.UploadDataProvider;
import android.net.http.UrlRequest;
import android.os.OutcomeReceiver;

import java.util.concurrent.Executor;

public final class MiscApiHelper {

    public static UrlRequest.Builder enableDirectExecutor(UrlRequest.Builder builder) {
        // Returns the builder so calls can be chained.
        return builder.setDirectExecutorAllowed(true);
    }

    public static void clearCredentialState(CredentialManager credentialManager, ClearCredentialStateRequest request, Executor executor, OutcomeReceiver cb) {
        // Passes null as the cancellation signal, so the request cannot be cancelled through this
        // call.
        credentialManager.clearCredentialState(request, null, executor, cb);
    }

    public static void setUploadProvider(UrlRequest.Builder builder, UploadDataProvider dataProvider, Executor executor) {
        builder.setUploadDataProvider(dataProvider, executor);
    }

    public static void setHandwritingOffsets(android.view.View searchBar, float end, float start) {
        // The argument end becomes the left offset and start becomes the right; top and bottom are
        // fixed at 0.
        searchBar.setHandwritingBoundsOffsets(end, 0.0f, start, 0.0f);
    }
}
