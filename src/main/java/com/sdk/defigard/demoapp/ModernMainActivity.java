/*
 * Shows a touch screen for one paired device: connection status, device details, action buttons
 * and four coloured status indicators. A fragment with no view, found or added by tag in onCreate,
 * does all device work; this activity only forwards button presses to it. The fragment reports
 * back through showConnected and showDisconnected, which set the isConnected flag and repaint the
 * cards. That flag decides whether the main button connects or disconnects, and whether the action
 * buttons do anything. Every view update goes through runOnUiThread, so the fragment can call back
 * from any thread.
 */
package com.sdk.defigard.demoapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.sdk.defigard.common.logger.Log;

import schiller.sdk.defigard.touch7.Touch7Info;

/**
 * Modern interface moderna per AOC:DGT7
 * <p>
 * Interfaccia touch-friendly con design system aziendale per dispositivi
 * medicali
 */
public class ModernMainActivity extends AppCompatActivity {
    public static final String TAG = "ModernMainActivity";

    private MaterialToolbar toolbar;
    private ExtendedFloatingActionButton fabQuickActions;
    private BluetoothBackgroundService bluetoothBackgroundService;
    private boolean isBoundToBluetoothService = false;
    /**
     * Written only by updateConnectionStatus, before its UI runnable is queued, so a click that
     * comes right after already sees the new state even if the repaint is still pending.
     */
    private boolean isConnected = false;
    /**
     * Set by updateConnectionStatus: the device name on connect, an empty string on disconnect.
     */
    private String connectedDeviceName = "";
    /**
     * Set in onCreate before any listener can fire, and used for every device operation.
     */
    private DemoAppFragment demoAppFragment;

    // UI cards
    private androidx.cardview.widget.CardView connectionStatusCard;
    /**
     * These three cards are shown or hidden together by updateConnectionStatus;
     * connectionStatusCard always stays visible.
     */
    private androidx.cardview.widget.CardView deviceInfoCard;
    private androidx.cardview.widget.CardView actionsCard;
    private androidx.cardview.widget.CardView statusIndicatorsCard;

    // Connection status elements
    private android.widget.ImageView connectionStatusIcon;
    private android.widget.TextView connectionStatusText;
    private MaterialButton connectDeviceButton;

    // Device info elements
    private android.widget.TextView deviceNameValue;
    private android.widget.TextView serialNumberValue;
    private android.widget.TextView softwareVersionValue;
    private android.widget.TextView hardwareVersionValue;

    // Action buttons
    private MaterialButton getInterventionsButton;
    private MaterialButton getVitalsButton;
    private MaterialButton startStreamingButton;

    // Status indicators
    private android.widget.ImageView dataConnectionIndicator;
    /**
     * Coloured only by updateStatusIndicators, one flag per indicator.
     */
    private android.widget.ImageView deviceCommunicationIndicator;
    private android.widget.ImageView vitalStreamingIndicator;
    private android.widget.ImageView systemHealthIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before initializeViews, because findViewById returns null until the layout is
        // inflated.
        setContentView(R.layout.activity_main);

        // Initialize views
        initializeViews();
        // Both calls use fields filled by initializeViews, so they must stay after it.
        setupToolbar();
        setupEventListeners();

        // The fragment without a view owns the link to the device.
        demoAppFragment = (DemoAppFragment) getSupportFragmentManager().findFragmentByTag(DemoAppFragment.TAG);
        if (demoAppFragment == null) {
            demoAppFragment = new DemoAppFragment();
            getSupportFragmentManager().beginTransaction().add(demoAppFragment, DemoAppFragment.TAG).commitNow();
        }

        // Check if started automatically after OS boot
        if (getIntent().getBooleanExtra("auto_start", false)) {
            Log.i(TAG, "ModernMainActivity started automatically after OS boot");
        }

        // Initialize UI state
        updateConnectionStatus(false, "");

