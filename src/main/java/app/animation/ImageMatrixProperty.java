/*
 * Animatable property over an ImageView's image matrix.
 */
package app.animation;

import android.graphics.Matrix;
import android.util.Property;
import android.widget.ImageView;

public final class ImageMatrixProperty extends Property<ImageView, Matrix> {
	private final Matrix matrix = new Matrix();

	public ImageMatrixProperty() {
		super(Matrix.class, "imageMatrixProperty");
	}

	@Override
	public Matrix get(ImageView object) {
		// Copies into the one Matrix this property owns and returns it, so each call overwrites
		// what an earlier call returned; copy it if it must be kept.
		matrix.set(object.getImageMatrix());
		return matrix;
	}

	@Override
	public void set(ImageView object, Matrix value) {
		object.setImageMatrix(value);
	}
}
