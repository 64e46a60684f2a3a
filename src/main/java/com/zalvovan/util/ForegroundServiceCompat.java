/*
 * Calls the three-argument Service.startForeground, which takes a foreground service type and
 * exists from API 29.
 */
package com.zalvovan.util;

import android.app.Notification;

import com.zalvovan.sololv.SLPatchDownloadService;

public final class ForegroundServiceCompat {

    public static void startForeground(SLPatchDownloadService service, int notificationId,
                                       Notification notification, int foregroundServiceType) {
        service.startForeground(notificationId, notification, foregroundServiceType);
    }
}
