/*
 * Static wrappers that set single flags or values on framework builders and views, plus a factory
 * for a named SurfaceSyncGroup.
 */
package api;

import android.content.Context;
import android.credentials.CredentialOption;
import android.media.AudioTrack;
import android.widget.EditText;
import android.window.SurfaceSyncGroup;

public final class AudioSurfaceHelper {
        
    public static CredentialOption.Builder requireSystemProvider(CredentialOption.Builder builder) {
        return builder.setIsSystemProviderRequired(true);
    }

    public static SurfaceSyncGroup createSurfaceSyncGroup(){
        // Each call creates a new group under the same fixed name.
        return new SurfaceSyncGroup("exo-sync-b-334901521");
    }

    public static void noOpThree() {
        // NOP
    }

    public static void setAudioContext(AudioTrack.Builder builder, Context context) {
        // Returns nothing, unlike the builder-returning wrappers, so it cannot be chained.
        builder.setContext(context);
    }
    
    public static void enableHandwritingDelegate(EditText editText) {
        editText.setIsHandwritingDelegate(true);
    }
}
