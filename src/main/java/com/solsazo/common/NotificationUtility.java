/*
 * Shows one ongoing, low-importance notification naming the list being synced, under a fixed id,
 * so each call replaces the previous one; cancelSyncNotification removes it by the same id. From
 * API 26 the "sync" channel is created before each notification, since notifications there need a
 * channel, and creating an existing channel again keeps it.
 */
package com.solsazo.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * The status-bar notification shown while a list is uploaded during a sync.
 */
public class NotificationUtility {
    /**
     * The id shared by showSyncNotification and cancelSyncNotification, so cancel removes
     * whichever list is shown.
     */
    private static final int SYNC_NOTIFICATION_ID = 1;
    private static final String SYNC_CHANNEL_ID = "sync";
    private Context context;
    private NotificationManager notificationManager;

    public NotificationUtility(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Called on the sync worker thread; a new list replaces the previous one in the same
     * notification.
     */
    public void showSyncNotification(String listName) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager.createNotificationChannel(new NotificationChannel(SYNC_CHANNEL_ID,
                    context.getString(R.string.commonLabelSyncChannel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, SYNC_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // setOngoing keeps the user from swiping it away, so it stays until
        // cancelSyncNotification.
        builder.setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(context.getString(R.string.appName))
                .setContentText(context.getString(R.string.commonMessageSyncingList, listName))
                .setOngoing(true);
        notificationManager.notify(SYNC_NOTIFICATION_ID, builder.build());
    }

    public void cancelSyncNotification() {
        notificationManager.cancel(SYNC_NOTIFICATION_ID);
    }
}
