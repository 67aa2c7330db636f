/*
 * Copies each animated Float into the drawable's progress field and invalidates the drawable only
 * when the value actually changes.
 */
package app.dispatch;

import android.animation.ValueAnimator;

import drawables.AnimatedProgressDrawable;

public final class DrawableAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final AnimatedProgressDrawable drawable;

    public DrawableAnimatorListener(AnimatedProgressDrawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        float floatValue = (Float) valueAnimator.getAnimatedValue();
        // Skipping equal values avoids redundant redraws, such as repeated frames that all report
        // the same value.
        if (drawable.progress != floatValue) {
            drawable.progress = floatValue;
            drawable.invalidateSelf();
        }
    }
}
