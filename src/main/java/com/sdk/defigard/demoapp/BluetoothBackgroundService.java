/*
 * Keeps a foreground service running that retries the link to the last saved Bluetooth device on a
 * timer. Each actual connect and every connected check goes to a DemoAppFragment, which a bound
 * client passes in through LocalBinder and setDemoAppFragment. onCreate loads the saved address,
 * registers an adapter on/off receiver and builds one Runnable. Start commands, that receiver and
 * the success callback then change isReconnecting and the attempt counter, which the Runnable
 * reads to decide whether to repost itself. Progress is shown by replacing the text of one ongoing
 * notification.
 */
package com.sdk.defigard.demoapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service for background Bluetooth connection management.
 * Handles automatic reconnection and maintains connection status.
 */
public class BluetoothBackgroundService extends Service {
    
    private static final String TAG = "BluetoothBackgroundService";
    /**
     * Channel created in onCreate; every notification this service builds is posted to it.
     */
    private static final String CHANNEL_ID = "bluetooth_background_channel";
    /**
     * One ID is shared by startForeground and updateNotification, so each status update replaces
     * the foreground notification rather than adding a second one.
     */
    private static final int NOTIFICATION_ID = 2;
    
    /**
     * Returned by onBind for every client; getService hands a caller in the same process the live
     * service instance.
     */
    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Null until a client calls setDemoAppFragment; while null, isBluetoothConnected reports false
     * and each attempt only logs a warning, yet still counts toward the limit.
     */
    private DemoAppFragment demoAppFragment;
    private SharedPreferences sharedPrefs;
    
    // Reconnection related
    private Handler reconnectHandler;
    private Runnable reconnectRunnable;
    /**
     * Null or empty means there is nothing to reconnect to; startReconnectionProcess and
     * shouldAttemptReconnection both return early on it.
     */
    private String lastDeviceAddress;
    private String lastDeviceName;
    /**
     * True while a retry chain is scheduled; startReconnectionProcess starts a new chain only when
     * it is false, and the Runnable reposts itself only while it is true.
     */
    private boolean isReconnecting = false;
    /**
     * Counts only runs that reached attemptReconnection in the current chain; runs where
     * shouldAttemptReconnection said no are not counted.
     */
    private int reconnectAttempts = 0;
    /**
     * With these values the first attempt runs 5 s after the start and later ones every 10 s, so
     * the tenth and last falls at 5 + 9 × 10 = 95 s.
     */
    private static final int MAX_RECONNECT_ATTEMPTS = 10;
    private static final long INITIAL_DELAY_MS = 5000; // 5 seconds
    private static final long RECONNECT_INTERVAL_MS = 10000; // 10 seconds
    
    // Bluetooth state receiver
    private BroadcastReceiver bluetoothStateReceiver;
    
    public class LocalBinder extends Binder {
        BluetoothBackgroundService getService() {
            return BluetoothBackgroundService.this;
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "BluetoothBackgroundService created");
        
        createNotificationChannel();
        // getDefaultAdapter returns null on hardware without Bluetooth; shouldAttemptReconnection
        // checks for that before each attempt.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        sharedPrefs = getSharedPreferences("bluetooth_prefs", Context.MODE_PRIVATE);
        // The main looper runs the retry Runnable on the same thread as onStartCommand and the
        // state receiver, so it never runs at the same time as them. The Runnable is built at the
        // end of onCreate, before any onStartCommand can post it.
        reconnectHandler = new Handler(Looper.getMainLooper());
        
        // Load last connected device info
        loadLastDeviceInfo();
        
        // Register Bluetooth state receiver
        setupBluetoothStateReceiver();
        
        // Initialize reconnection runnable
        initializeReconnection();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a sticky restart the intent is null, so it skips the action checks and takes the
        // default path at the end, which restarts the chain from the saved address.
        Log.d(TAG, "BluetoothBackgroundService started");
        
