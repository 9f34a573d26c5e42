/*
 * Runs as a sticky foreground service with a silent, low-importance notification whose tap reopens
 * ModernMainActivity. A daemon thread also starts that activity every 10 s with reorder-to-front
 * flags to bring it back in front. onCreate registers the channel, which must exist before
 * onStartCommand posts the notification through startForeground. Each start command reposts the
 * notification but reuses a live monitoring thread. onDestroy interrupts that thread, which ends
 * its loop.
 */
package com.sdk.defigard.demoapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.sdk.defigard.common.logger.Log;

/**
 * ForegroundKeeperService - Foreground service that keeps the app in front
 * by periodically bringing ModernMainActivity to the foreground.
 */
public class ForegroundKeeperService extends Service {
    private static final String TAG = "ForegroundKeeperService";
    
    // Service constants
    private static final int NOTIFICATION_ID = 1001;
    /**
     * Used both when creating the channel and when building the notification, so the two must stay
     * the same.
     */
    private static final String CHANNEL_ID = "FOREGROUND_KEEPER_CHANNEL";
    /**
     * Time the thread sleeps before each bring-to-front start.
     */
    private static final long FOREGROUND_CHECK_INTERVAL_MS = 10000; // 10 seconds
    /** The one monitoring thread; onDestroy interrupts it. */
    private Thread monitoringThread;
    
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "ForegroundKeeperService created");
        createNotificationChannel();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "ForegroundKeeperService started");
        
        // Create notification and start foreground
        Notification notification = createNotification();
        // Every start command reuses NOTIFICATION_ID, so the notification is replaced rather than
        // duplicated.
        startForeground(NOTIFICATION_ID, notification);
        
        // Start periodic foreground monitoring
        startForegroundMonitoring();
        
        // A recreated sticky service may get a null intent. That is harmless here because the
        // intent is never read.
        return START_STICKY; // Restart if killed
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null; // No binding
    }
    
    @Override
    public void onDestroy() {
        Log.i(TAG, "ForegroundKeeperService destroyed");
        if (monitoringThread != null) {
            monitoringThread.interrupt();
        }
        super.onDestroy();
    }
    
    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Medical Monitoring Service",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Keeps medical monitoring app active");
        channel.setSound(null, null);
        channel.enableVibration(false);
        
        // A null manager skips the channel, and then the notification has no channel to post to.
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
            Log.i(TAG, "Notification channel created");
        }
    }
    
    private Notification createNotification() {
        Intent notificationIntent = new Intent(this, ModernMainActivity.class);
        // REORDER_TO_FRONT brings an existing ModernMainActivity forward instead of stacking a new
        // instance.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        
        // Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent across calls.
        // FLAG_IMMUTABLE stops receivers from altering the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent, 
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Medical Monitoring Active")
            .setContentText("Monitoring vital signs - tap to return to app")
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setSilent(true)
            .build();
    }
    
    private void startForegroundMonitoring() {
        // A later start command keeps the thread that is already running.
        if (monitoringThread != null && monitoringThread.isAlive()) {
            return;
        }
        // Create a background thread to periodically bring app to foreground
        monitoringThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Ends only on interrupt, which onDestroy sends. The first bring-to-front happens 10 s after start,
                // because the sleep comes first.
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        Thread.sleep(FOREGROUND_CHECK_INTERVAL_MS);
                        
                        // Bring ModernMainActivity to foreground periodically
                        Intent intent = new Intent(ForegroundKeeperService.this, ModernMainActivity.class);
                        // NEW_TASK is required when starting an activity from a service context.
                        // REORDER_TO_FRONT reuses the running instance, and NO_ANIMATION hides the
                        // switch.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        
                        Log.d(TAG, "Periodic foreground check - bringing app to front");
                        
                    } catch (InterruptedException e) {
                        Log.i(TAG, "Monitoring thread interrupted");
                        break;
                    } catch (Exception e) {
                        // Other failures, such as a refused activity start, are logged and the
                        // loop continues.
                        Log.w(TAG, "Error in foreground monitoring: " + e.getMessage());
                    }
                }
            }
        });
        
        // Daemon, so the thread does not keep the process alive on its own.
        monitoringThread.setDaemon(true);
        monitoringThread.start();
        Log.i(TAG, "Foreground monitoring thread started");
    }
}
