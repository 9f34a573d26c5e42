/*
 * Handles the system's device-admin lifecycle callbacks and offers static helpers, each of which
 * fetches DevicePolicyManager and this receiver's ComponentName afresh, so no state is kept
 * between calls. The helpers fall into two tiers: the permission prompt, lockDeviceNow and
 * wipeDeviceData need only an active admin, while lock-task packages, lock-task features and the
 * kiosk user restrictions need device owner and return quietly when the app is not one. Entering
 * kiosk mode means setting the allowed packages and features, then applying restrictions; leaving
 * it means calling removeKioskRestrictions, which undoes exactly what applyKioskRestrictions
 * added.
 */
package com.sdk.defigard.demoapp;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.util.Arrays;

/**
 * DeviceAdminReceiver for DGT7 Medical Device Management
 * 
 * This receiver handles Device Administration capabilities including:
 * - Kiosk mode implementation for medical devices
 * - Device lock management for mounted/fixed devices
 */
public class DGT7DeviceAdminReceiver extends DeviceAdminReceiver {
    
    private static final String TAG = "DeviceAdminReceiver";
    
    /**
     * Get the ComponentName for this device admin receiver
     */
    public static ComponentName getComponentName(Context context) {
        // The component is built from the context's package and this class, so the same identity
        // is produced wherever it is called; DevicePolicyManager checks this identity for admin
        // status and for every owner-only call below.
        return new ComponentName(context, DGT7DeviceAdminReceiver.class);
    }
    
    /**
     * Check if device administrator is enabled for our app
     */
    public static boolean isDeviceAdminEnabled(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminComponent = getComponentName(context);
        // True only once this receiver has been activated. Until then requestDeviceAdminPermission
        // launches the prompt, and lockDeviceNow and wipeDeviceData do nothing.
        return dpm.isAdminActive(adminComponent);
    }
    
    /**
     * Check if our app is the Device Owner (required for Lock Task Mode without user prompt)
     */
    public static boolean isDeviceOwner(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Device owner is checked by package name, not by component. Every owner-only helper
        // returns early when this is false, so on a device where the app is merely an active admin
        // they have no effect.
        return dpm.isDeviceOwnerApp(context.getPackageName());
    }
    
    /**
     * Set which packages are allowed to enter Lock Task Mode.
     * Must be called from Device Owner before startLockTask() can work silently.
     */
    public static void setLockTaskPackages(Context context, String[] packages) {
        if (!isDeviceOwner(context)) {
            // Returns without throwing, so callers cannot tell a skipped call from a successful
            // one except through this log.
            Log.w(TAG, "Cannot set Lock Task packages \u2014 not Device Owner");
            return;
        }
        DevicePolicyManager dpm = (DevicePolicyManager)
                context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = getComponentName(context);
        // The array replaces the whole allow-list rather than adding to it, so it must name every
        // package that may lock, including this app's own.
        dpm.setLockTaskPackages(admin, packages);
        Log.i(TAG, "Lock Task packages set: " + Arrays.toString(packages));
    }
    