        // Handle control actions
        if (intent != null) {
            String action = intent.getAction();
            if ("STOP_RECONNECTION".equals(action)) {
                Log.d(TAG, "Received STOP_RECONNECTION action - disabling background reconnection");
                // This only cancels the chain: it neither calls startForeground nor stops the
                // service, and the receiver starts a new chain the next time Bluetooth turns on.
                stopReconnectionProcess();
                return START_STICKY;
            } else if ("START_BACKGROUND_MANAGEMENT".equals(action)) {
                Log.d(TAG, "Received START_BACKGROUND_MANAGEMENT action - taking over connection management");
                // This may be the first start, through startForegroundService.
                startForeground(NOTIFICATION_ID, buildNotification());
                
                // Update device info if provided - prioritize the address passed in intent
                String deviceAddress = intent.getStringExtra("device_address");
                String deviceName = intent.getStringExtra("device_name");
                // A null address keeps the address and name loaded from preferences; a non-null
                // address replaces both, even when the name extra is null.
                if (deviceAddress != null) {
                    lastDeviceAddress = deviceAddress;
                    lastDeviceName = deviceName;
                    // SharedPreferences treats a null value in putString as a removal, so a
                    // missing name is stored as absent and reloads later as "Unknown Device".
                    saveDeviceInfo(deviceAddress, deviceName);
                }
                
                // Start reconnection process
                startReconnectionProcess();
                
                // Update notification
                updateNotification("Managing connection in background");
                
                // The status text set above replaces the default text posted by startForeground,
                // because both use NOTIFICATION_ID; it is shown even if startReconnectionProcess
                // returned early.
                return START_STICKY;
            }
        }
        
        // Start foreground service with notification
        Notification notification = buildNotification();
        // Default path for a plain start or a sticky restart: go foreground first, then begin a
        // chain, which happens only if an address is saved and no connection is reported.
        startForeground(NOTIFICATION_ID, notification);
        
        // Start reconnection process
        startReconnectionProcess();
        
        return START_STICKY; // Restart if killed by system
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    
    @Override
    public void onDestroy() {
        // Both steps run before super.onDestroy; removing the queued Runnable keeps it from
        // running and updating the notification after the service is gone.
        Log.d(TAG, "BluetoothBackgroundService destroyed");
        
        // Stop reconnection process
        stopReconnectionProcess();
        
        // Unregister receiver - SAFELY
        unregisterBluetoothReceiver();
        
        super.onDestroy();
    }
    
    /**
     * Set the DemoAppFragment instance for reconnection callbacks
     */
    public void setDemoAppFragment(DemoAppFragment fragment) {
        // The reference is kept as given and never cleared here; reconnection and the connected
        // check use whichever fragment was set last.
        this.demoAppFragment = fragment;
        Log.d(TAG, "DemoAppFragment instance set for background reconnection");
    }
    
    /**
     * Load last connected device information from SharedPreferences
     */
    private void loadLastDeviceInfo() {
        // Missing keys give a null address, which turns reconnection off, and the placeholder
        // name.
        lastDeviceAddress = sharedPrefs.getString("last_device_address", null);
        lastDeviceName = sharedPrefs.getString("last_device_name", "Unknown Device");
        Log.d(TAG, "Loaded last device info - Address: " + lastDeviceAddress + ", Name: " + lastDeviceName);
    }
    
    /**
     * Save device information for future reconnections
     */
    private void saveDeviceInfo(String address, String name) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("last_device_address", address);
        editor.putString("last_device_name", name);
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // a later load in this process sees the new values.
        editor.apply();
        Log.d(TAG, "Saved device info - Address: " + address + ", Name: " + name);
    }
    
