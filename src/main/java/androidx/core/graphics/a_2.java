package androidx.core.graphics;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.c_2;

/**
 * API 26 calls for the DFU notification channel and the foreground start of the DFU service.
 */
public abstract class a_2 {
    public static NotificationChannel d(String name) {
        return new NotificationChannel(c_2.l(), name, NotificationManager.IMPORTANCE_LOW);
    }

    public static void r(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void D(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static void t(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
