/*
 * Shows an ongoing notification that brings the chat activity back, tied to the lifetime of
 * ClearNotificationService. The constructor builds it once, taking the title from the activity and
 * choosing the icon from the chat type: 1 gets the video icon and any other value the text icon.
 * showNotification binds to and starts the service, and the notification is posted only when the
 * binding connects. cancelNotification stops and unbinds the service if showing and then cancels
 * the notification. The isShowing flag keeps the bind and unbind calls paired.
 */
package com.galvilio.strangers.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.galvilio.strangers.App;
import com.galvilio.strangers.services.ClearNotificationService;
import com.lovepiyuapps.livechat.R;

import logging.core.AppLog;

public class ChatNotification {
    private Activity activity;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;
    private boolean isShowing = false;
    private Intent contentIntent;
    private ServiceConnection connection;

    public ChatNotification(Activity activity) {
        this.activity = activity;
        notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);

        builder = new NotificationCompat.Builder(activity)
            .setContentTitle(activity.getTitle())
            .setContentText(activity.getResources().getString(R.string.notification))
            .setSmallIcon(((App)activity.getApplication()).getChatSession().getChatConfig().getChatType() == 1
                ? R.drawable.icon_message_video : R.drawable.icon_message_text)
            .setLargeIcon(BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher))
            .setOngoing(true);

        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of this activity, clearing
        // anything above it, instead of stacking a new copy.
        contentIntent = new Intent(activity, activity.getClass());
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, contentIntent, 0);
        builder.setContentIntent(pendingIntent);

        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                ((ClearNotificationService.LocalBinder)service).service.startService(new Intent(ChatNotification.this.activity, ClearNotificationService.class));
                // Posting here, under the service's NOTIFICATION_ID, means the notification
                // appears only after the bind completes. cancelNotification then removes it by
                // that same id.
                notificationManager.notify(ClearNotificationService.NOTIFICATION_ID, builder.build());
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
            }
        };
    }

    public void showNotification() {
        // While a notification is showing, repeated calls do nothing, so the connection is bound
        // at most once per show and cancel cycle.
        if (!isShowing) {
            isShowing = true;
            activity.bindService(new Intent(activity, ClearNotificationService.class), connection, Context.BIND_AUTO_CREATE);
            activity.startService(new Intent(activity, ClearNotificationService.class));
            AppLog.log("createNotification");
        }
    }

    public void cancelNotification() {
        AppLog.log("cancelNotification");
        if (isShowing) {
            activity.stopService(new Intent(activity, ClearNotificationService.class));
            // unbindService needs the same connection that was bound in showNotification. Calling
            // it when not bound throws, and the isShowing check prevents that.
            activity.unbindService(connection);
            isShowing = false;
        }

        // This cancel runs even when isShowing is false, so a notification left with this id is
        // still removed.
        notificationManager.cancel(ClearNotificationService.NOTIFICATION_ID);
    }
}
