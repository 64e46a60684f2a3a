package com.zalvovan.pushnotification.data;

import android.app.PendingIntent;
import android.graphics.Bitmap;

/**
 * What one notification shows. Strings start empty, since the notification code reads them
 * without null checks; the send type starts as remote, since FCMService does not set it.
 */
public class NotificationPayload {
    public enum SendType {
        TYPE_LOCAL_PUSH,
        TYPE_REMOTE_PUSH
    }

    public int notificationId = 0;
    public int notificationGroupId = 0;
    public String notificationGroupKey = "";
    public String contentTitle = "";
    public String contentText = "";
    public String largeIconUrl = "";
    public String bigContentTitle = "";
    public String bigContentText = "";
    public String bigPictureUrl = "";
    public String characterTitle = "";
    public String characterMessage = "";
    public String characterBigTitle = "";
    public String characterBigMessage = "";
    public String customChannelId = "";
    public int remoteType = 0;
    public PendingIntent clickIntent = null;
    public PendingIntent dismissIntent = null;
    public Bitmap largeIconBitmap = null;
    public Bitmap bigPictureBitmap = null;
    public SendType pushSendType = SendType.TYPE_REMOTE_PUSH;
}
