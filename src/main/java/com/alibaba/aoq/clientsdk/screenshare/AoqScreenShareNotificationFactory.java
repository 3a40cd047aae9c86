/*
 * Callback supplying the Notification for the screen-capture foreground service; it may return
 * null.
 */
package com.alibaba.aoq.clientsdk.screenshare;

import android.app.Notification;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface AoqScreenShareNotificationFactory {
    @Nullable
    Notification createNotification(@NonNull Context context);
}