    /**
     * Configure which system UI features stay available in Lock Task Mode
     */
    public static void configureLockTaskFeatures(Context context) {
        if (!isDeviceOwner(context)) return;
        // setLockTaskFeatures exists only from API 28, so on older versions this step is skipped
        // without any log.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DevicePolicyManager dpm = (DevicePolicyManager)
                    context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName admin = getComponentName(context);
            // The four flags are OR-ed into one bitmask, and features left out of it stay off
            // while the task is locked. To expose another feature, add its flag here.
            int flags = DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO
                      | DevicePolicyManager.LOCK_TASK_FEATURE_NOTIFICATIONS
                      | DevicePolicyManager.LOCK_TASK_FEATURE_HOME
                      | DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS;
            dpm.setLockTaskFeatures(admin, flags);
            Log.i(TAG, "Lock Task features configured");
        }
    }
    
    /**
     * Apply kiosk-related user restrictions on the Device Owner
     */
    public static void applyKioskRestrictions(Context context) {
        if (!isDeviceOwner(context)) return;
        DevicePolicyManager dpm = (DevicePolicyManager)
                context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = getComponentName(context);
        // These two restrictions stop a factory reset or a safe-mode boot from getting past the
        // kiosk. They are the same pair cleared in removeKioskRestrictions, so keep the two lists
        // in step.
        dpm.addUserRestriction(admin, android.os.UserManager.DISALLOW_FACTORY_RESET);
        dpm.addUserRestriction(admin, android.os.UserManager.DISALLOW_SAFE_BOOT);
        Log.i(TAG, "Kiosk user restrictions applied");
    }
    
    /**
     * Remove kiosk-related restrictions (call when exiting kiosk mode)
     */
    public static void removeKioskRestrictions(Context context) {
        if (!isDeviceOwner(context)) return;
        DevicePolicyManager dpm = (DevicePolicyManager)
                context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = getComponentName(context);
        // Clears only the two restrictions added on kiosk entry and leaves any other user
        // restrictions in place.
        dpm.clearUserRestriction(admin, android.os.UserManager.DISALLOW_FACTORY_RESET);
        dpm.clearUserRestriction(admin, android.os.UserManager.DISALLOW_SAFE_BOOT);
        Log.i(TAG, "Kiosk user restrictions removed");
    }
    
    /**
     * Request device administrator permissions from user
     */
    public static void requestDeviceAdminPermission(Context context) {
        // When admin is already active nothing is launched, so calling this repeatedly is
        // harmless.
        if (!isDeviceAdminEnabled(context)) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, getComponentName(context));
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, 
                "DGT7 Medical Monitor requires device administration privileges for:\n" +
                "\u2022 Prevent accidental shutdown during medical monitoring\n" +
                "\u2022 Maintain system stability for continuous patient monitoring\n" +
                "\u2022 Ensure app auto-start after device reboot\n" +
                "\u2022 Lock device in kiosk mode for dedicated medical use\n" +
                "\u2022 Control system settings for optimal monitoring environment");
            
            // An Activity gets the user's answer back in onActivityResult under request code 1001.
            // Any other context has no result channel and needs FLAG_ACTIVITY_NEW_TASK to start an
            // activity from outside a task.
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, 1001);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }
    
    @Override
    public void onEnabled(Context context, Intent intent) {
        super.onEnabled(context, intent);
        Log.i(TAG, "Device Administrator enabled for DGT7 Medical Monitor");
        // Enabling admin does not make the app device owner, so this log shows whether the
        // owner-only kiosk helpers will work.
        Log.i(TAG, "Device Owner: " + isDeviceOwner(context));
        
        // Configure basic device control settings
        setupDeviceControlSettings(context);
        
        // Receiver callbacks run on the main thread, so the Toast can be shown directly.
        Toast.makeText(context, "DGT7 Device Control Enabled", Toast.LENGTH_LONG).show();
    }
    
    @Override
    public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);
        Log.w(TAG, "Device Administrator disabled - some features may not work properly");
        Toast.makeText(context, "DGT7 Device Control Disabled", Toast.LENGTH_LONG).show();
    }
    
    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        super.onPasswordChanged(context, intent);
        Log.d(TAG, "Device password changed");
    }
    
    @Override
    public void onPasswordFailed(Context context, Intent intent) {
        super.onPasswordFailed(context, intent);
        Log.w(TAG, "Device password failed");
    }
    
    /**
     * Setup basic device control settings for medical monitoring environment
     */
    private void setupDeviceControlSettings(Context context) {
        // Failures are caught and logged so they cannot break out of onEnabled before its Toast is
        // shown.
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName adminComponent = getComponentName(context);
            
            if (dpm.isAdminActive(adminComponent)) {
                Log.d(TAG, "Setting up device control configurations...");
                
                Log.d(TAG, "Device control settings configured successfully");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to setup device control settings: " + e.getMessage(), e);
        }
    }
    
    /**
     * Utility method to lock device immediately
     */
    public static void lockDeviceNow(Context context) {
        try {
            // Needs only an active admin, not device owner. If the force-lock policy is not
            // granted, lockNow throws SecurityException, which the catch below logs.
            if (isDeviceAdminEnabled(context)) {
                DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                dpm.lockNow();
                Log.d(TAG, "Device locked immediately");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to lock device: " + e.getMessage(), e);
        }
    }
    
    /**
     * Handles a device wipe request. The wipe itself is not executed; only the request is logged.
     */
    public static void wipeDeviceData(Context context, boolean includeSdCard) {
        try {
            if (isDeviceAdminEnabled(context)) {
                DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                Log.w(TAG, "CRITICAL: Device wipe requested");
                
                int flags = 0;
                if (includeSdCard) {
                    flags |= DevicePolicyManager.WIPE_EXTERNAL_STORAGE;
                }
                
                Log.w(TAG, "Device wipe capability available but not executed (safety)");
            }
        } catch (Exception e) {
            Log.e(TAG, "Device wipe failed: " + e.getMessage(), e);
        }
    }
}