        Log.i(TAG, "Modern AOC:DGT7 interface initialized");
    }

    private void initializeViews() {
        // Toolbar
        toolbar = findViewById(R.id.toolbar);

        // Cards
        connectionStatusCard = findViewById(R.id.connection_status_card);
        deviceInfoCard = findViewById(R.id.device_info_card);
        actionsCard = findViewById(R.id.actions_card);
        statusIndicatorsCard = findViewById(R.id.status_indicators_card);

        // Connection status
        connectionStatusIcon = findViewById(R.id.connection_status_icon);
        connectionStatusText = findViewById(R.id.connection_status_text);
        connectDeviceButton = findViewById(R.id.connect_device_button);

        // Device info
        deviceNameValue = findViewById(R.id.device_name_value);
        serialNumberValue = findViewById(R.id.serial_number_value);
        softwareVersionValue = findViewById(R.id.software_version_value);
        hardwareVersionValue = findViewById(R.id.hardware_version_value);

        // Action buttons
        getInterventionsButton = findViewById(R.id.get_interventions_button);
        getVitalsButton = findViewById(R.id.get_vitals_button);
        startStreamingButton = findViewById(R.id.start_streaming_button);

        // Status indicators
        dataConnectionIndicator = findViewById(R.id.data_connection_indicator);
        deviceCommunicationIndicator = findViewById(R.id.device_communication_indicator);
        vitalStreamingIndicator = findViewById(R.id.vital_streaming_indicator);
        systemHealthIndicator = findViewById(R.id.system_health_indicator);

        // FAB
        fabQuickActions = findViewById(R.id.fab_quick_actions);
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.app_name));
        }
    }

    private void setupEventListeners() {
        // Connect/Disconnect device
        connectDeviceButton.setOnClickListener(v -> {
            if (!isConnected) {
                startDeviceDiscovery();
            } else {
                disconnectDevice();
            }
        });

        // Action buttons
        getInterventionsButton.setOnClickListener(v -> {
            // Presses are ignored while disconnected; the card is hidden then anyway, so this also
            // covers a press that lands during a state change.
            if (isConnected) {
                getInterventions();
            }
        });

        getVitalsButton.setOnClickListener(v -> {
            if (isConnected) {
                getVitalData();
            }
        });

        startStreamingButton.setOnClickListener(v -> {
            if (isConnected) {
                startDataStreaming();
            }
        });

        // Quick actions FAB
        fabQuickActions.setOnClickListener(v -> showQuickActionsMenu());
    }

    private void startDeviceDiscovery() {
        Log.i(TAG, "Starting device discovery...");
        // Changes no UI itself; the result comes later through showConnected, or through
        // showDisconnected on failure.
        demoAppFragment.connectToPairedDevice();
    }

    /**
     * Called by the fragment once the device has reported its information.
     */
    void showConnected(Touch7Info info) {
        // info must be non-null, since its fields are read directly. Streaming stays at the
        // warning colour until startDataStreaming sets it green.
        updateConnectionStatus(true, info.name);
        updateDeviceInfo(info.name, info.serialNumber, info.versionSoftware, info.versionHardware);
        updateStatusIndicators(true, true, false, true);
    }

    private void disconnectDevice() {
        Log.i(TAG, "Disconnecting device...");
        demoAppFragment.disconnectDevice();
        // Repaints at once instead of waiting for the fragment's callback; if the fragment also
        // calls showDisconnected, the same state is simply applied again.
        showDisconnected();
    }

    /**
     * Called by the fragment when the link is lost, and after Disconnect.
     */
    void showDisconnected() {
        updateConnectionStatus(false, "");
        clearDeviceInfo();
        updateStatusIndicators(false, false, false, false);
    }

    private void getInterventions() {
        Log.i(TAG, "Getting interventions...");
        demoAppFragment.showInterventions();
    }

    private void getVitalData() {
        Log.i(TAG, "Getting vital data...");
        demoAppFragment.showVitals();
    }

    private void startDataStreaming() {
        Log.i(TAG, "Starting data streaming...");
        demoAppFragment.startStreaming();
        // All four indicators turn green as soon as streaming is requested, without any
        // confirmation from the fragment.
        updateStatusIndicators(true, true, true, true);
        Toast.makeText(this, "Data streaming started", Toast.LENGTH_SHORT).show();
    }

    private void showQuickActionsMenu() {
        Log.i(TAG, "Showing quick actions menu...");
        // Opens the same menu as the toolbar overflow, built from R.menu.main in
        // onCreateOptionsMenu.
        openOptionsMenu();
    }

    /**
     * Example: updateConnectionStatus(true, "X") shows "Connected to X" in the success colour and
     * sets the button to "Disconnect". With false, deviceName is stored but the text comes from
     * string resources.
     */
    private void updateConnectionStatus(boolean connected, String deviceName) {
        isConnected = connected;
        connectedDeviceName = deviceName;

        // Queues the repaint unless already on the UI thread, so fragment callbacks from worker
        // threads never touch views directly.
        runOnUiThread(() -> {
            if (connected) {
                connectionStatusIcon.setImageResource(R.drawable.ic_bluetooth);
                connectionStatusIcon.setColorFilter(ContextCompat.getColor(this, R.color.aoc_success));
                connectionStatusText.setText("Connected to " + deviceName);
                connectionStatusText.setTextColor(ContextCompat.getColor(this, R.color.aoc_success));
                connectDeviceButton.setText("Disconnect");
                connectDeviceButton.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_bluetooth_disabled));

                deviceInfoCard.setVisibility(android.view.View.VISIBLE);
                actionsCard.setVisibility(android.view.View.VISIBLE);
                statusIndicatorsCard.setVisibility(android.view.View.VISIBLE);
            } else {
                connectionStatusIcon.setImageResource(R.drawable.ic_bluetooth_disabled);
                connectionStatusIcon.setColorFilter(ContextCompat.getColor(this, R.color.aoc_error));
                connectionStatusText.setText(getString(R.string.not_connected));
                connectionStatusText.setTextColor(ContextCompat.getColor(this, R.color.aoc_error));
                connectDeviceButton.setText(getString(R.string.connect_device));
                connectDeviceButton.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_bluetooth));

                deviceInfoCard.setVisibility(android.view.View.GONE);
                actionsCard.setVisibility(android.view.View.GONE);
                statusIndicatorsCard.setVisibility(android.view.View.GONE);
            }
        });
    }

    /**
     * A null field is shown as "--", the same placeholder clearDeviceInfo uses, so a partial
     * report leaves no stale values.
     */
    private void updateDeviceInfo(String deviceName, String serialNumber, String softwareVersion,
            String hardwareVersion) {
        runOnUiThread(() -> {
            deviceNameValue.setText(deviceName != null ? deviceName : "--");
            serialNumberValue.setText(serialNumber != null ? serialNumber : "--");
            softwareVersionValue.setText(softwareVersion != null ? softwareVersion : "--");
            hardwareVersionValue.setText(hardwareVersion != null ? hardwareVersion : "--");
        });
    }

    /**
     * Resets all four values so a later connection to another device never shows the previous
     * device's details.
     */
    private void clearDeviceInfo() {
        runOnUiThread(() -> {
            deviceNameValue.setText("--");
            serialNumberValue.setText("--");
            softwareVersionValue.setText("--");
            hardwareVersionValue.setText("--");
        });
    }

    /**
     * Each true flag gives the success colour. A false flag gives the error colour, except
     * vitalStreaming, which falls back to the warning colour because idle streaming is not a
     * fault.
     */
    private void updateStatusIndicators(boolean dataConnection, boolean deviceCommunication,
            boolean vitalStreaming, boolean systemHealth) {
        runOnUiThread(() -> {
            dataConnectionIndicator.setColorFilter(ContextCompat.getColor(this,
                    dataConnection ? R.color.aoc_success : R.color.aoc_error));
            deviceCommunicationIndicator.setColorFilter(ContextCompat.getColor(this,
                    deviceCommunication ? R.color.aoc_success : R.color.aoc_error));
            vitalStreamingIndicator.setColorFilter(ContextCompat.getColor(this,
                    vitalStreaming ? R.color.aoc_success : R.color.aoc_warning));
            systemHealthIndicator.setColorFilter(ContextCompat.getColor(this,
                    systemHealth ? R.color.aoc_success : R.color.aoc_error));
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle-log item is consumed without further action
        if (item.getItemId() == R.id.menu_toggle_log) {
            return true;
        }

        // Returning true marks the item as handled, so super is not consulted for it.
        if (item.getItemId() == R.id.menu_auto_start_settings) {
            AutoStartPermissionHelper.showAutoStartPermissionDialog(this);
            return true;
        }

        if (item.getItemId() == R.id.menu_auto_start_diagnostics) {
            // Opens a separate diagnostics screen; this activity stays on the back stack beneath
            // it.
            startActivity(new Intent(this, AutoStartDiagnosticActivity.class));
            return true;
        }

        // Items not matched above, including any the framework adds, are left to the default
        // handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // The lifecycle overrides only log. Connection state is held in the fragment and the flag,
        // and is not touched here.
        super.onResume();
        Log.i(TAG, "Modern AOC:DGT7 interface resumed");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "Modern AOC:DGT7 interface paused");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Modern AOC:DGT7 interface destroyed");
    }
}
