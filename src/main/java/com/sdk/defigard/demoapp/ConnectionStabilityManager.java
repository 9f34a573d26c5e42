package com.sdk.defigard.demoapp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.sdk.defigard.common.logger.Log;

import java.lang.reflect.Method;

/**
 * Connection Stability Manager for DGT7 Devices
 * 
 * This class is responsible for:
 * - Implementing phantom connection detection
 * - Coordinating aggressive cleanup strategies
 * - Monitoring connection health
 */
public class ConnectionStabilityManager {
    private static final String TAG = "ConnectionStabilityManager";
    
    // Configuration constants
    private static final long PHANTOM_CONNECTION_TIMEOUT = 300000; // 5 minutes
    /**
     * Health checks are re-posted on mainHandler at this interval while monitoring is on, so
     * callbacks from them arrive on that handler's thread.
     */
    private static final long CONNECTION_HEALTH_CHECK_INTERVAL = 5000; // 5 seconds
    /**
     * Counts only uninterrupted errors: any reportSuccessfulOperation call resets it to zero.
     */
    private static final int SOCKET_ERROR_THRESHOLD = 20; // Consecutive socket errors
    
    // Dependencies
    private final Context context;
    private final BluetoothAdapter bluetoothAdapter;
    private final Handler mainHandler;
    
    // State tracking
    private volatile boolean isMonitoring = false;
    /**
     * Epoch milliseconds; set at construction and on start so elapsed-time checks never measure
     * from zero.
     */
    private volatile long lastSuccessfulOperation = 0;
    private volatile int consecutiveSocketErrors = 0;
    /**
     * Set only when the error threshold is reached in reportSocketError; cleared by a success
     * report, by startMonitoring and by performConnectionCleanup.
     */
    private volatile boolean phantomConnectionDetected = false;
    
    // Callback interface
    public interface ConnectionStabilityCallback {
        void onPhantomConnectionDetected();
        void onConnectionRecoveryRequired();
        void onConnectionStable();
        void onHardResetRequired();
    }
    
    /**
     * May stay null; every call site checks it first, so events are then only logged.
     */
    private ConnectionStabilityCallback callback;
    
    public ConnectionStabilityManager(Context context, Handler mainHandler) {
        this.context = context;
        this.mainHandler = mainHandler;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.lastSuccessfulOperation = System.currentTimeMillis();
    }
    
    public void setCallback(ConnectionStabilityCallback callback) {
        this.callback = callback;
    }
    
    /**
     * Starts connection health monitoring
     */
    public void startMonitoring() {
        // Without this guard each extra call would post another repeating health-check chain.
        if (isMonitoring) {
            return;
        }
        
        isMonitoring = true;
        phantomConnectionDetected = false;
        consecutiveSocketErrors = 0;
        lastSuccessfulOperation = System.currentTimeMillis();
        
        Log.i(TAG, "Starting connection stability monitoring");
        scheduleHealthCheck();
    }
    
    /**
     * Stops connection health monitoring
     */
    public void stopMonitoring() {
        // The pending runnable is removed too, so a start soon after runs only its own chain.
        isMonitoring = false;
        mainHandler.removeCallbacks(healthCheckRunnable);
        Log.i(TAG, "Stopped connection stability monitoring");
    }
    
    /**
     * Reports a socket error for tracking
     */
    public void reportSocketError() {
        consecutiveSocketErrors++;
        Log.w(TAG, "Socket error reported - consecutive errors: " + consecutiveSocketErrors);
        
        // Uses >= rather than ==, so the callback fires again on every further error past the 20th
        // until a success resets the count.
        if (consecutiveSocketErrors >= SOCKET_ERROR_THRESHOLD) {
            Log.e(TAG, "CRITICAL: Multiple consecutive socket errors detected - phantom connection likely");
            phantomConnectionDetected = true;
            
            if (callback != null) {
                callback.onPhantomConnectionDetected();
            }
        }
    }
    
    /**
     * Reports a successful operation to reset error counters
     */
    public void reportSuccessfulOperation() {
        consecutiveSocketErrors = 0;
        lastSuccessfulOperation = System.currentTimeMillis();
        phantomConnectionDetected = false;
        Log.v(TAG, "Successful operation reported - error counters reset");
    }
    
