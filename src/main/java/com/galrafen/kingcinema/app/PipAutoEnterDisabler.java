/*
 * Turns off automatic picture-in-picture entry on a builder; setAutoEnterEnabled needs API 31.
 */
package com.galrafen.kingcinema.app;

public final class PipAutoEnterDisabler {
    public static void disableAutoEnter(android.app.PictureInPictureParams.Builder builder) {
        builder.setAutoEnterEnabled(false);
    }
}
