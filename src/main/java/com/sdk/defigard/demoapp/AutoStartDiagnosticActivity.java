/*
 * Shows a screen that reports why the app might not restart after a reboot and offers buttons to
 * act on it. onCreate builds the views in code and posts runDiagnostics to run after onCreate
 * returns. runDiagnostics builds one text report from device info, AutoStartPermissionHelper's
 * permission checks, the BootReceiver's enabled state and the manifest's requested permissions. It
 * writes that report into the diagnosticResults view that createLayout stored. The buttons rerun
 * the report, send a test broadcast, or hand off to the helper's settings launcher, and each step
 * catches its own exceptions so a failure becomes text, a toast or a dialog.
 */
package com.sdk.defigard.demoapp;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Diagnostic activity to help troubleshoot auto-start issues
 */
public class AutoStartDiagnosticActivity extends AppCompatActivity {
    private static final String TAG = "AutoStartDiagnostic";
    
    /**
     * Null until createLayout reaches the results area; runDiagnostics returns early while it is
     * null.
     */
    private TextView diagnosticResults;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        try {
            setContentView(createLayout());
            
            // Run diagnostics once the layout has been set
            new android.os.Handler().post(() -> {
                try {
                    runDiagnostics();
                } catch (Exception e) {
                    Log.e(TAG, "Error running initial diagnostics: " + e.getMessage(), e);
                    if (diagnosticResults != null) {
                        diagnosticResults.setText("Error loading diagnostics: " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            // Reached only if setContentView or the post throws, because createLayout traps its
            // own failures and returns an error layout.
            Log.e(TAG, "Error creating diagnostic activity: " + e.getMessage(), e);
            showSimpleErrorDialog(e.getMessage());
        }
    }
    
    /**
     * Builds the whole view tree in code: a title, a fixed-height scroll area wrapping the results
     * text, and three buttons. On an exception it returns a plain layout holding only the error
     * text, so setContentView still gets a view.
     */
    private LinearLayout createLayout() {
        try {
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(32, 32, 32, 32);
            layout.setBackgroundColor(Color.WHITE);
            
            // Title
            TextView title = new TextView(this);
            title.setText("DGT7 Auto-Start Diagnostics");
            title.setTextSize(20);
            title.setTextColor(Color.BLACK);
            title.setPadding(0, 0, 0, 24);
            title.setGravity(Gravity.CENTER);
            layout.addView(title);
            
            // Results area
            diagnosticResults = new TextView(this);
            diagnosticResults.setTextSize(12);
            diagnosticResults.setTextColor(Color.BLACK);
            diagnosticResults.setBackgroundColor(Color.LTGRAY);
            diagnosticResults.setPadding(16, 16, 16, 16);
            diagnosticResults.setText("Loading diagnostics...");
            
            ScrollView scrollView = new ScrollView(this);
            // The scroll area is 600 pixels tall, because LayoutParams sizes are raw pixels;
            // longer reports scroll inside it.
            LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                600
            );
            scrollParams.setMargins(0, 0, 0, 24);
            scrollView.setLayoutParams(scrollParams);
            scrollView.addView(diagnosticResults);
            layout.addView(scrollView);
            
            // Test button
            Button testBootButton = new Button(this);
            testBootButton.setText("Test Boot Receiver");
            testBootButton.setOnClickListener(v -> testBootReceiver());
            // This one LayoutParams object is shared by all three buttons, so changing it changes
            // the width and margins of each.
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
            buttonParams.setMargins(0, 8, 0, 8);
            testBootButton.setLayoutParams(buttonParams);
            layout.addView(testBootButton);
            
            // Refresh button
            Button refreshButton = new Button(this);
            refreshButton.setText("Refresh Diagnostics");
            // Refresh rebuilds the report from scratch and replaces the previous text.
            refreshButton.setOnClickListener(v -> runDiagnostics());
            refreshButton.setLayoutParams(buttonParams);
            layout.addView(refreshButton);
            
            // Settings button
            Button settingsButton = new Button(this);
            settingsButton.setText("Open Auto-Start Settings");
            settingsButton.setOnClickListener(v -> openAutoStartSettings());
            settingsButton.setLayoutParams(buttonParams);
            layout.addView(settingsButton);
            
            return layout;
        } catch (Exception e) {
            Log.e(TAG, "Error creating layout: " + e.getMessage(), e);
            // Return a simple error layout
            LinearLayout errorLayout = new LinearLayout(this);
            errorLayout.setOrientation(LinearLayout.VERTICAL);
            errorLayout.setPadding(32, 32, 32, 32);
            errorLayout.setBackgroundColor(Color.WHITE);
            
            TextView errorText = new TextView(this);
            errorText.setText("Error creating diagnostic interface: " + e.getMessage());
            errorText.setTextColor(Color.RED);
            errorLayout.addView(errorText);
            
            return errorLayout;
        }
    }
    
    /**
     * Builds the report section by section, each inside its own try, so a failure in one section
     * adds an error line and leaves the other sections in place. The outer catch handles anything
     * thrown outside those blocks.
     */
    private void runDiagnostics() {
        if (diagnosticResults == null) {
            Log.e(TAG, "Diagnostic results TextView is null");
            return;
        }
        
        try {
            StringBuilder results = new StringBuilder();
            results.append("=== DGT7 AUTO-START DIAGNOSTICS ===\n\n");
            
            // Basic device info with error handling
            results.append("Device Info:\n");
            try {
                results.append("- Manufacturer: ").append(Build.MANUFACTURER).append("\n");
                results.append("- Model: ").append(Build.MODEL).append("\n");
                results.append("- Android Version: ").append(Build.VERSION.RELEASE).append("\n");
                results.append("- SDK Level: ").append(Build.VERSION.SDK_INT).append("\n\n");
            } catch (Exception e) {
                results.append("- Error getting device info: ").append(e.getMessage()).append("\n\n");
            }
            
            // Check permissions with error handling
            results.append("Permission Status:\n");
            try {
                boolean batteryOptimized = AutoStartPermissionHelper.isBatteryOptimizationDisabled(this);
                results.append("- Battery Optimization: ")
                       .append(batteryOptimized ? "✓ DISABLED (GOOD)" : "✗ ENABLED (BAD)")
                       .append("\n");
                
                boolean overlayPermission = AutoStartPermissionHelper.canDrawOverlays(this);
                results.append("- Draw Over Apps: ")
                       .append(overlayPermission ? "✓ ALLOWED (GOOD)" : "✗ DENIED (BAD)")
                       .append("\n");
            } catch (Exception e) {
                results.append("- Permission Check Error: ").append(e.getMessage()).append("\n");
            }
            
            // Check boot receiver status with error handling
            results.append("\nBoot Receiver Status:\n");
            try {
                PackageManager pm = getPackageManager();
                ComponentName bootReceiver = new ComponentName(this, BootReceiver.class);
                // getComponentEnabledSetting reports only a runtime override. DEFAULT means none
                // was set and the manifest's enabled value applies. Any other state, for example a
                // user-disabled value, falls to the default branch and shows its raw number.
                int state = pm.getComponentEnabledSetting(bootReceiver);
                String stateText;
                switch (state) {
                    case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
                        stateText = "✓ DEFAULT (SHOULD WORK)";
                        break;
                    case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                        stateText = "✓ ENABLED (GOOD)";
                        break;
                    case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
                        stateText = "✗ DISABLED (BAD)";
                        break;
                    default:
                        stateText = "? UNKNOWN (" + state + ")";
                        break;
                }
                results.append("- Boot Receiver: ").append(stateText).append("\n");
            } catch (Exception e) {
                results.append("- Boot Receiver Check Error: ").append(e.getMessage()).append("\n");
            }
            
            // Check manifest permissions
            results.append("\nManifest Permissions:\n");
            String[] permissions = {
                android.Manifest.permission.RECEIVE_BOOT_COMPLETED,
                android.Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                android.Manifest.permission.SYSTEM_ALERT_WINDOW,
                android.Manifest.permission.FOREGROUND_SERVICE
            };
            
            // Each permission is matched against the app's requested permissions from the package
            // info. A match prints DECLARED; no match prints MISSING, and so does a null
            // requestedPermissions array.
            for (String permission : permissions) {
                try {
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(
                        getPackageName(), PackageManager.GET_PERMISSIONS);
                    boolean hasPermission = false;
                    if (packageInfo.requestedPermissions != null) {
                        for (String requestedPermission : packageInfo.requestedPermissions) {
                            if (permission.equals(requestedPermission)) {
                                hasPermission = true;
                                break;
                            }
                        }
                    }
                    // Prints only the part after the last dot, so
                    // android.permission.RECEIVE_BOOT_COMPLETED appears as RECEIVE_BOOT_COMPLETED.
                    results.append("- ").append(permission.substring(permission.lastIndexOf('.') + 1)).append(": ");
                    results.append(hasPermission ? "✓ DECLARED" : "✗ MISSING");
                    results.append("\n");
                } catch (Exception e) {
                    results.append("- ").append(permission).append(": ERROR - ").append(e.getMessage()).append("\n");
                }
            }
            
            // Recommendations
            results.append("\nRecommendations:\n");
            // These checks call the helper again outside any section try. An exception here
            // reaches the outer handler, which replaces the whole report with an error message.
            if (!AutoStartPermissionHelper.isBatteryOptimizationDisabled(this)) {
                results.append("1. Disable battery optimization for DGT7\n");
            }
            
            if (!AutoStartPermissionHelper.canDrawOverlays(this)) {
                results.append("2. Allow DGT7 to display over other apps\n");
            }
            
            // Items 3 to 5 are added unconditionally, whatever the device state.
            results.append("3. Enable auto-start in device settings (manufacturer-specific)\n");
            results.append("4. Allow background app refresh for DGT7\n");
            results.append("5. Test using 'Test Boot Receiver' button below\n");
            
            diagnosticResults.setText(results.toString());
            Log.i(TAG, "Diagnostics completed successfully");
            
        } catch (Exception e) {
            Log.e(TAG, "Error running diagnostics: " + e.getMessage(), e);
            if (diagnosticResults != null) {
                diagnosticResults.setText("Error running diagnostics: " + e.getMessage() + "\n\nPlease check logs for details.");
            }
        }
    }
    
    /**
     * Sends a broadcast carrying only the TEST_BOOT action, with no component set. The toast
     * confirms that the broadcast was sent, not that anything received it.
     */
    private void testBootReceiver() {
        Log.i(TAG, "Testing boot receiver functionality");
        
        try {
            // Send test broadcast
            Intent testIntent = new Intent("com.sdk.defigard.demoapp.TEST_BOOT");
            sendBroadcast(testIntent);
            
            Toast.makeText(this, "Boot receiver test sent! Check logcat for results.", Toast.LENGTH_LONG).show();
            Log.i(TAG, "Test boot broadcast sent successfully");
        } catch (Exception e) {
            Log.e(TAG, "Failed to send test boot broadcast: " + e.getMessage(), e);
            Toast.makeText(this, "Test failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Delegates to the helper, which already falls back to the app details page; this catch covers
     * failures that get past it.
     */
    private void openAutoStartSettings() {
        try {
            AutoStartPermissionHelper.openAutoStartSettings(this);
        } catch (Exception e) {
            Log.e(TAG, "Failed to open auto-start settings: " + e.getMessage(), e);
            Toast.makeText(this, "Failed to open settings: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * OK finishes the activity, and Retry calls recreate so onCreate runs again from scratch. If
     * recreate or the dialog itself fails, the activity finishes.
     */
    private void showSimpleErrorDialog(String errorMessage) {
        try {
            new AlertDialog.Builder(this)
                .setTitle("Diagnostic Error")
                .setMessage("Failed to load auto-start diagnostics:\n\n" + errorMessage + 
                           "\n\nPlease check logs for details.")
                .setPositiveButton("OK", (dialog, which) -> finish())
                .setNegativeButton("Retry", (dialog, which) -> {
                    try {
                        recreate();
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to recreate activity: " + e.getMessage(), e);
                        finish();
                    }
                })
                .show();
        } catch (Exception e) {
            Log.e(TAG, "Failed to show error dialog: " + e.getMessage(), e);
            finish();
        }
    }
}