    /**
     * Checks if a phantom connection is detected
     */
    public boolean isPhantomConnection(BluetoothDevice device) {
        // Without a Bluetooth adapter or a device nothing can be judged, so no phantom is
        // reported.
        if (device == null || bluetoothAdapter == null) {
            return false;
        }
        
        try {
            // Check if the device is among the system's bonded devices
            java.util.Set<BluetoothDevice> connectedDevices = bluetoothAdapter.getBondedDevices();
            // Bond membership, not live link state, gates the result. All three conditions must
            // hold: 25 errors with the last success 240000 ms ago still returns false, since the
            // limit is 300000 ms.
            boolean systemConnected = connectedDevices.contains(device);
            
            // Check if we've had recent successful operations
            long timeSinceLastSuccess = System.currentTimeMillis() - lastSuccessfulOperation;
            
            // Phantom connection indicators:
            // 1. System shows the device bonded but we have socket errors
            // 2. Multiple recent socket errors
            // 3. Long time since last successful operation
            boolean isPhantom = systemConnected && 
                              consecutiveSocketErrors >= SOCKET_ERROR_THRESHOLD &&
                              timeSinceLastSuccess > PHANTOM_CONNECTION_TIMEOUT;
            
            if (isPhantom) {
                Log.w(TAG, "Phantom connection detected for device: " + device.getName() + 
                      " (errors: " + consecutiveSocketErrors + 
                      ", last success: " + timeSinceLastSuccess + "ms ago)");
            }
            
            return isPhantom;
            
        } catch (Exception e) {
            // Any failure, including a missing Bluetooth permission, reads as no phantom instead
            // of propagating.
            Log.e(TAG, "Error checking phantom connection", e);
            return false;
        }
    }
    
    /**
     * Performs aggressive connection cleanup for phantom connections
     */
    public boolean performConnectionCleanup(BluetoothDevice device) {
        // Blocks the calling thread for at least 5 seconds (2000 + 3000 ms of sleep), longer if
        // the bond fallback sleeps too; keep it off the main thread.
        Log.i(TAG, "Performing aggressive connection cleanup for device: " + 
              (device != null ? device.getName() : "null"));
        
        if (device == null) {
            return false;
        }
        
        try {
            // Strategy 1: Force Bluetooth disconnect (if possible)
            boolean cleanupSuccess = forceBluetoothDisconnect(device);
            // A failed disconnect does not abort cleanup; the waits and the state reset still run
            // and the method still returns true.
            if (!cleanupSuccess) {
                Log.w(TAG, "Failed to force Bluetooth disconnect");
            }
            
            // Strategy 2: Wait for OS-level cleanup
            Thread.sleep(2000);
            
            // Strategy 3: Clear any remaining state
            consecutiveSocketErrors = 0;
            phantomConnectionDetected = false;
            
            // Strategy 4: Extended wait for full cleanup
            Thread.sleep(3000);
            
            Log.i(TAG, "Connection cleanup completed");
            return true;
            
        } catch (Exception e) {
            // Mostly reached on InterruptedException from the sleeps; counters are reset only if
            // the first sleep completed.
            Log.e(TAG, "Error during connection cleanup", e);
            return false;
        }
    }
    
