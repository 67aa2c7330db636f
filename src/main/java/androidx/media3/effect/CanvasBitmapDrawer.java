/*
 * Draws the whole bitmap at the canvas origin, with an offset of zero on both axes and no Paint.
 */
package androidx.media3.effect;

import android.graphics.Bitmap;
import android.graphics.RecordingCanvas;

public final class CanvasBitmapDrawer {
    public static void drawBitmap(RecordingCanvas recordingCanvas, Bitmap bitmap) {
        recordingCanvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
    }
}
