/*
 * Applies each animation frame's Float value to a target chosen by tag: 0 stores it in i_3 of a
 * k.b_2 and redraws it, and any other tag sets j's alpha and x on a j2.b_2.
 */
package api;

import android.animation.ValueAnimator;

public final class AnimatorUpdateDispatcher implements ValueAnimator.AnimatorUpdateListener {
    public final int tag;
    public final Object target;

    public AnimatorUpdateDispatcher(Object target, int tag) {
        this.tag = tag;
        this.target = target;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        switch (tag) {
            case 0: {
                k.b_2 drawable = (k.b_2) target;
                // The animator must produce Float values, or this cast throws.
                float floatValue = (Float) valueAnimator.getAnimatedValue();
                // Invalidates only when the value changed, so repeated equal frames cause no
                // redraw.
                if (drawable.i_3 != floatValue) {
                    drawable.i_3 = floatValue;
                    drawable.invalidateSelf();
                    return;
                }
                return;
            }
            default: {
                j2.b_2 indicator = (j2.b_2) target;
                indicator.getClass();
                float floatValue = (Float) valueAnimator.getAnimatedValue();
                // Maps the animated fraction to a 0-255 alpha.
                indicator.j.setAlpha((int) (255.0f * floatValue));
                indicator.x = floatValue;
                return;
            }
        }
    }
}
