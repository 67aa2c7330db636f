/*
 * Stores and restores a SessionToken in a Bundle. The token is wrapped in a ParcelImpl inside a
 * nested bundle under a legacy key, and sits there under the key "a". fromBundle returns null when
 * the key is absent, when the stored value is not a ParcelImpl, or when any RuntimeException
 * occurs while reading.
 */
package app.parcel;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.versionedparcelable.ParcelImpl;

public final class SessionTokens {

    private static final String KEY_TOKEN_LEGACY = "android.support.v4.media.session.SESSION_TOKEN2";

    public static SessionToken fromBundle(Bundle bundle) {
        try {
            Bundle tokenBundle = bundle.getParcelable(KEY_TOKEN_LEGACY);
            if (tokenBundle != null) {
                // The nested bundle needs this class loader to rebuild the ParcelImpl it holds.
                tokenBundle.setClassLoader(SessionTokens.class.getClassLoader());
                Parcelable wrapped = tokenBundle.getParcelable("a");
                if (wrapped instanceof ParcelImpl) {
                    return (SessionToken) ((ParcelImpl) wrapped).a;
                }
                // The catch below turns this exception into a null result.
                throw new IllegalArgumentException("Invalid parcel");
            }
        } catch (RuntimeException e) {
            // Ignore
        }
        return null;
    }

    public static void toBundle(Bundle bundle, SessionToken token) {
        // A null token leaves the bundle unchanged.
        if (token == null) {
            return;
        }
        Bundle tokenBundle = new Bundle();
        tokenBundle.putParcelable("a", new ParcelImpl(token));
        bundle.putParcelable(KEY_TOKEN_LEGACY, tokenBundle);
    }
}
