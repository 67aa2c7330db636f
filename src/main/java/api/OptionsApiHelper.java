/*
 * Static wrappers that apply fixed options or headers to builders passed in by callers; the noOp
 * methods do nothing.
 */
package api;

import android.app.BroadcastOptions;
import android.credentials.CredentialOption;
import android.net.http.UrlRequest;
import android.os.Bundle;

public final class OptionsApiHelper {
    public static BroadcastOptions enableShareIdentity(BroadcastOptions broadcastOptions) {

        return broadcastOptions.setShareIdentityEnabled(true);

    }
    
    public static CredentialOption.Builder createGoogleIdOption(Bundle requestData, Bundle candidateQueryData) {
        // The two bundles become the option's request data and candidate query data under a fixed
        // credential type string.
        return new CredentialOption.Builder("com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL", requestData, candidateQueryData);
    }

    public static void noOpOne() {
        // NOP
    }

    public static void addRangeHeader(UrlRequest.Builder builder, String range) {
        builder.addHeader("Range", range);
    }
        
    public static void noOpTwo() {
        // NOP
    }
}
