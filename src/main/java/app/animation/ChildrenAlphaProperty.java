/*
 * Animates one alpha value across all children of a ViewGroup, keeping the last value in a view
 * tag so get can report it.
 */
package app.animation;

import android.util.Property;
import android.view.ViewGroup;

import com.galrafen.kingcinema.app.R;

public final class ChildrenAlphaProperty extends Property<ViewGroup, Float> {
	public static final ChildrenAlphaProperty CHILDREN_ALPHA =
		new ChildrenAlphaProperty(
			Float.class, "childrenAlpha");
	public ChildrenAlphaProperty(
		Class<Float> type, String name) {
		super(type, name);
	}

	@Override
	@SuppressWarnings("ConstantConditions")
	public Float get(ViewGroup object) {
		final Float alpha = (Float) object.getTag(R.id.tag_children_alpha);
		// A group whose alpha was never set reads as fully opaque, 1.
		return alpha != null ? alpha : 1;
	}

	@Override
	public void set(ViewGroup root, Float value) {
		// Unboxing comes first, so a null value throws before the tag changes; only children
		// present at this call are updated.
		float alpha = value;
		root.setTag(R.id.tag_children_alpha, value);
		for (int i = 0, count = root.getChildCount(); i < count; i++) {
			root.getChildAt(i).setAlpha(alpha);
		}
	}
}
