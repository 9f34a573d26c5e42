/*
 * Watches on the main thread whether the fragment's device link is both connected and streaming,
 * and starts bounded recovery when it drops. initializeStabilityMonitoring waits 5 s, marks the
 * system stable, then starts a health check that reposts itself every 10 s, and refreshes device
 * control settings if that flag is set. Each check compares the new result with the previous one.
 * A healthy-to-unhealthy change schedules a recovery 2 s later that reconfigures device control
 * and asks the fragment to reconnect. Once the attempt cap is hit, a retry dialog is shown
 * instead. setDeviceControlManager must run before the 5 s start for the device control step to
 * happen, and release cancels all posted work.
 */
package com.sdk.defigard.demoapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Enhanced Connection Stability Manager for Device Control Integration
 * 
 * Coordinates connection health monitoring with device control operations
 * to keep medical device data streaming reliable.
 */
public class EnhancedConnectionStabilityManager {
    
    private static final String TAG = "EnhancedConnStability";
    
    // Health monitoring intervals
    private static final long CONNECTION_HEALTH_CHECK_INTERVAL = 10000; // 10 seconds
    /**
     * Window after lastDeviceControlChange in which checkConnectionHealth reports healthy without
     * asking the fragment, applied only while isDeviceControlActive is true.
     */
    private static final long DEVICE_CONTROL_DEBOUNCE_MS = 3000; // 3 seconds
    /**
     * Delay before isSystemStable turns true and the check loop begins.
     */
    private static final long SYSTEM_STABILITY_DELAY = 5000; // 5 seconds
    
    // Connection states
    private AtomicBoolean isDeviceControlActive = new AtomicBoolean(false);
    /**
     * Starts false, so a healthy first check counts as a restore and resets the counters, while an
     * unhealthy first check is not a change and starts no recovery.
     */
    private AtomicBoolean isConnectionHealthy = new AtomicBoolean(false);
    private AtomicBoolean isSystemStable = new AtomicBoolean(false);
    /**
     * At 0 the debounce window stays closed until onDeviceControlChange or
     * optimizeSystemForStability stamps a time.
     */
    private AtomicLong lastDeviceControlChange = new AtomicLong(0);
    /**
     * Read only by the metrics log. At 0 the logged age equals the whole current clock value.
     */
    private AtomicLong lastConnectionEvent = new AtomicLong(0);
    private AtomicLong lastHealthCheck = new AtomicLong(0);
    
    // Monitoring components
    private Context context;
    /**
     * Main-looper handler, so checks, recoveries, the reconnection call and the dialog all run on
     * the main thread, one after another.
     */
    private Handler stabilityHandler;
    private DeviceControlManager deviceControlManager;
    private DemoAppFragment demoAppFragment;
    
    // State tracking
    private int reconnectionAttempts = 0;
    /**
     * Compared in initiateEnhancedRecovery. The count is reset only when a check finds health
     * restored or when the dialog's Retry is pressed.
     */
    private static final int MAX_RECONNECTION_ATTEMPTS = 5;
    /**
     * True from scheduling a recovery until performEnhancedRecovery finishes. It blocks
     * overlapping recoveries and makes isStable return false.
     */
    private boolean isReconnecting = false;
    
    /**
     * The context is used only to show the dialog, and only when it is an Activity.
     */
    public EnhancedConnectionStabilityManager(Context context, DemoAppFragment fragment) {
        this.context = context;
        this.demoAppFragment = fragment;
        this.stabilityHandler = new Handler(Looper.getMainLooper());
        
        Log.i(TAG, "Enhanced Connection Stability Manager initialized for device control environment");
    }
    
    /**
     * Set device control manager reference
     */
    public void setDeviceControlManager(DeviceControlManager deviceControlManager) {
        this.deviceControlManager = deviceControlManager;
        // The active flag is sampled once here, and later changes in the manager are not seen
        // unless this is called again. A null manager gives false.
        this.isDeviceControlActive.set(deviceControlManager != null && 
                                     deviceControlManager.isDeviceControlEnabled());
        
        Log.d(TAG, "Device control manager set - active: " + isDeviceControlActive.get());
    }
    