    /**
     * Setup Bluetooth state receiver to monitor Bluetooth on/off
     */
    private void setupBluetoothStateReceiver() {
        bluetoothStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // Falls back to ERROR when the extra is missing; that value and the TURNING_ON
                    // and TURNING_OFF states match no case and are ignored.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_ON:
                            Log.d(TAG, "Bluetooth turned ON - Starting reconnection");
                            // startReconnectionProcess keeps its own guards, so turning on with no
                            // saved address, a reported connection or a chain already running does
                            // nothing.
                            startReconnectionProcess();
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            Log.d(TAG, "Bluetooth turned OFF - Stopping reconnection");
                            // Turning off ends the chain and drops its queued run; the counter is
                            // reset only when a new chain starts.
                            stopReconnectionProcess();
                            break;
                    }
                }
            }
        };
        
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Android 13+ requires an explicit export flag when registering receivers
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(bluetoothStateReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(bluetoothStateReceiver, filter);
        }
    }
    
    /**
     * Initialize the reconnection runnable
     */
    private void initializeReconnection() {
        reconnectRunnable = new Runnable() {
            @Override
            public void run() {
                // When the check fails because Bluetooth is off, the attempt is skipped and not
                // counted, so the chain keeps polling every 10 s while isReconnecting stays true.
                if (shouldAttemptReconnection()) {
                    attemptReconnection();
                }
                
                // Schedule next attempt if needed
                if (isReconnecting && reconnectAttempts < MAX_RECONNECT_ATTEMPTS) {
                    // The counter is checked after the attempt. After the tenth attempt
                    // reconnectAttempts is 10, so the Runnable does not repost and the branch
                    // below ends the chain.
                    reconnectHandler.postDelayed(this, RECONNECT_INTERVAL_MS);
                } else if (reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) {
                    Log.w(TAG, "Max reconnection attempts reached. Stopping reconnection process.");
                    isReconnecting = false;
                }
            }
        };
    }
    
    /**
     * Start the reconnection process with initial delay
     */
    private void startReconnectionProcess() {
        if (lastDeviceAddress == null || lastDeviceAddress.isEmpty()) {
            Log.w(TAG, "No device address available for reconnection");
            return;
        }
        
        if (isBluetoothConnected()) {
            Log.d(TAG, "Device already connected. No reconnection needed.");
            return;
        }
        
        // A call while a chain is running returns without resetting the counter or delaying the
        // next run. After a chain ends by limit, success or stop, the next call starts again from
        // attempt zero.
        if (!isReconnecting) {
            Log.d(TAG, "Starting background Bluetooth reconnection process");
            isReconnecting = true;
            reconnectAttempts = 0;
            
            // Start reconnection with initial delay. An attempt still queued from an ended round
            // is dropped, so only one chain runs.
            reconnectHandler.removeCallbacks(reconnectRunnable);
            reconnectHandler.postDelayed(reconnectRunnable, INITIAL_DELAY_MS);
        }
    }
    
    /**
     * Stop the reconnection process
     */
    private void stopReconnectionProcess() {
        Log.d(TAG, "Stopping background Bluetooth reconnection process");
        isReconnecting = false;
        // Clearing the flag alone would still let a queued run fire once; removing it ends the
        // chain at once.
        reconnectHandler.removeCallbacks(reconnectRunnable);
    }
    
    /**
     * Check if we should attempt reconnection
     */
    private boolean shouldAttemptReconnection() {
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Log.d(TAG, "Bluetooth not available or disabled");
            return false;
        }
        
        // A reported connection also ends the chain, because the Runnable reposts only while
        // isReconnecting is true.
        if (isBluetoothConnected()) {
            Log.d(TAG, "Device already connected");
            isReconnecting = false;
            return false;
        }
        
        if (lastDeviceAddress == null || lastDeviceAddress.isEmpty()) {
            Log.w(TAG, "No device address for reconnection");
            return false;
        }
        
        return true;
    }
    
    /**
     * Attempt to reconnect to the last connected device
     */
    private void attemptReconnection() {
        // The counter rises before the connect, so an attempt that throws or finds no fragment
        // still uses one of the ten.
        reconnectAttempts++;
        Log.d(TAG, "Background reconnection attempt " + reconnectAttempts + "/" + MAX_RECONNECT_ATTEMPTS);
        
        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address; the catch
            // below logs it and the chain carries on.
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(lastDeviceAddress);
            if (device != null) {
                Log.d(TAG, "Attempting to reconnect to device: " + device.getName() + " (" + lastDeviceAddress + ")");
                
                // Delegate the actual reconnection to DemoAppFragment
                if (demoAppFragment != null) {
                    // Only the request is made here. Its outcome comes later through
                    // onConnectionSuccess or onConnectionFailure, or is seen by the next connected
                    // check.
                    demoAppFragment.attemptBackgroundReconnection(device);
                } else {
                    Log.w(TAG, "DemoAppFragment not available for background reconnection");
                }
                
                // Update notification
                updateNotification("Reconnecting... (Attempt " + reconnectAttempts + ")");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error during background reconnection attempt: " + e.getMessage());
        }
    }
    
    /**
     * Check if Bluetooth device is currently connected
     */
    private boolean isBluetoothConnected() {
        if (demoAppFragment != null) {
            return demoAppFragment.isBluetoothConnected();
        }
        // Without a fragment the service cannot tell, so it reports disconnected and lets attempts
        // go ahead.
        return false;
    }
    
    /**
     * Called when reconnection is successful
     */
    public void onConnectionSuccess() {
        Log.d(TAG, "Background reconnection successful!");
        // Any run already queued stays queued; when it fires it sees isReconnecting false and does
        // not repost, which ends the chain.
        isReconnecting = false;
        reconnectAttempts = 0;
        updateNotification("Device Connected - " + lastDeviceName);
    }
    
    /**
     * Called when reconnection fails
     */
    public void onConnectionFailure() {
        Log.d(TAG, "Background reconnection failed");
        // Leaves the counter and schedule alone; the next retry comes from the Runnable's own 10 s
        // timer, not from this call.
        updateNotification("Reconnection Failed - Retrying...");
    }
    
    /**
     * Safely unregister Bluetooth receiver
     */
    private void unregisterBluetoothReceiver() {
        if (bluetoothStateReceiver != null) {
            try {
                unregisterReceiver(bluetoothStateReceiver);
            } catch (IllegalArgumentException e) {
                // Receiver was already unregistered, ignore
            }
            // Nulling the field makes a second call do nothing, and the catch covers a receiver
            // that is already removed.
            bluetoothStateReceiver = null;
        }
    }
    
    /**
     * Create notification channel for background service
     */
    private void createNotificationChannel() {
        // Re-creating a channel with an existing ID on each onCreate keeps the importance and
        // other settings the user changed; only the name and description are updated.
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Bluetooth Background Service",
            NotificationManager.IMPORTANCE_LOW // Low importance for background service
        );
        channel.setDescription("Maintains Bluetooth connection in background");
        
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }
    
    /**
     * Build initial notification for foreground service
     */
    private Notification buildNotification() {
        return buildNotificationWithText("Monitoring Bluetooth Connection");
    }
    
    /**
     * Build notification with custom text
     */
    private Notification buildNotificationWithText(String text) {
        Intent notificationIntent = new Intent(this, ModernMainActivity.class);
        // Request code 0 with a ModernMainActivity intent matches the PendingIntent in
        // BootReceiver.createAutoStartNotification, because matching ignores extras and flags.
        // FLAG_UPDATE_CURRENT then applies the latest caller's extras to both. FLAG_IMMUTABLE is
        // required when targeting API 31 or higher.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent, 
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("ePCR Bluetooth Monitor")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true);
            
        return builder.build();
    }
    
    /**
     * Update notification with new text
     */
    private void updateNotification(String text) {
        Notification notification = buildNotificationWithText(text);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            // Same ID as startForeground, so this replaces the text of the ongoing foreground
            // notification in place.
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }
}
