package com.sdk.defigard.demoapp;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Monitors logcat output to detect socket error patterns in real-time
 * and signals the connector when they occur.
 */
public class LogcatSocketMonitor {
    private static final String TAG = "LogcatSocketMonitor";
    
    private Touch7DeviceConnector connector;
    private Thread logcatThread;
    /**
     * volatile because start/stop write it under the lock while the reader thread reads it without
     * one.
     */
    private volatile boolean isMonitoring = false;
    
    public LogcatSocketMonitor(Touch7DeviceConnector connector) {
        this.connector = connector;
    }
    
    public synchronized void startMonitoring() {
        if (isMonitoring) {
            Log.d(TAG, "Already monitoring, skipping start");
            return;
        }
        
        isMonitoring = true;
        
        logcatThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "Starting real-time socket error monitoring");
                    
                    // "-s" silences every tag except System.out at info level and above, so only
                    // text printed through System.out reaches the filter.
                    Process process = Runtime.getRuntime().exec("logcat -s System.out:I");
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    
                    String line;
                    int errorCount = 0;
                    
                    // Checked only between lines. readLine blocks and interrupt does not wake it,
                    // so after stopMonitoring the thread exits only when the next line arrives or
                    // the stream ends. The interrupt from stopMonitoring stays set, so a thread
                    // that was stopped also exits when monitoring has been started again.
                    while (isMonitoring && !Thread.currentThread().isInterrupted()
                            && (line = reader.readLine()) != null) {
                        // Look for the specific socket error pattern
                        if (line.contains("DeviceStreamPollThread") && 
                            line.contains("socket closed")) {
                            
                            errorCount++;
                            Log.v(TAG, "Detected socket error #" + errorCount + ": " + 
                                  line.substring(0, Math.min(line.length(), 100)));
                            
                            // Signal the connector about the socket error
                            if (connector != null) {
                                // Signalled once per matching line, with no deduplication.
                                connector.signalSocketErrors();
                            }
                            
                            // Rate limit burst detection
                            if (errorCount % 10 == 0) {
                                Log.w(TAG, "Socket error burst detected: " + errorCount + " errors");
                                try {
                                    Thread.sleep(100); // Small pause to prevent CPU hammering
                                } catch (InterruptedException e) {
                                    break;
                                }
                            }
                        }
                    }
                    
                    reader.close();
                    process.destroy();
                    
                } catch (IOException e) {
                    Log.e(TAG, "Error monitoring logcat", e);
                } catch (Exception e) {
                    Log.e(TAG, "Unexpected error in socket monitoring", e);
                }
                
                Log.d(TAG, "Socket error monitoring stopped");
            }
        });
        
        logcatThread.setDaemon(true);
        logcatThread.start();
        Log.d(TAG, "Socket error monitoring thread started");
    }
    
    public synchronized void stopMonitoring() {
        if (!isMonitoring) {
            return;
        }
        
        Log.d(TAG, "Stopping socket error monitoring");
        isMonitoring = false;
        
        if (logcatThread != null) {
            // The interrupt ends a burst pause at once. A thread blocked in readLine keeps waiting
            // and exits at its next line.
            logcatThread.interrupt();
            logcatThread = null;
        }
    }
    
    public boolean isMonitoring() {
        return isMonitoring;
    }
}
