/*
 * Blends two packed ARGB colors. Alpha is interpolated directly, while red, green and blue are
 * raised to the power 2.2, interpolated, converted back and repacked; a shared instance serves as
 * an Android TypeEvaluator.
 */
package app.animation;

import android.animation.TypeEvaluator;

public final class ArgbEvaluator implements TypeEvaluator<Integer> {
    public static final ArgbEvaluator INSTANCE=new ArgbEvaluator();

    public static Integer evaluateArgb(float fraction, Integer startValue, Integer endValue) {
			// Each channel is shifted down, masked to 8 bits and divided by 255, so 0x80 becomes
			// about 0.502 and 0.502^2.2 about 0.22. A null start or end throws
			// NullPointerException on unboxing.
			float startA = (startValue >> 24 & 0xff) / (float) 0xff,
				startR = (float) Math.pow(
					(startValue >> 16 & 0xff) / (float) 0xff, 2.2),
				startG = (float) Math.pow(
					(startValue >> 8 & 0xff) / (float) 0xff, 2.2),
				startB = (float) Math.pow(
					(startValue & 0xff) / (float) 0xff, 2.2),
				endA = (endValue >> 24 & 0xff) / (float) 0xff,
				endR = (float) Math.pow(
					(endValue >> 16 & 0xff) / (float) 0xff, 2.2),
				endG = (float) Math.pow(
					(endValue >> 8 & 0xff) / (float) 0xff, 2.2),
				endB = (float) Math.pow(
					(endValue & 0xff) / (float) 0xff, 2.2),
				a = AnimationUtils.lerp(startA, endA, fraction),
				r = AnimationUtils.lerp(startR, endR, fraction),
				g = AnimationUtils.lerp(startG, endG, fraction),
				b = AnimationUtils.lerp(startB, endB, fraction);
			// The start variables are reused as scratch: each blended channel goes back through
			// the 1/2.2 power (0.22 returns to about 0.502) and is scaled to 0..255 before
			// rounding and packing.
			startA = a * (float) 0xff;
			startR = (float) Math.pow(r, 1 / 2.2) * (float) 0xff;
			startG = (float) Math.pow(g, 1 / 2.2) * (float) 0xff;
			startB = (float) Math.pow(b, 1 / 2.2) * (float) 0xff;
			return Math.round(startA) << 24
				| Math.round(startR) << 16
				| Math.round(startG) << 8
				| Math.round(startB);
    }

    @Override
    public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
			return evaluateArgb(fraction, startValue, endValue);
        }
}
