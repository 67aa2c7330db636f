/*
 * Thin static wrappers over newer platform calls: one asks a CredentialManager to clear credential
 * state, and one marks an EditText as a handwriting delegate.
 */
package app.dispatch;

import android.credentials.ClearCredentialStateRequest;
import android.credentials.CredentialManager;
import android.os.OutcomeReceiver;
import android.widget.EditText;

import java.util.concurrent.Executor;

public final class CredentialClearHelpers {
    public static void clearCredentialState(CredentialManager credentialManager, ClearCredentialStateRequest request, Executor executor, OutcomeReceiver callback) {
        // Null is the cancellation signal, so the clear cannot be cancelled, and the outcome
        // arrives on the given executor.
        credentialManager.clearCredentialState(request, null, executor, callback);
    }
    public static void setHandwritingDelegate(EditText editText) {
        editText.setIsHandwritingDelegate(true);
    }
}
