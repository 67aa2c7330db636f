/*
 * Holds two single calls: building a MediaRecorder bound to the recorder service as its Context,
 * and turning on seamless picture-in-picture resizing.
 */
package com.galrafen.kingcinema.app;

import android.media.MediaRecorder;

public final class RecorderFactory {
    public static android.media.MediaRecorder createMediaRecorder(KcScreenRecorderService service) {
        // The MediaRecorder constructor that takes a Context needs API 31.
        return new MediaRecorder(service);
    }

    public static void enableSeamlessResize(android.app.PictureInPictureParams.Builder builder) {
        builder.setSeamlessResizeEnabled(true);
    }
}
