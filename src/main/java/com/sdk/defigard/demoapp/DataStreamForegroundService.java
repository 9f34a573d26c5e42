package com.sdk.defigard.demoapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.sdk.defigard.demoapp.services.DataStreamingService;

public class DataStreamForegroundService extends Service {
    private static final String TAG = "DataStreamForegroundService";
    private static final String CHANNEL_ID = "data_stream_channel";
    /**
     * Must be non-zero for startForeground; it is also the ID under which the notification is
     * replaced.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Reaches the receiver only from this app, since it is registered as not exported.
     */
    public static final String ACTION_DISCONNECT = "com.sdk.defigard.demoapp.action.DISCONNECT";

    private BroadcastReceiver controlReceiver;

    // Binder for client communication
    private final IBinder binder = new LocalBinder();

    // Reference to the service that manages data streaming
    private DataStreamingService dataStreamingService;

    // Local binder class
    public class LocalBinder extends Binder {
        /**
         * Package-private, so only clients in this package can reach the service instance through
         * the binder.
         */
        DataStreamForegroundService getService() {
            return DataStreamForegroundService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Service created");
        createNotificationChannel();

        controlReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                if (ACTION_DISCONNECT.equals(intent.getAction())) {
                    Log.d(TAG, "Received ACTION_DISCONNECT broadcast");
                    performDisconnect("Broadcast disconnect request");
                    stopSelf();
                }
            }
        };

        IntentFilter filter = new IntentFilter(ACTION_DISCONNECT);
        // Both branches register as not exported; the platform flag exists from API 33, and
        // older versions require a signature permission the manifest declares, as ContextCompat does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(controlReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(controlReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Service started");

        // Create the notification that makes this a foreground service
        Notification notification = buildNotification();
        // Runs on every start command, reposting the same notification under one ID; the system
        // requires this soon after startForegroundService.
        startForeground(NOTIFICATION_ID, notification);

        // If service is killed, the system restarts it (possibly with a null intent)
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Service onDestroy - Sending offline status");
        // Runs before unregistering, and may repeat a disconnect already made by the broadcast or
        // onTaskRemoved path, since both then call stopSelf.
        performDisconnect("Service destroy");
        unregisterControlReceiver();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only called when the app is swiped away (not minimized or screen locked)
        Log.d(TAG, "Task removed - App swiped away or closed");
        performDisconnect("Task removed");
        stopSelf();

        super.onTaskRemoved(rootIntent);
    }

    // Method to set the DataStreamingService instance
    public void setDataStreamingService(DataStreamingService service) {
        this.dataStreamingService = service;
        Log.d(TAG, "DataStreamingService instance set");
    }

    // Method to get the DataStreamingService instance
    public DataStreamingService getDataStreamingService() {
        return dataStreamingService;
    }

    /**
     * dataStreamingService is null until setDataStreamingService is called; until then the request
     * is only logged.
     */
    private void performDisconnect(String reason) {
        if (dataStreamingService != null) {
            Log.d(TAG, "Disconnect requested (" + reason + ")");
            dataStreamingService.disconnect();
        } else {
            Log.d(TAG, "Disconnect requested (" + reason + ") but dataStreamingService is null");
        }
    }

    private void unregisterControlReceiver() {
        if (controlReceiver != null) {
            // Unregistering twice throws IllegalArgumentException; nulling the field makes later
            // calls no-ops.
            try {
                unregisterReceiver(controlReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            controlReceiver = null;
        }
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel for Android O+
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Data Streaming Service",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Monitors patient data streaming");

        // Creating an existing channel again keeps the user's importance setting; only name and
        // description are updated.
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification() {
        // Build the notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("ePCR Monitor Active")
                .setContentText("Streaming patient monitor data")
                .setSmallIcon(R.drawable.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true); // This makes it an ongoing notification that can't be dismissed by swiping

        return builder.build();
    }
}
