/*
 * Keeps two notifications in step with message counts read from the combined SMS and MMS provider:
 * one for unread inbox messages and one for failed ones. Both go through updateNotification, which
 * counts the matching rows and either posts the notification under its fixed id or cancels it when
 * the count is zero. The unread update runs on a new thread, while the failed update queries on
 * the caller's thread.
 */
package com.zenletor.mmsfolder.transaction;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zenletor.mmsfolder.R;

/**
 * The status bar notifications of unread and of failed messages.
 */
public class MessagingNotification {

    public static final int NOTIFICATION_ID = 239;
    public static final int MESSAGE_FAILED_NOTIFICATION_ID = 240;

    private static final String CHANNEL_ID = "messages";
    private static final Uri sAllMessageUri = Uri.parse("content://mms-sms/complete-conversations");

    public static void cancelNotification(Context context, int notificationId) {
        context.getSystemService(NotificationManager.class).cancel(notificationId);
    }

    /**
     * Posts the new-message notification with the count of unread inbox messages, or cancels it
     * when there is none; the count is read off the UI thread.
     */
    public static void nonBlockingUpdateNewMessageIndicator(final Context context,
            boolean isNew, boolean isStatusMessage) {
        new Thread() {
            @Override
            public void run() {
                // Matches rows with type 1 or msg_box 1 whose read flag is 0, so SMS and MMS are
                // counted together.
                updateNotification(context, NOTIFICATION_ID,
                        "(type=? or msg_box=?) and read=?", new String[] {"1", "1", "0"},
                        R.string.notification_multiple_title, R.string.notification_multiple);
            }
        }.start();
    }

    /** Posts the failed-messages notification with their count, or cancels it. */
    public static void updateSendFailedNotification(Context context) {
        updateNotification(context, MESSAGE_FAILED_NOTIFICATION_ID, "type=?", new String[] {"5"},
                R.string.notification_failed_multiple_title, R.string.notification_failed_multiple);
    }

    private static void updateNotification(Context context, int notificationId, String selection,
            String[] selectionArgs, int titleId, int textId) {
        // Stays 0 when the query returns null, which cancels the notification.
        int count = 0;
        Cursor cursor = context.getContentResolver().query(sAllMessageUri,
                new String[] {"_id"}, selection, selectionArgs, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        // A zero count cancels rather than posts, so reading the last unread message also removes
        // its notification.
        if (count == 0) {
            cancelNotification(context, notificationId);
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists adds no second channel, so this can run
        // before every post.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.app_label), NotificationManager.IMPORTANCE_DEFAULT));
        // Reusing notificationId replaces the earlier notification; the count fills the text
        // resource's placeholder, so 3 matching rows show 3.
        manager.notify(notificationId, new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_sms_mms_delivered)
                .setContentTitle(context.getString(titleId))
                .setContentText(context.getString(textId, count))
                .build());
    }
}
