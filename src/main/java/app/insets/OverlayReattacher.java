/*
 * Adds an InsetsTracker overlay to its parent as the first child on the watched view's next attach
 * or detach, then unregisters itself, so this runs only once.
 */
package app.insets;

import android.view.View;
import android.view.ViewGroup;

public final class OverlayReattacher implements View.OnAttachStateChangeListener {
    public final ViewGroup parent;
    public final InsetsTracker.OverlayView overlay;

    public OverlayReattacher(ViewGroup parent, InsetsTracker.OverlayView overlay) {
        this.parent = parent;
        this.overlay = overlay;
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
        parent.addView(overlay, 0);
        view.removeOnAttachStateChangeListener(this);
    }

    @Override
    public final void onViewDetachedFromWindow(View v) {
        parent.addView(overlay, 0);
        v.removeOnAttachStateChangeListener(this);
    }
}
