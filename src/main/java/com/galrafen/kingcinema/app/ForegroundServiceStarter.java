/*
 * Promotes the screen recorder service to the foreground under notification id 7710 with the media
 * projection type; this three-argument startForeground needs API 29.
 */
package com.galrafen.kingcinema.app;

import android.content.pm.ServiceInfo;

public final class ForegroundServiceStarter {
    public static void startScreenRecordForeground(KcScreenRecorderService service,
        android.app.Notification notification) {
        service.startForeground(7710, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    }
}
