package com.galvilio.strangers.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import logging.core.AppLog;

/**
 * Held by ChatNotification while the chat notification shows; it is also started, so that it
 * hears the task being removed and clears the notification, which would otherwise outlive the
 * app.
 */
public class ClearNotificationService extends Service {

    public static final int NOTIFICATION_ID = 1;

    public class LocalBinder extends Binder {
        public final ClearNotificationService service = ClearNotificationService.this;
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        AppLog.debug("onTaskRemoved");

        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        stopSelf();

        super.onTaskRemoved(rootIntent);
    }
}
