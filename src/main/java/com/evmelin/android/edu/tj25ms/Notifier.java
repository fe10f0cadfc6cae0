/*
 * Posts the push service's notifications: an ongoing foreground notice whose text names the
 * logged-on user, and one notice per message that opens the given activity with the message's ids.
 * Each message id is remembered so clear can cancel them all later, and clearUp also leaves the
 * foreground. From Android O the three channels are created first and decide sound and vibration;
 * older versions use the builder's defaults.
 */
package com.evmelin.android.edu.tj25ms;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashSet;

/**
 * The push service's notices: the foreground notice naming the user, and one per message.
 */
public class Notifier {
    /**
     * Foreground notices always use this id, so each enfore(true) replaces the previous one.
     */
    private static final int FORE_ID = 1;
    private static final String CHANNEL_FORE = "fore";
    private static final String CHANNEL_MESSAGE = "message";
    /**
     * Channel with no sound or vibration, for messages that ask for neither.
     */
    private static final String CHANNEL_SILENT = "message_silent";

    private Context context;
    private Service service;
    private NotificationManager manager;
    private String foreText;
    /**
     * Ids posted by notifyMessage and not yet cleared, guarded by a lock on the set itself.
     */
    private HashSet<Integer> messageIds = new HashSet<Integer>();

    public Notifier(Context context, Service service) {
        this.context = context;
        this.service = service;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        foreText = context.getString(R.string.notify_fore_nobody);
        // Channels exist only from Android O; re-creating one with an existing id does not change
        // its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_FORE, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_MESSAGE, context.getString(R.string.menu_message), NotificationManager.IMPORTANCE_DEFAULT));
            NotificationChannel silent = new NotificationChannel(CHANNEL_SILENT, context.getString(R.string.menu_message), NotificationManager.IMPORTANCE_LOW);
            silent.setSound(null, null);
            silent.enableVibration(false);
            manager.createNotificationChannel(silent);
        }
    }

    private Notification.Builder builder(String channel) {
        // The channel id is passed only from O, where the builder takes it.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new Notification.Builder(context, channel) : new Notification.Builder(context);
    }

    /**
     * Shows the foreground notice; a null or empty name says nobody is logged on.
     */
    public void notifyFore(String name) {
        // A null or empty name shows the nobody text; otherwise the name fills the user text's
        // format.
        foreText = TextUtils.isEmpty(name) ? context.getString(R.string.notify_fore_nobody)
                : String.format(context.getString(R.string.notify_fore_user), name);
        enfore(true);
    }

    public void enfore(boolean isFore) {
        if (isFore) {
            Notification notice = builder(CHANNEL_FORE)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(context.getString(R.string.notify_fore_title))
                    .setContentText(foreText)
                    .setOngoing(true)
                    .build();
            service.startForeground(FORE_ID, notice);
        } else {
            // true also removes the foreground notice.
            service.stopForeground(true);
        }
    }

    public void notifyMessage(int id, String msgid, String body, String pkg, String activity,
                              boolean sound, boolean vibrate, boolean autoCancel) {
        String type = Helper.getJSONString(body, "type");
        String name = Helper.getJSONString(body, "name");
        String content = Helper.getJSONString(body, "content");
        Intent intent = new Intent();
        intent.setClassName(pkg, activity);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("B_N_MID", msgid);
        intent.putExtra("B_N_TYPE", type == null ? "" : type);
        intent.putExtra("B_N_MSGID", Helper.getJSONString(body, "id"));
        // The message id doubles as the request code, so each message keeps its own PendingIntent;
        // reusing an id with FLAG_UPDATE_CURRENT swaps in the newer extras.
        PendingIntent pending = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        int defaults = (sound ? Notification.DEFAULT_SOUND : 0) | (vibrate ? Notification.DEFAULT_VIBRATE : 0);
        // Either sound or vibrate picks the normal channel, neither picks the silent one; e.g.
        // sound true and vibrate false gives DEFAULT_SOUND and channel "message". From O the
        // channel's own settings apply instead of these defaults.
        Notification notice = builder((sound || vibrate) ? CHANNEL_MESSAGE : CHANNEL_SILENT)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(TextUtils.isEmpty(name) ? context.getString(R.string.app_name) : name)
                .setContentText(content == null ? "" : content)
                .setContentIntent(pending)
                .setAutoCancel(autoCancel)
                .setDefaults(defaults)
                .build();
        synchronized (messageIds) {
            messageIds.add(id);
        }
        // The id is recorded before posting, so a later clear covers it.
        manager.notify(id, notice);
    }

    public void clear() {
        synchronized (messageIds) {
            // Only notices posted through this instance are cancelled.
            for (Integer id : messageIds) {
                manager.cancel(id);
            }
            messageIds.clear();
        }
    }

    public void clearUp() {
        clear();
        // Also leaves the foreground state and removes its notice.
        service.stopForeground(true);
    }
}
