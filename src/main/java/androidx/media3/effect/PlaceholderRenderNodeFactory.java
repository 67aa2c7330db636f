/*
 * Builds a new RenderNode named PlaceholderEffect on every call, and nothing is recorded into it.
 */
package androidx.media3.effect;

import android.graphics.RenderNode;

public final class PlaceholderRenderNodeFactory {
    public static RenderNode createPlaceholderRenderNode() {
        return new RenderNode("PlaceholderEffect");
    }
}
