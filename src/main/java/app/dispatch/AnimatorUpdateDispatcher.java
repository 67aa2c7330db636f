/*
 * Forwards ValueAnimator frames to one of two targets picked by action. Code 0 pushes the animated
 * Float into a FloatValueTarget. Any other code recolors a DrawerLayout scrim from the animated
 * fraction and DrawerScrim.startAlpha.
 */
package app.dispatch;

import android.animation.ValueAnimator;

import androidx.drawerlayout.widget.DrawerLayout;

import colors.ColorMixer;
import drawer.DrawerScrim;
import effects.FloatValueTarget;

public final class AnimatorUpdateDispatcher implements ValueAnimator.AnimatorUpdateListener {
    public final Object target;
    public final int action;

    public AnimatorUpdateDispatcher(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The target is cast inside each case, so the action and the target's type must match, or
        // a ClassCastException is thrown on the first frame.
        switch (action) {
            case 0:
                ((FloatValueTarget) target).setValue((Float) valueAnimator.getAnimatedValue());
                return;
            default:
                DrawerLayout drawerLayout = (DrawerLayout) target;
                // startAlpha is read again on every frame, so changing it mid-animation shifts the
                // fade from then on.
                int startAlpha = DrawerScrim.startAlpha;
                // fade the scrim from its start alpha down to transparent
                drawerLayout.setScrimColor(ColorMixer.withAlpha(-1728053248, b2.b_2.c(valueAnimator.getAnimatedFraction(), startAlpha, 0)));
                return;
        }
    }
}
