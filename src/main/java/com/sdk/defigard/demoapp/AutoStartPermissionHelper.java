/*
 * Static helpers that check and open the Android settings the app relies on to run after a reboot:
 * battery optimization exemption, drawing over other apps, and a vendor auto-start screen. The
 * check methods query PowerManager and Settings. The open and request methods start settings
 * activities, and some fall back to a broader screen when a launch fails: the battery exemption
 * request falls back to the optimization list, and the vendor screen falls back to the app details
 * page. showAutoStartPermissionDialog ties these together, building its text from the current
 * checks and routing its buttons to the launchers.
 */
package com.sdk.defigard.demoapp;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

/**
 * Helper class for managing auto-start permissions required for medical devices
 */
public class AutoStartPermissionHelper {
    private static final String TAG = "AutoStartPermissionHelper";
    
    /**
     * Check if any required auto-start permission is still missing
     */
    public static boolean needsAutoStartPermissions(Context context) {
        // isAutoStartEnabled returns a constant false, so this method returns true whatever the
        // other two checks report.
        return !isBatteryOptimizationDisabled(context) || 
               !canDrawOverlays(context) ||
               !isAutoStartEnabled(context);
    }
    
    /**
     * Check if battery optimization is disabled for the app
     */
    public static boolean isBatteryOptimizationDisabled(Context context) {
        // True means the system is ignoring battery optimizations for this package, that is, the
        // exemption is granted.
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }
    
    /**
     * Check if app can draw over other apps (SYSTEM_ALERT_WINDOW permission)
     */
    public static boolean canDrawOverlays(Context context) {
        return Settings.canDrawOverlays(context);
    }
    
    /**
     * Check if auto-start is enabled (generic check)
     */
    public static boolean isAutoStartEnabled(Context context) {
        // This is vendor-specific and may not be detectable programmatically
        // Most manufacturers don't provide APIs to check auto-start status
        // We assume it needs to be enabled manually
        return false;
    }
    
    /**
     * Request to disable battery optimization
     */
    public static void requestBatteryOptimizationExemption(Context context) {
        try {
            Intent intent = new Intent();
            // Asks the system for a direct exemption prompt for the package named in the package:
            // URI. If that launch throws, the catch opens the general optimization list instead.
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
            Log.d(TAG, "Requesting battery optimization exemption");
        } catch (Exception e) {
            Log.e(TAG, "Failed to request battery optimization exemption: " + e.getMessage());
            // Fallback to general settings
            openBatteryOptimizationSettings(context);
        }
    }
    
    /**
     * Open battery optimization settings page
     */
    public static void openBatteryOptimizationSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            context.startActivity(intent);
            Log.d(TAG, "Opening battery optimization settings");
        } catch (Exception e) {
            Log.e(TAG, "Failed to open battery optimization settings: " + e.getMessage());
        }
    }
    
    /**
     * Request permission to draw over other apps
     */
    public static void requestSystemAlertWindowPermission(Context context) {
        try {
            // Opens the overlay permission screen for this package. A failure is only logged, with
            // no fallback screen.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
            Log.d(TAG, "Requesting system alert window permission");
        } catch (Exception e) {
            Log.e(TAG, "Failed to request system alert window permission: " + e.getMessage());
        }
    }
    
    /**
     * Show dialog explaining auto-start permissions
     */
    public static void showAutoStartPermissionDialog(Context context) {
        // The text reflects the permission state when the dialog is built and does not change
        // while the dialog is open.
        String message = buildPermissionMessage(context);
        
        // The dialog is not cancelable, so back or an outside tap won't dismiss it; the user must
        // pick Open Settings, Battery Settings or Skip, and Skip only logs.
        new AlertDialog.Builder(context)
                .setTitle("DGT7 Auto-Start Setup")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(message)
                .setPositiveButton("Open Settings", (dialog, which) -> {
                    openAutoStartSettings(context);
                })
                .setNeutralButton("Battery Settings", (dialog, which) -> {
                    requestBatteryOptimizationExemption(context);
                })
                .setNegativeButton("Skip", (dialog, which) -> {
                    Log.d(TAG, "User skipped auto-start permission setup");
                })
                .setCancelable(false)
                .show();
    }
    
    /**
     * Build descriptive message about required permissions
     */
    private static String buildPermissionMessage(Context context) {
        StringBuilder message = new StringBuilder();
        message.append("For DGT7 to auto-start after device reboot and maintain medical device connections, please enable:\n\n");
        
        // Only the two checkable items depend on state; the auto-start and background lines are
        // always listed.
        if (!isBatteryOptimizationDisabled(context)) {
            message.append("• Battery Optimization: DISABLE for DGT7\n");
        }
        
        if (!canDrawOverlays(context)) {
            message.append("• Display over other apps: ENABLE for DGT7\n");
        }
        
        message.append("• Auto-start/Auto-launch: ENABLE for DGT7\n");
        message.append("• Background app refresh: ENABLE for DGT7\n");
        
        message.append("\nThese settings ensure reliable medical device monitoring after system restart.");
        
        return message.toString();
    }
    
    /**
     * Open manufacturer-specific auto-start settings
     */
    public static void openAutoStartSettings(Context context) {
        // Lowercased so a value such as Xiaomi or HUAWEI matches the lowercase cases. Redmi shares
        // the Xiaomi screen, and Honor shares the Huawei one.
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        Intent intent;
        
        try {
            switch (manufacturer) {
                case "xiaomi":
                case "redmi":
                    intent = new Intent();
                    intent.setComponent(new ComponentName("com.miui.securitycenter",
                            "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                    break;
                case "oppo":
                    intent = new Intent();
                    intent.setComponent(new ComponentName("com.coloros.safecenter",
                            "com.coloros.safecenter.permission.startup.FakeActivity"));
                    break;
                case "vivo":
                    intent = new Intent();
                    intent.setComponent(new ComponentName("com.vivo.permissionmanager",
                            "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
                    break;
                case "huawei":
                case "honor":
                    intent = new Intent();
                    intent.setComponent(new ComponentName("com.huawei.systemmanager",
                            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
                    break;
                case "samsung":
                    intent = new Intent();
                    intent.setComponent(new ComponentName("com.samsung.android.lool",
                            "com.samsung.android.sm.ui.battery.BatteryActivity"));
                    break;
                default:
                    // Generic application settings
                    intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + context.getPackageName()));
                    break;
            }
            
            // startActivity throws when the named vendor component is absent, and the catch then
            // opens the app details page. Unlisted manufacturers go straight to that page.
            context.startActivity(intent);
            Log.d(TAG, "Opened auto-start settings for " + manufacturer);
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to open auto-start settings for " + manufacturer + ": " + e.getMessage());
            // Fallback to general application settings
            openApplicationSettings(context);
        }
    }
    
    /**
     * Open general application settings
     */
    public static void openApplicationSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
            Log.d(TAG, "Opened application settings");
        } catch (Exception e) {
            Log.e(TAG, "Failed to open application settings: " + e.getMessage());
        }
    }
    
    /**
     * Test auto-start functionality (for debugging)
     */
    public static void testAutoStart(Context context) {
        Log.d(TAG, "Testing auto-start functionality");
        
        // Send test broadcast
        Intent testIntent = new Intent(context, BootReceiver.class);
        testIntent.setAction("com.sdk.defigard.demoapp.TEST_BOOT");
        context.sendBroadcast(testIntent);
        
        Log.d(TAG, "Test boot broadcast sent");
    }
}
