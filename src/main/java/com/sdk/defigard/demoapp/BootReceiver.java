/*
 * Reacts to boot, quick-boot, package-replaced and an in-app test broadcast by trying to bring
 * ModernMainActivity up again without user input. On API 35 and later it posts a high-importance
 * notification, sets a 30 s exact alarm and, when device admin is active, starts the activity at
 * once, all inside onReceive. Older versions move the work to a background thread kept alive by
 * goAsync. That thread waits 15 s, then tries a direct start, AutoStartService and a tap-to-open
 * notification in turn, stopping at the first that does not throw. Each step catches and logs its
 * own exceptions.
 */
package com.sdk.defigard.demoapp;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Date;

/**
 * Boot Receiver for DGT7 Medical Device with Android 15+ handling
 * Handles system boot and package updates to auto-start the application when device powers on
 */
public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        // Enhanced logging for debugging
        Log.i(TAG, "=== DGT7 BOOT RECEIVER TRIGGERED ===");
        Log.i(TAG, "Action: " + action);
        Log.i(TAG, "Time: " + new Date().toString());
        Log.i(TAG, "Package: " + context.getPackageName());
        Log.i(TAG, "Android Version: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        
        // Also print to stdout
        System.out.println("BootReceiver: === DGT7 BOOT RECEIVER TRIGGERED === Action: " + action + " API: " + Build.VERSION.SDK_INT);
        
        // QUICKBOOT_POWERON is matched as a plain string because Intent defines no constant for
        // it; TEST_BOOT is the action sent by testBootReceiver, so a manual test runs the same
        // path as a real boot.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || 
            Intent.ACTION_MY_PACKAGE_REPLACED.equals(action) ||
            "android.intent.action.QUICKBOOT_POWERON".equals(action) ||
            "com.sdk.defigard.demoapp.TEST_BOOT".equals(action)) {
            
            Log.i(TAG, "Valid boot action detected - initiating DGT7 auto-start sequence");
            System.out.println("BootReceiver: Valid boot action detected - Android " + Build.VERSION.RELEASE + " auto-start");
            
            // VANILLA_ICE_CREAM is API 35; at that level and above the notification-and-alarm path
            // runs, and below it the delayed thread path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                // Android 15+ specific handling
                initiateAndroid15AutoLaunch(context);
            } else {
                // Legacy handling for older versions
                initiateLegacyAutoLaunch(context);
            }
            
        } else {
            Log.w(TAG, "Unknown or invalid action: " + action);
        }
    }
    
    private void initiateAndroid15AutoLaunch(Context context) {
        Log.i(TAG, "=== ANDROID 15+ AUTO-LAUNCH SEQUENCE ===");
        System.out.println("BootReceiver: Initiating Android 15+ auto-launch sequence");
        
        // All three steps run regardless of each other, so ModernMainActivity may be started directly,
        // again by the alarm after 30 s, and again from the notification. The extras
        // android_15_launch, notification_launch and device_admin_launch tell these apart. Each
        // step catches its own exceptions, so one failure does not stop the next.
        try {
            // Method 1: Create interactive notification
            createInteractiveAutoStartNotification(context);
            
            // Method 2: Schedule delayed launch via AlarmManager
            scheduleDelayedLaunch(context);
            
            // Method 3: Try direct launch when device admin is enabled
            if (DGT7DeviceAdminReceiver.isDeviceAdminEnabled(context)) {
                // Depends on DGT7DeviceAdminReceiver reporting an active admin; without one, this
                // path relies on the notification and the alarm alone.
                startDeviceAdminLaunch(context);
            }
            
            // Reached even when steps failed, because each step catches its own errors; only an
            // exception from the admin check itself lands in the catch below.
            Log.i(TAG, "Android 15+ auto-launch sequence initiated successfully");
            
        } catch (Exception e) {
            Log.e(TAG, "Android 15+ auto-launch failed: " + e.getMessage(), e);
        }
    }
    
    private void initiateLegacyAutoLaunch(Context context) {
        Log.i(TAG, "=== LEGACY AUTO-LAUNCH SEQUENCE ===");
        System.out.println("BootReceiver: Initiating legacy auto-launch sequence");
        
        // goAsync keeps the broadcast, and with it the process, alive until this thread finishes.
        final PendingResult pendingResult = goAsync();
        // Use background thread to avoid blocking system boot
        new Thread(() -> {
            try {
                Log.d(TAG, "Waiting for system stability before launching app...");
                System.out.println("BootReceiver: Waiting for system stability before launching app...");
                // The 15 s pause comes before any launch method, so all three below start at least
                // 15 s after the broadcast; an interrupt jumps straight to the catch and then
                // finish.
                Thread.sleep(15000); // Wait 15 seconds for system to stabilize
                
                // Records whether an earlier method got through without throwing; each later
                // method runs only while it is false.
                boolean launchSuccess = false;
                
                // Method 1: Direct activity launch with device admin or overlay permission
                if (DGT7DeviceAdminReceiver.isDeviceAdminEnabled(context) || 
                    Settings.canDrawOverlays(context)) {
                    
                    // Tried only with an active device admin or overlay permission; with neither,
                    // this block is skipped and the service is tried next.
                    try {
                        Intent launchIntent = new Intent(context, ModernMainActivity.class);
                        // NEW_TASK is required because a receiver's context is not an activity;
                        // CLEAR_TOP with SINGLE_TOP reuses a ModernMainActivity already at the top
                        // instead of stacking another.
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        launchIntent.putExtra("auto_start", true);
                        // Tells the activity whether the admin, rather than the overlay permission
                        // alone, allowed this launch.
                        launchIntent.putExtra("device_admin_boot", DGT7DeviceAdminReceiver.isDeviceAdminEnabled(context));
                        
                        context.startActivity(launchIntent);
                        launchSuccess = true;
                        Log.d(TAG, "Direct activity launch successful (device admin/overlay permission)");
                        System.out.println("BootReceiver: Direct activity launch successful with admin privileges");
                        
                    } catch (Exception e) {
                        Log.w(TAG, "Direct activity launch failed: " + e.getMessage());
                    }
                }
                
                // Method 2: Start AutoStartService in the foreground
                if (!launchSuccess) {
                    try {
                        Intent serviceIntent = new Intent(context, AutoStartService.class);
                        // startForegroundService requires AutoStartService to call startForeground
                        // within the system time limit; success here only means the start request
                        // did not throw.
                        context.startForegroundService(serviceIntent);
                        launchSuccess = true;
                        Log.d(TAG, "AutoStartService started successfully");
                        System.out.println("BootReceiver: AutoStartService started successfully");
                        
                    } catch (Exception e) {
                        Log.w(TAG, "AutoStartService failed: " + e.getMessage());
                    }
                }
                
                // Method 3: Fallback - create notification for user to tap
                if (!launchSuccess) {
                    // createAutoStartNotification catches its own errors, so a failure there is
                    // only logged inside it.
                    createAutoStartNotification(context);
                    Log.d(TAG, "Created fallback notification for auto-start");
                    System.out.println("BootReceiver: Created fallback notification");
                }
                
                Log.d(TAG, "DGT7 app launched successfully after boot (delayed)");
                System.out.println("BootReceiver: DGT7 app launched successfully after boot (delayed)");
                
            } catch (Exception e) {
                Log.e(TAG, "Failed to launch DGT7 app after boot: " + e.getMessage(), e);
                System.out.println("BootReceiver: Failed to launch DGT7 app after boot: " + e.getMessage());
                e.printStackTrace();
            } finally {
                // finish runs on every path, including an interrupted sleep, so the held broadcast
                // is always released.
                pendingResult.finish();
            }
        }).start();
    }
    
    private void scheduleDelayedLaunch(Context context) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent launchIntent = new Intent(context, ModernMainActivity.class);
            launchIntent.putExtra("auto_start", true);
            launchIntent.putExtra("android_15_launch", true);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
            // Request code 12345 keeps this PendingIntent apart from the notification's 54321 and
            // the code 0 used elsewhere, so FLAG_UPDATE_CURRENT on one never rewrites the extras
            // of another.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 12345, launchIntent, 
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            
            // Schedule for 30 seconds from now
            long triggerTime = System.currentTimeMillis() + 30000;
            
            // RTC_WAKEUP uses wall-clock time and wakes the device, so the alarm fires 30 s after
            // this call even in Doze. If the app lacks the exact-alarm permission on Android 12 or
            // later, this throws SecurityException, which the catch logs.
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, 
                triggerTime, 
                pendingIntent
            );
            
            Log.i(TAG, "Scheduled delayed launch via AlarmManager");
            System.out.println("BootReceiver: Scheduled delayed launch via AlarmManager");
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to schedule delayed launch: " + e.getMessage());
        }
    }
    
    private void startDeviceAdminLaunch(Context context) {
        try {
            Log.i(TAG, "Attempting device admin launch");
            
            Intent launchIntent = new Intent(context, ModernMainActivity.class);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchIntent.putExtra("auto_start", true);
            launchIntent.putExtra("device_admin_launch", true);
            
            // By this point the notification and the alarm are already set up, so a failure here
            // leaves those two routes in place.
            context.startActivity(launchIntent);
            Log.i(TAG, "Device admin launch successful");
            
        } catch (Exception e) {
            Log.w(TAG, "Device admin launch failed: " + e.getMessage());
        }
    }
    
    private void createInteractiveAutoStartNotification(Context context) {
        try {
            NotificationManager notificationManager = 
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            
            String channelId = "dgt7_auto_start_android15";
            NotificationChannel channel = new NotificationChannel(
                channelId, 
                "DGT7 Auto-Start (Android 15)", 
                NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Medical device auto-start for Android 15");
            channel.enableVibration(true);
            channel.setShowBadge(true);
            // The channel must exist before notify on API 26 and later; creating it on every boot
            // is harmless because an existing channel keeps the user's settings.
            notificationManager.createNotificationChannel(channel);
            
            // Create intent to launch the app when user taps notification
            Intent launchIntent = new Intent(context, ModernMainActivity.class);
            launchIntent.putExtra("auto_start", true);
            launchIntent.putExtra("notification_launch", true);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
            // One PendingIntent serves the tap, the action button and the full-screen intent, so
            // all three open the activity with notification_launch set.
            PendingIntent launchPendingIntent = PendingIntent.getActivity(
                context, 54321, launchIntent, 
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("\ud83c\udfe5 DGT7 Medical Monitor")
                .setContentText("Tap to start medical monitoring after boot")
                .setStyle(new NotificationCompat.BigTextStyle()
                    .bigText("DGT7 Medical Monitor is ready to start after system boot.\n\nAndroid 15 requires manual activation.\nTap here to launch medical monitoring."))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setOngoing(false)
                .setContentIntent(launchPendingIntent)
                .addAction(android.R.drawable.ic_media_play, "Start Medical Monitor", launchPendingIntent);
            
            // Make it more prominent with a full-screen intent
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // A full-screen intent lets the system show the launch target at once, for example
                // over the lock screen, instead of only a heads-up banner.
                builder.setFullScreenIntent(launchPendingIntent, true);
            }
            
            // ID 98765 differs from the 1001 used in createAutoStartNotification, so the two boot
            // notifications never replace each other.
            notificationManager.notify(98765, builder.build());
            Log.i(TAG, "Interactive auto-start notification created for Android 15");
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to create interactive notification: " + e.getMessage());
        }
    }

    /**
     * Create a notification that the user can tap to launch the app
     */
    private static void createAutoStartNotification(Context context) {
        try {
            NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            
            String channelId = "dgt7_auto_start";
            NotificationChannel channel = new NotificationChannel(
                channelId, 
                "DGT7 Auto Start", 
                NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Auto-start notifications for DGT7 app");
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
            
            // Create intent to launch the app
            Intent launchIntent = new Intent(context, ModernMainActivity.class);
            launchIntent.putExtra("auto_start", true);
            // setFlags replaces any flags already on the intent rather than adding to them.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
            PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0, launchIntent, 
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            
            NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("DGT7 Auto-Start Ready")
                .setContentText("Tap to open DGT7 and connect to your device")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOngoing(false)
                .setDefaults(NotificationCompat.DEFAULT_ALL);
                
            // DEFAULT_ALL asks for the default sound, vibration and lights, though on API 26 and
            // later the channel's settings decide these.
            notificationManager.notify(1001, notificationBuilder.build());
            Log.d(TAG, "Auto-start notification created successfully");
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to create auto-start notification: " + e.getMessage(), e);
        }
    }
    
    /**
     * Send a test boot broadcast
     */
    public static void testBootReceiver(Context context) {
        Log.d(TAG, "Test boot receiver called");
        Intent testIntent = new Intent("com.sdk.defigard.demoapp.TEST_BOOT");
        // Implicit broadcasts do not reach manifest receivers from Android 8 on.
        testIntent.setPackage(context.getPackageName());
        // Runs the receiver's full boot path on this device, including its notifications, its
        // alarm and its launches.
        context.sendBroadcast(testIntent);
    }
}
