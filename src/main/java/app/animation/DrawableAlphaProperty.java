/*
 * Exposes a Drawable's alpha as an animatable Integer property by reading and writing getAlpha and
 * setAlpha directly; a shared instance is provided.
 */
package app.animation;

import android.graphics.drawable.Drawable;
import android.util.Property;

import java.util.WeakHashMap;

public final class DrawableAlphaProperty extends Property<Drawable, Integer> {
	public static final DrawableAlphaProperty DRAWABLE_ALPHA = new DrawableAlphaProperty(Integer.class, "drawableAlphaCompat");
	private static final WeakHashMap<Drawable, Integer> origins = new WeakHashMap<Drawable, Integer>();
	public DrawableAlphaProperty(
		Class<Integer> type, String name) {
		super(type, name);
	}

	@Override
	public Integer get(Drawable object) {
		return object.getAlpha();
	}

	@Override
	public void set(Drawable drawable, Integer value) {
		// Drawable alpha uses the 0..255 range, so animate between ints in that range.
		drawable.setAlpha(value);
	}
}
