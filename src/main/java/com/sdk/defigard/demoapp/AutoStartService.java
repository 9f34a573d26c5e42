/*
 * Handles each start command in one pass and then ends. It creates a low-importance notification
 * channel, goes to the foreground with a notification on it, opens ModernMainActivity in a new
 * task with auto_start set to true, and calls stopSelf.
 */
package com.sdk.defigard.demoapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.sdk.defigard.common.logger.Log;

/**
 * Foreground service that BootReceiver starts after boot: it opens the main screen with the
 * auto_start extra and stops itself.
 */
public class AutoStartService extends Service {
    private static final String TAG = "AutoStartService";
    private static final String CHANNEL_ID = "auto_start_service_channel";
    private static final int NOTIFICATION_ID = 1003;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // On Android 8 and later the notification below can be posted only on a channel that
        // exists, so the channel is created first.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Auto Start",
                NotificationManager.IMPORTANCE_LOW));
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Starting medical monitoring")
                .setSmallIcon(R.drawable.ic_launcher)
                .build());

        Intent launchIntent = new Intent(this, ModernMainActivity.class);
        // A service is not an activity, so starting an activity from it needs NEW_TASK.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.putExtra("auto_start", true);
        startActivity(launchIntent);
        Log.i(TAG, "Main screen opened after boot");

        stopSelf();
        // The service has already stopped itself, so the system is not asked to recreate it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
