/*
 * Static wrappers for newer platform APIs: create a named surface sync group, give an AudioTrack
 * builder a context, and widen a view's handwriting area only at its sides.
 */
package app.dispatch;

import android.content.Context;
import android.media.AudioTrack;
import android.window.SurfaceSyncGroup;

public final class PlatformHelpers {
    public static SurfaceSyncGroup createSurfaceSyncGroup() {
        return new SurfaceSyncGroup("exo-sync-b-334901521");
    }

    public static void setBuilderContext(AudioTrack.Builder builder, Context context) {
        builder.setContext(context);
    }

    /**
     * The left and right offsets extend the handwriting area past the view's horizontal edges.
     */
    public static void setHandwritingOffsets(android.view.View searchBar, float leftOffset, float rightOffset) {
        // Top and bottom stay 0.
        searchBar.setHandwritingBoundsOffsets(leftOffset, 0.0f, rightOffset, 0.0f);
    }
}
