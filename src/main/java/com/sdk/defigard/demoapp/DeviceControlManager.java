package com.sdk.defigard.demoapp;

import android.content.Context;
import android.content.Intent;

import com.sdk.defigard.common.logger.Log;

/**
 * Device control through DGT7DeviceAdminReceiver: enabled while the app is an active device
 * admin. The lock-task and kiosk settings take effect only for a device owner.
 */
public class DeviceControlManager {
    private static final String TAG = "DeviceControlManager";

    private final Context context;

    public DeviceControlManager(Context context) {
        this.context = context;
    }

    public boolean isDeviceControlEnabled() {
        return DGT7DeviceAdminReceiver.isDeviceAdminEnabled(context);
    }

    /**
     * Allows this app in lock task mode, sets the lock task features and the kiosk restrictions.
     */
    public void configureSystemSettings() {
        if (!isDeviceControlEnabled()) {
            Log.w(TAG, "Device control not enabled - system settings unchanged");
            return;
        }
        DGT7DeviceAdminReceiver.setLockTaskPackages(context, new String[] {context.getPackageName()});
        DGT7DeviceAdminReceiver.configureLockTaskFeatures(context);
        DGT7DeviceAdminReceiver.applyKioskRestrictions(context);
    }

    /**
     * Starts ForegroundKeeperService, which keeps the main screen in front.
     */
    public void enableForegroundLocking() {
        if (!isDeviceControlEnabled()) {
            Log.w(TAG, "Device control not enabled - foreground locking not started");
            return;
        }
        context.startForegroundService(new Intent(context, ForegroundKeeperService.class));
    }
}
