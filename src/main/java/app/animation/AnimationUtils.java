/*
 * Groups shared interpolator instances with float and int interpolation helpers; lerpClamped
 * narrows a fraction to a window before handing it to lerp, which delegates to
 * MathUtil.interpolate.
 */
package app.animation;

import app.interpolator.AccelerateCurveInterpolator;
import app.interpolator.StandardInterpolator;
import app.interpolator.TableInterpolator;
import app.math.MathUtil;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

public final class AnimationUtils {
    public static final LinearInterpolator LINEAR_INTERPOLATOR=new LinearInterpolator();
    public static final StandardInterpolator STANDARD_INTERPOLATOR=new StandardInterpolator();
    public static final AccelerateCurveInterpolator ACCELERATE_INTERPOLATOR=new AccelerateCurveInterpolator();
    public static final TableInterpolator LINEAR_OUT_SLOW_IN_INTERPOLATOR=new TableInterpolator(TableInterpolator.TABLE);
    public static final DecelerateInterpolator DECELERATE_INTERPOLATOR=new DecelerateInterpolator();

	public static float lerp(float startValue,
    float endValue,
    float fraction) {
        // Arguments go to MathUtil.interpolate as end, start, fraction, start; keep this order
        // when editing.
        return MathUtil.interpolate(endValue, startValue, fraction, startValue);
    }
	public static float lerpClamped(float startValue, float endValue, float startFraction, float endFraction, float fraction) {
		// Below the window the start value is returned, and above it the end value. Inside the
		// window the fraction is rescaled to 0..1: a window of 0.2..0.6 with fraction 0.4 gives
		// (0.4-0.2)/0.4 = 0.5. Equal window bounds never divide, because every fraction then meets
		// one of the first two branches.
		return fraction <= startFraction ?
			startValue :
			fraction >= endFraction ? endValue :
				lerp(
					startValue, endValue,
					(fraction - startFraction) / (endFraction - startFraction));
	}

	public static int lerpInt(float fraction, int startValue, int endValue) {
		// Scales the int distance and rounds before adding the start, e.g. 10 to 20 at 0.25 gives
		// round(2.5) = 3, so 13.
		return Math.round(((endValue - startValue) * fraction)) + startValue;
	}
}
