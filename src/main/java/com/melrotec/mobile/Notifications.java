/*
 * Posts system notifications that open MainActivity when tapped. show checks the permission first,
 * then ensures the channel exists on API 26 and above and builds the notification on it.
 * ensureChannel runs on every show; creating a channel whose id already exists does not make a
 * second one.
 */
package com.melrotec.mobile;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Agent 回复 / 审批请求 / 出错的系统通知推送。
 * API 33+ 需要运行时通知权限；未授权时静默不弹。
 */
public final class Notifications {

    private static final String CHANNEL = "dsh_events";

    private Notifications() {}

    public static void ensureChannel(Context context) {
        // Channels exist only from API 26; older versions post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL, "DSH 消息与审批",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Agent 回复、审批请求与错误");
        nm.createNotificationChannel(channel);
    }

    public static boolean allowed(Context context) {
        // Below API 33 there is no runtime notification permission, so posting is always allowed
        // there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void show(Context context, int id, String title, String text) {
        if (!allowed(context)) return;
        ensureChannel(context);
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification id doubles as the request code, so each id has its own PendingIntent
        // and reusing an id updates the same one; from API 31 a mutability flag must be given.
        PendingIntent pending = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Older versions have no channel, so they use the constructor that takes none.
        Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(context, CHANNEL)
                : new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.ic_launcher_fg)
                .setContentTitle(title == null ? "DSH" : title)
                .setContentText(text == null ? "" : text)
                .setStyle(new Notification.BigTextStyle().bigText(text == null ? "" : text))
                .setAutoCancel(true)
                .setContentIntent(pending);
        try {
            // Posting with an id that is already shown replaces that notification; the catch
            // covers a permission revoked after the allowed check.
            nm.notify(id, builder.build());
        } catch (SecurityException ignored) {
            // 通知权限被拒绝时忽略
        }
    }
}
