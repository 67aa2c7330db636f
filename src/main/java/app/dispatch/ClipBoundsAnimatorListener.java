/*
 * Sets a rounded-corner clip on every animation frame. The radius comes from b2.b_2.a applied to
 * startRadius, endRadius and the animated fraction. That radius and the fixed edges of bounds are
 * passed to the ClippableRoundedCornerLayout held in host.c.
 */
package app.dispatch;

import android.animation.ValueAnimator;
import android.graphics.Rect;

import com.google.android.material.internal.ClippableRoundedCornerLayout;

public final class ClipBoundsAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final com.google.android.material.search.e_2 host;
    public final float startRadius;
    public final float endRadius;
    public final Rect bounds;

    public ClipBoundsAnimatorListener(
            com.google.android.material.search.e_2 host,
            float startRadius,
            float endRadius,
            Rect bounds
    ) {
        this.host = host;
        this.startRadius = startRadius;
        this.endRadius = endRadius;
        this.bounds = bounds;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // getClass() throws NullPointerException here if host is null, before the radius is
        // computed.
        host.getClass();
        float lerp = b2.b_2.a(startRadius, endRadius, animation.getAnimatedFraction());
        ClippableRoundedCornerLayout clippableRoundedCornerLayout =
                host.c;
        clippableRoundedCornerLayout.getClass();
        // The Rect is read on every frame, so if the caller mutates the Rect it passed in, later
        // frames use the new edges.
        clippableRoundedCornerLayout.a(
                bounds.left, bounds.top, bounds.right, bounds.bottom, lerp);
    }
}