    /**
     * Attempts to forcefully disconnect Bluetooth device using reflection
     */
    private boolean forceBluetoothDisconnect(BluetoothDevice device) {
        // Only an exception from the disconnect path triggers the bond fallback; a false or null
        // result returns false directly.
        try {
            // Use reflection to access hidden disconnect method
            Log.i(TAG, "Attempting to force disconnect device: " + device.getName());
            
            // Access hidden disconnect method from BluetoothDevice
            Method disconnectMethod = 
                device.getClass().getMethod("disconnect");
            
            // The hidden method is looked up by name at run time; if it is absent,
            // NoSuchMethodException lands in the catch below.
            Boolean result = (Boolean) disconnectMethod.invoke(device);
            if (result != null && result) {
                Log.i(TAG, "Successfully forced Bluetooth disconnect");
                return true;
            } else {
                Log.w(TAG, "Bluetooth disconnect returned false or null");
                return false;
            }
            
        } catch (Exception e) {
            Log.w(TAG, "Could not force Bluetooth disconnect via reflection: " + e.getMessage());
            
            // Alternative: Try to remove the bond and re-create it
            try {
                Method removeBondMethod = 
                    device.getClass().getMethod("removeBond");
                
                // Removes the bond, waits 2 s, then requests a new bond; true is returned once
                // removal succeeds, whatever createBond reports.
                Boolean removeResult = (Boolean) removeBondMethod.invoke(device);
                if (removeResult != null && removeResult) {
                    Log.i(TAG, "Temporarily removed bond to force cleanup");
                    Thread.sleep(2000);
                    
                    // Re-bond the device
                    Method createBondMethod = 
                        device.getClass().getMethod("createBond");
                    Boolean bondResult = (Boolean) createBondMethod.invoke(device);
                    Log.i(TAG, "Re-bonding result: " + bondResult);
                    return true;
                }
            } catch (Exception bondEx) {
                Log.w(TAG, "Could not manipulate bond state: " + bondEx.getMessage());
            }
            
            return false;
        }
    }
    
    /**
     * Schedules periodic health checks
     */
    private void scheduleHealthCheck() {
        // Checked here as well as in the runnable so a stop between runs ends the chain at either
        // point.
        if (!isMonitoring) {
            return;
        }
        
        mainHandler.postDelayed(healthCheckRunnable, CONNECTION_HEALTH_CHECK_INTERVAL);
    }
    
    /**
     * Runnable for health check execution
     */
    private final Runnable healthCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isMonitoring) {
                return;
            }
            
            // Caught so one failing check, including an exception thrown by a callback, does not
            // stop rescheduling.
            try {
                performHealthCheck();
            } catch (Exception e) {
                Log.e(TAG, "Error during health check", e);
            }
            
            // Schedule next check
            scheduleHealthCheck();
        }
    };
    
    /**
     * Performs connection health assessment
     */
    private void performHealthCheck() {
        // Branches are exclusive and ordered by severity, so at most one callback fires per check.
        // A phantom flag or 20+ errors gives recovery before a hard reset is considered. Hard
        // reset needs at least one error and over 600000 ms (2 x 300000, 10 minutes) without
        // success. Stable needs zero errors and a success within the last 5000 ms, about one check
        // interval; other states fire nothing.
        long timeSinceLastSuccess = System.currentTimeMillis() - lastSuccessfulOperation;
        
        Log.v(TAG, "Health check - errors: " + consecutiveSocketErrors + 
              ", last success: " + timeSinceLastSuccess + "ms ago" +
              ", phantom: " + phantomConnectionDetected);
        
        // Check if recovery is required
        if (phantomConnectionDetected) {
            Log.w(TAG, "Health check: Phantom connection detected - recovery required");
            if (callback != null) {
                callback.onConnectionRecoveryRequired();
            }
        } else if (consecutiveSocketErrors >= SOCKET_ERROR_THRESHOLD) {
            Log.w(TAG, "Health check: Multiple socket errors - recovery required");
            if (callback != null) {
                callback.onConnectionRecoveryRequired();
            }
        } else if (consecutiveSocketErrors > 0 && timeSinceLastSuccess > PHANTOM_CONNECTION_TIMEOUT * 2) {
            Log.w(TAG, "Health check: Socket errors + extended timeout - hard reset required");
            if (callback != null) {
                callback.onHardResetRequired();
            }
        } else if (consecutiveSocketErrors == 0 && timeSinceLastSuccess < 5000) {
            Log.v(TAG, "Health check: Connection appears stable");
            if (callback != null) {
                callback.onConnectionStable();
            }
        }
    }
    
    /**
     * Gets current stability status
     */
    public String getStabilityStatus() {
        // Fields are read separately, so the values may come from slightly different moments.
        return String.format("Errors: %d, Last success: %dms ago, Phantom: %s",
                consecutiveSocketErrors,
                System.currentTimeMillis() - lastSuccessfulOperation,
                phantomConnectionDetected);
    }
}
