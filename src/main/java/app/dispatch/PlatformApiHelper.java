/*
 * Static wrappers that each make one Android framework call: clipping a canvas, building audio
 * focus requests, entering picture-in-picture, looking up a notification channel, fetching the
 * sRGB color space and turning off a channel's badge.
 */
package app.dispatch;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.graphics.Canvas;
import android.graphics.ColorSpace;
import android.graphics.RectF;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

public final class PlatformApiHelper {
    /**
     * Removes the rectangle from the drawable area, so later drawing on this canvas skips it.
     */
    public static void clipOutRectangle(Canvas canvas, RectF rectF) {
        canvas.clipOutRect(rectF);
    }

    public static AudioFocusRequest.Builder createGainFocusRequestBuilder() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Uses AUDIOFOCUS_GAIN_TRANSIENT rather than AUDIOFOCUS_GAIN; the caller still has to finish
     * the builder and call build().
     */
    public static AudioFocusRequest.Builder createTransientFocusRequestBuilder() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    /**
     * Returns the builder from setAcceptsDelayedFocusGain, so the call can be chained with other
     * builder calls.
     */
    public static AudioFocusRequest.Builder disallowDelayedFocusGain(AudioFocusRequest.Builder builder) {
        return builder.setAcceptsDelayedFocusGain(false);
    }

    public static void enterPictureInPicture(Activity activity, PictureInPictureParams pictureInPictureParams) {
        activity.enterPictureInPictureMode(pictureInPictureParams);
    }

    /**
     * Looks up the channel by a fixed id; the result is null when no channel with that id exists.
     */
    public static NotificationChannel getFallbackNotificationChannel(NotificationManager notificationManager) {
        return notificationManager.getNotificationChannel("fcm_fallback_notification_channel");
    }

    public static ColorSpace getSrgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    public static void hideBadge(NotificationChannel notificationChannel) {
        notificationChannel.setShowBadge(false);
    }

    public static void noOp() {
    }
}
