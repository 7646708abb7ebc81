/*
 * A foreground service that keeps the bridge event stream running and turns its events into
 * notifications. In onCreate it registers itself as a listener, starts the stream, then posts its
 * own ongoing notification. onEvent drops events for the group in ChatActivity.visibleGroupId and
 * notifies only for agent messages and approval requests. The listener is removed in onDestroy.
 */
package com.melrotec.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import org.json.JSONObject;

/**
 * Foreground background keeper so the event stream keeps feeding
 * notifications while the app is off-screen. Notifications are posted ONLY
 * for events whose group is not currently visible.
 */
public class BridgeService extends Service implements Bridge.Listener {
    private static final String CHANNEL = "dsh_service";
    private static final int SERVICE_ID = 7100;

    @Override
    public void onCreate() {
        super.onCreate();
        Bridge.I.init(this);
        Bridge.I.addListener(this);
        Bridge.I.startEvents();
        startForegroundCompat();
    }

    private void startForegroundCompat() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel, and the builder constructor that takes its id, are used only on Android O
        // and later; a null manager skips the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "DSH 后台连接",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("保持与电脑的连接，用于接收 Agent 回复与审批");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        b.setSmallIcon(R.drawable.ic_launcher_fg)
                .setContentTitle("DSH 手机")
                .setContentText("正在后台保持与电脑的连接")
                .setOngoing(true);
        // SERVICE_ID is the id of the ongoing foreground notification.
        startForeground(SERVICE_ID, b.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it; the intent itself
        // is ignored.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Bridge.I.removeListener(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLink(boolean connected) {
    }

    @Override
    public void onEvent(JSONObject ev) {
        String type = ev.optString("type");
        String groupId = ev.optString("groupId");
        // Events for the group currently open in the chat screen produce no notification.
        if (groupId.equals(ChatActivity.visibleGroupId)) return;
        if ("message".equals(type)) {
            JSONObject m = ev.optJSONObject("message");
            // Only messages whose role is "agent" notify.
            if (m == null || !"agent".equals(m.optString("role"))) return;
            String text = m.optString("text", "");
            // Long texts are cut: a 200-character message shows its first 120 characters plus an
            // ellipsis.
            if (text.length() > 120) text = text.substring(0, 120) + "…";
            // All messages of one group share one notification id, the group id's hash.
            Notifications.show(this, groupId.hashCode(), m.optString("name", "Agent"), text);
        } else if ("approval".equals(type)) {
            JSONObject a = ev.optJSONObject("approval");
            if (a == null) return;
            // Each approval gets its own id from its approval id, separate from message ids by the
            // "approval:" prefix.
            Notifications.show(this, ("approval:" + a.optString("id")).hashCode(),
                    "需要审批", a.optString("title", "有新的审批请求"));
        }
    }
}
