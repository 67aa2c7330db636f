/*
 * Starts a platform credential request for an activity, and the result or error is delivered to
 * the callback on the supplied executor.
 */
package app.dispatch;

import android.app.Activity;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialRequest;
import android.graphics.HardwareBufferRenderer;
import android.os.OutcomeReceiver;

import java.util.concurrent.Executor;

public final class CredentialRequests {
    public static void getCredential(CredentialManager credentialManager, Activity activity, GetCredentialRequest request, Executor executor, OutcomeReceiver callback) {
        // Passing null as the cancellation signal means this request cannot be cancelled through
        // this call.
        credentialManager.getCredential(activity, request, null, executor, callback);
    }
    public static void consumeRenderer(Object object) {
        HardwareBufferRenderer renderer = (HardwareBufferRenderer) object;
    }

}