    /**
     * Initialize stability monitoring with device control coordination
     */
    public void initializeStabilityMonitoring() {
        // Each call posts its own self-reposting check loop, so calling this twice runs two loops.
        Log.i(TAG, "=== INITIALIZING ENHANCED CONNECTION STABILITY ===");
        
        // Delay system stability to allow device control mechanisms to settle
        stabilityHandler.postDelayed(() -> {
            isSystemStable.set(true);
            Log.i(TAG, "System stability achieved - starting enhanced monitoring");
            
            // Start health monitoring
            startEnhancedHealthChecks();
            
            // Initialize device control coordination
            optimizeForDeviceControl();
            
        }, SYSTEM_STABILITY_DELAY);
    }
    
    /**
     * Start enhanced connection health checks
     */
    private void startEnhancedHealthChecks() {
        // The Runnable reposts itself through this, so the loop lasts until release removes it.
        // The catch also reposts, so one failing check does not end the loop.
        stabilityHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    performEnhancedHealthCheck();
                    
                    // Schedule next health check
                    stabilityHandler.postDelayed(this, CONNECTION_HEALTH_CHECK_INTERVAL);
                    
                } catch (Exception e) {
                    Log.e(TAG, "Error in enhanced health check: " + e.getMessage());
                    
                    // Continue health checks even if one fails
                    stabilityHandler.postDelayed(this, CONNECTION_HEALTH_CHECK_INTERVAL);
                }
            }
        });
    }
    
    /**
     * Perform enhanced connection health check
     */
    private void performEnhancedHealthCheck() {
        long currentTime = System.currentTimeMillis();
        lastHealthCheck.set(currentTime);
        
        // Only changes act. Unhealthy to healthy clears the counters, and healthy to unhealthy
        // starts recovery. Staying unhealthy starts nothing further, so while the link stays down
        // no new attempt comes from here.
        boolean wasHealthy = isConnectionHealthy.get();
        boolean isCurrentlyHealthy = checkConnectionHealth();
        
        isConnectionHealthy.set(isCurrentlyHealthy);
        
        // Handle health state changes
        if (!wasHealthy && isCurrentlyHealthy) {
            Log.i(TAG, "✅ Connection health restored");
            reconnectionAttempts = 0;
            isReconnecting = false;
            
        } else if (wasHealthy && !isCurrentlyHealthy) {
            Log.w(TAG, "⚠️ Connection health degraded - initiating recovery");
            initiateEnhancedRecovery();
            
        } else if (isCurrentlyHealthy) {
            Log.d(TAG, "Connection health stable - monitoring continues");
        }
        
        logStabilityMetrics();
    }
    
    /**
     * Check connection health with device control awareness
     */
    private boolean checkConnectionHealth() {
        // Order matters: the debounce test comes first, then stability, then the fragment.
        // Example: with device control active and a change stamped 1 s ago, this returns true
        // without querying the fragment. From 3 s on, the fragment decides. A drop inside these
        // windows is therefore first seen at the next check after them. A null fragment or an
        // exception counts as unhealthy.
        try {
            // Don't assess health during device control operations
            if (isDeviceControlActive.get() && 
                System.currentTimeMillis() - lastDeviceControlChange.get() < DEVICE_CONTROL_DEBOUNCE_MS) {
                Log.d(TAG, "Device control stabilizing - deferring health check");
                return true; // Assume healthy during stabilization
            }
            
            // Basic system stability check
            if (!isSystemStable.get()) {
                Log.d(TAG, "System not yet stable - deferring health check");
                return true; // Assume healthy until system is stable
            }
            
            // Check if demo app connection is available
            if (demoAppFragment != null) {
                boolean hasConnection = demoAppFragment.isDeviceConnected();
                boolean hasDataFlow = demoAppFragment.isDataStreaming();
                
                boolean isHealthy = hasConnection && hasDataFlow;
                
                if (!isHealthy) {
                    Log.d(TAG, "Connection health check: connected=" + hasConnection + 
                          ", dataFlowing=" + hasDataFlow);
                }
                
                return isHealthy;
            }
            
            return false;
            
        } catch (Exception e) {
            Log.e(TAG, "Error checking connection health: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Initiate enhanced recovery procedure
     */
    private void initiateEnhancedRecovery() {
        // Example: a drop while idle passes both guards, so the count goes from 0 to 1 and
        // recovery runs 2 s later.
        if (isReconnecting) {
            Log.d(TAG, "Recovery already in progress - skipping");
            return;
        }
        
        // At the cap no recovery is scheduled and isReconnecting stays false, so each later
        // degradation comes straight back here.
        if (reconnectionAttempts >= MAX_RECONNECTION_ATTEMPTS) {
            Log.e(TAG, "Max reconnection attempts reached - requiring manual intervention");
            notifyManualInterventionRequired();
            return;
        }
        
        // Set before the 2 s delay so that a second trigger during the delay is skipped.
        isReconnecting = true;
        reconnectionAttempts++;
        
        Log.i(TAG, "🔄 Initiating enhanced recovery (attempt " + reconnectionAttempts + "/" + MAX_RECONNECTION_ATTEMPTS + ")");
        
        // Delay recovery to avoid interfering with device control
        stabilityHandler.postDelayed(() -> {
            performEnhancedRecovery();
        }, 2000);
    }
    
    /**
     * Perform enhanced recovery with device control coordination
     */
    private void performEnhancedRecovery() {
        // Step 1 refreshes device control. Step 2 posts the reconnection, which runs only after
        // this method returns because it uses the same main-thread handler. Step 3 stamps
        // lastDeviceControlChange. isReconnecting is cleared before the reconnection has run, and
        // whether it worked is decided only by a later health check.
        try {
            Log.i(TAG, "Executing enhanced recovery procedure...");
            
            // 1. Ensure device control is properly configured first
            if (isDeviceControlActive.get() && deviceControlManager != null) {
                Log.d(TAG, "Coordinating recovery with device control...");
                
                // Refresh system settings to maintain control
                deviceControlManager.configureSystemSettings();
            }
            
            // 2. Attempt gentle reconnection
            if (demoAppFragment != null) {
                Log.d(TAG, "Initiating connection recovery...");
                
                // Use the demo app's built-in reconnection mechanisms
                stabilityHandler.post(() -> {
                    try {
                        demoAppFragment.performGentleReconnection();
                        Log.d(TAG, "Gentle reconnection initiated");
                    } catch (Exception e) {
                        Log.e(TAG, "Error during gentle reconnection: " + e.getMessage());
                    }
                });
            }
            
            // 3. Optimize system for stability
            optimizeSystemForStability();
            
            Log.i(TAG, "Enhanced recovery procedure completed");
            isReconnecting = false;
            
        } catch (Exception e) {
            Log.e(TAG, "Error during enhanced recovery: " + e.getMessage());
            isReconnecting = false;
        }
    }
    
    /**
     * Optimize system settings for stability
     */
    private void optimizeSystemForStability() {
        // Called both by recovery and by the initial setup. When device control is active,
        // recovery therefore calls configureSystemSettings twice.
        try {
            Log.d(TAG, "Optimizing system for enhanced stability...");
            
            // Ensure foreground locking is maintained
            if (deviceControlManager != null) {
                deviceControlManager.enableForegroundLocking();
                deviceControlManager.configureSystemSettings();
            }
            
            // Update device control change timestamp
            lastDeviceControlChange.set(System.currentTimeMillis());
            
            Log.d(TAG, "System optimization completed");
            
        } catch (Exception e) {
            Log.e(TAG, "Error optimizing system: " + e.getMessage());
        }
    }
    
    /**
     * Optimize for device control environment
     */
    private void optimizeForDeviceControl() {
        // Uses the flag from setDeviceControlManager. If that is unset at the 5 s mark, this step
        // is skipped and never retried.
        if (!isDeviceControlActive.get()) {
            Log.d(TAG, "Device control not active - skipping optimization");
            return;
        }
        
        Log.i(TAG, "Optimizing connection stability for device control environment");
        
        try {
            Log.d(TAG, "Health check interval optimized: " + CONNECTION_HEALTH_CHECK_INTERVAL + "ms");
            
            // Ensure device control stability
            optimizeSystemForStability();
            
            Log.i(TAG, "Device control optimization completed");
            
        } catch (Exception e) {
            Log.e(TAG, "Error optimizing for device control: " + e.getMessage());
        }
    }
    
    /**
     * Notify that manual intervention is required
     */
    private void notifyManualInterventionRequired() {
        Log.e(TAG, "❌ MANUAL INTERVENTION REQUIRED - Automatic recovery failed");
        
        stabilityHandler.post(() -> {
            // Other contexts get only the log line. The dialog cannot be dismissed except through
            // its buttons.
            if (context instanceof Activity) {
                try {
                    new AlertDialog.Builder(context)
                            .setTitle("Connection Recovery Required")
                            .setMessage("Automatic connection recovery has failed after " + 
                                      MAX_RECONNECTION_ATTEMPTS + " attempts. " +
                                      "Manual intervention may be required to restore medical monitoring.\n\n" +
                                      "Please check:\n" +
                                      "• Device power and connectivity\n" +
                                      "• Bluetooth settings\n" +
                                      "• Network connection")
                            .setPositiveButton("Retry", (dialog, which) -> {
                                // Retry clears the counters and starts again at attempt 1. Cancel
                                // leaves the count at the cap.
                                reconnectionAttempts = 0;
                                isReconnecting = false;
                                initiateEnhancedRecovery();
                            })
                            .setNegativeButton("Cancel", null)
                            .setCancelable(false)
                            .show();
                } catch (Exception e) {
                    Log.e(TAG, "Error showing manual intervention dialog: " + e.getMessage());
                }
            }
        });
    }
    
    /**
     * Log current stability metrics
     */
    private void logStabilityMetrics() {
        try {
            // Ages are measured from 0 when no event has been stamped.
            long currentTime = System.currentTimeMillis();
            long timeSinceLastConnection = currentTime - lastConnectionEvent.get();
            long timeSinceLastDeviceControl = currentTime - lastDeviceControlChange.get();
            
            Log.d(TAG, "Stability Metrics: " +
                  "healthy=" + isConnectionHealthy.get() +
                  ", deviceControl=" + isDeviceControlActive.get() +
                  ", systemStable=" + isSystemStable.get() +
                  ", reconnectAttempts=" + reconnectionAttempts +
                  ", timeSinceConnection=" + timeSinceLastConnection + "ms" +
                  ", timeSinceDeviceControl=" + timeSinceLastDeviceControl + "ms");
                  
        } catch (Exception e) {
            Log.e(TAG, "Error logging stability metrics: " + e.getMessage());
        }
    }
    
    /**
     * Record connection event for health monitoring
     */
    public void onConnectionEvent(String eventType) {
        // Feeds only the metrics log and does not affect health decisions.
        lastConnectionEvent.set(System.currentTimeMillis());
        Log.d(TAG, "Connection event: " + eventType);
    }
    
    /**
     * Record device control change for stability coordination
     */
    public void onDeviceControlChange(String changeType) {
        // Opens the 3 s deferral window in checkConnectionHealth. The window has effect only while
        // the device control flag is true.
        lastDeviceControlChange.set(System.currentTimeMillis());
        Log.d(TAG, "Device control change: " + changeType);
    }
    
    /**
     * Check if system is currently stable
     */
    public boolean isStable() {
        // False during the first 5 s, until a check finds the link healthy, and during a recovery.
        return isConnectionHealthy.get() && isSystemStable.get() && !isReconnecting;
    }
    
    /**
     * Release stability manager resources
     */
    public void release() {
        try {
            if (stabilityHandler != null) {
                // Removes the check loop, pending recoveries and a pending dialog post. Flags are
                // not reset, so isStable keeps reporting the last state.
                stabilityHandler.removeCallbacksAndMessages(null);
            }
            
            Log.i(TAG, "Enhanced connection stability manager released");
            
        } catch (Exception e) {
            Log.e(TAG, "Error releasing stability manager: " + e.getMessage());
        }
    }
}
