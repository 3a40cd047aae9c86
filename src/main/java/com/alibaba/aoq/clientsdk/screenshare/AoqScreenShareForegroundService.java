package com.alibaba.aoq.clientsdk.screenshare;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 屏幕共享前台服务，在 Android 10+ 上以 {@code foregroundServiceType=mediaProjection}
 * 前台运行；通知内容可由 {@link AoqScreenShareNotificationFactory} 提供，缺省使用内置通知
 */
public final class AoqScreenShareForegroundService extends Service {
    private static final String TAG = "AoqScreenFgSvc";
    private static final String DEFAULT_CHANNEL_ID = "aoq_screen_share";
    private static final String DEFAULT_CHANNEL_NAME = "屏幕共享";
    /**
     * Fixed id, so a repeated startForeground replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 0x504C5343;

    /**
     * Only the most recent connection is acted on; callbacks from a superseded or stopped
     * connection are ignored.
     */
    @Nullable
    private static volatile ServiceConnection activeConn;
    @Nullable
    private static volatile AoqScreenShareForegroundService activeService;

    private final class LocalBinder extends Binder {
        AoqScreenShareForegroundService service() {
            return AoqScreenShareForegroundService.this;
        }
    }

    @FunctionalInterface
    interface ErrorCallback {
        void onError(@NonNull String reason);
    }

    /**
     * Binds instead of starting the service and enters the foreground once connected. onReady runs
     * only if that succeeded and this connection is still current. A bind failure clears
     * activeConn and reports through onError.
     */
    static void start(@NonNull Context ctx,
                             @Nullable AoqScreenShareNotificationFactory factory,
                             @NonNull Runnable onReady,
                             @NonNull ErrorCallback onError) {
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (activeConn != this) {
                    return;
                }
                try {
                    AoqScreenShareForegroundService target =
                            ((LocalBinder) service).service();
                    activeService = target;
                    if (target.startForegroundInternal(factory) && activeConn == this) {
                        onReady.run();
                    }
                } catch (RuntimeException error) {
                    if (activeConn == this) {
                        onError.onError("stage=foreground_start exception="
                                + Log.getStackTraceString(error));
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                if (activeConn == this) {
                    onError.onError("screen foreground service disconnected");
                }
            }
        };
        // Assigned before bindService, because the connection callback can check it as soon as the
        // bind completes.
        activeConn = conn;
        try {
            if (!ctx.bindService(new Intent(ctx, AoqScreenShareForegroundService.class),
                    conn, Context.BIND_AUTO_CREATE)) {
                activeConn = null;
                // A refused bind still registers the connection, so it is released here.
                ctx.unbindService(conn);
                onError.onError("bindService returned false");
            }
        } catch (RuntimeException error) {
            activeConn = null;
            onError.onError("stage=service_bind exception="
                    + Log.getStackTraceString(error));
        }
    }

    /**
     * Both statics are cleared before cleanup, so a connect callback arriving late sees a
     * different connection and does nothing.
     */
    static void stop(@NonNull Context ctx, AoqScreenShareControl.CleanupDiagnostics diagnostics) {
        ServiceConnection conn = activeConn;
        activeConn = null;
        AoqScreenShareForegroundService service = activeService;
        activeService = null;
        if (service != null) {
            AoqScreenShareControl.runCleanup(diagnostics, "cleanup.foreground_service", false,
                    service::endForeground);
        }
        if (conn != null) {
            AoqScreenShareControl.runCleanup(diagnostics, "cleanup.service_unbind", false,
                    () -> ctx.unbindService(conn));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    /**
     * Does nothing if the service is not in the foreground, so stop and onDestroy can both call
     * it.
     */
    private synchronized void endForeground() {
        if (!foreground) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        foreground = false;
    }

    @Override
    public void onDestroy() {
        try {
            // Errors are only logged here, so super.onDestroy always runs.
            AoqScreenShareControl.runCleanup((stage, error) ->
                            Log.e(TAG, stage, error),
                    "cleanup.foreground_destroy", false, this::endForeground);
        } finally {
            super.onDestroy();
        }
    }

    private boolean foreground;

    private boolean startForegroundInternal(AoqScreenShareNotificationFactory factory) {
        // The notification is built outside the lock; a null from the factory falls back to the
        // built-in one.
        Notification notification = factory == null ? null : factory.createNotification(this);
        if (notification == null) {
            notification = buildDefaultNotification();
        }
        synchronized (this) {
            // Checked under the same lock as endForeground, so a stop that already cleared
            // activeService is not undone by entering the foreground.
            if (activeService != this) {
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            foreground = true;
            return true;
        }
    }

    private Notification buildDefaultNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null && nm.getNotificationChannel(DEFAULT_CHANNEL_ID) == null) {
                NotificationChannel ch = new NotificationChannel(DEFAULT_CHANNEL_ID,
                        DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
                nm.createNotificationChannel(ch);
            }
        }
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, DEFAULT_CHANNEL_ID)
                : new Notification.Builder(this);
        // The empty intent gives the notification a content intent without opening any screen of
        // the app.
        Intent emptyIntent = new Intent();
        int piFlag = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent pi = PendingIntent.getActivity(this, 0, emptyIntent, piFlag);
        return b.setContentTitle("屏幕共享")
                .setContentText("正在采集屏幕画面")
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
    }
}
