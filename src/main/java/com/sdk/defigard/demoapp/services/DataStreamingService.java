package com.sdk.defigard.demoapp.services;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sdk.defigard.demoapp.models.Information;
import com.sdk.defigard.demoapp.network.NodeServerClient;
import com.sdk.defigard.demoapp.utils.DownsamplingUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import schiller.sdk.defigard.touch7.Event;
import schiller.sdk.defigard.touch7.Touch7Info;
import schiller.sdk.defigard.touch7.TrendData;
import schiller.sdk.defigard.touch7.TrendFormat;
import schiller.sdk.defigard.touch7.TrendRecord;
import schiller.sdk.defigard.touch7.WaveData;
import schiller.sdk.defigard.touch7.WaveSample;
import schiller.sdk.defigard.touch7.WaveSampleType;
import schiller.sdk.defigard.touch7.WaveSamples;

public class DataStreamingService {
    private static final String TAG = "DataStreamingService";
    /**
     * Compared against wall-clock deltas in shouldSendAlarm; a repeat at 9,999 ms is filtered, one
     * at 10,000 ms is sent.
     */
    private static final long ALARM_COOLDOWN_MS = 10000L; // 10 seconds between repeated activations of the same alarm
    private static final int SAMPLING_RATE = 35; // Rate passed to wave data downsampling

    private Context context;
    private NodeServerClient nodeClient;
    private Touch7Info deviceInfo;
    private DataStreamListener streamListener;

    private boolean isTrendStreamingActive = false;
    private boolean isVitalStreamingActive = false;
    private boolean isWaveStreamingActive = false;
    private boolean isEventStreamingActive = false;
    private boolean deviceConnected = false; // Device BT connection state

    // Track last reported device status to avoid redundant server updates
    private Boolean lastReportedStatus = null; // null = not yet reported, true = online, false = offline


    private Gson gson;
    private SimpleDateFormat dateFormat;

    // Trend format storage for unit translation and data packing
    private Map<Integer, TrendFormat> trendFormats;

    // Active alarm tracking for deduplication
    private Map<String, Long> activeAlarms; // alarm description -> last activation time

    // Latest vital signs data storage for immediate access
    private Map<String, String> latestVitalSigns;

    // Current alarm text for immediate access
    private String currentAlarmText;

    public interface DataStreamListener {
        void onDeviceInfoReceived(Touch7Info deviceInfo);
        void onStreamingStatusChanged(String streamType, boolean isActive);
        void onConnectionStatusChanged(String status);
        void onNodeConnectionStatusChanged(String status);
        void onAlarmReceived(String alarmData, boolean isActive);
    }

    public DataStreamingService(Context context) {
        this.context = context;
        this.nodeClient = new NodeServerClient(context);
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        this.trendFormats = new HashMap<>();
        this.activeAlarms = new HashMap<>();
        this.latestVitalSigns = new HashMap<>();
        // Not reset by resetDataTransmission, so the last alarm text survives a Bluetooth
        // disconnect.
        this.currentAlarmText = "NO ACTIVE ALARM";

        // Set up Node client connection listener
        nodeClient.setConnectionListener(new NodeServerClient.NodeConnectionListener() {
            @Override
            public void onConnected(String status) {
                Log.d(TAG, "Node: " + status);
                if (streamListener != null) {
                    streamListener.onNodeConnectionStatusChanged(status);
                }
            }

            @Override
            public void onDisconnected(String status) {
                Log.d(TAG, "Node: " + status);
                if (streamListener != null) {
                    streamListener.onNodeConnectionStatusChanged(status);
                }
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "Node error: " + error);
                if (streamListener != null) {
                    streamListener.onNodeConnectionStatusChanged("Error: " + error);
                }
            }
        });
    }

    public void setStreamListener(DataStreamListener listener) {
        this.streamListener = listener;
    }

    /**
     * Marks the device connected locally without touching lastReportedStatus. The server is told
     * the device is online only after registration succeeds.
     */
    public void initializeWithDeviceInfo(Touch7Info deviceInfo) {
        this.deviceInfo = deviceInfo;
        this.deviceConnected = true; // Set connection state to ONLINE
        Log.d(TAG, "Device info initialized, deviceConnected set to TRUE");

        // Inform NodeServerClient of serial number for payload construction
        if (deviceInfo.serialNumber != null && !deviceInfo.serialNumber.isEmpty()) {
            nodeClient.setDeviceSerialNumber(deviceInfo.serialNumber);
        }

        if (streamListener != null) {
            streamListener.onDeviceInfoReceived(deviceInfo);
        }

        // Register device with Node server
        nodeClient.registerDevice(deviceInfo.name, deviceInfo.serialNumber, deviceInfo.versionHardware, deviceInfo.versionSoftware, "3.5.0", new NodeServerClient.RegisterCallback() {
            @Override
            public void onSuccess(NodeServerClient.RegisterResponse response) {
                Log.d(TAG, "Device registered successfully");
                // TCP sockets are opened only after a successful registration. On failure the
                // error is only logged and nothing here retries.
                nodeClient.connectTcpSockets();
                nodeClient.updateDeviceStatus(true);
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "Device registration failed: " + error);
            }
        });
    }

    public void storeTrendFormats(List<TrendFormat> formats) {
        // Replaces the whole set. If two formats share a trendId, the later one wins.
        trendFormats.clear();
        for (TrendFormat format : formats) {
            trendFormats.put(format.trendId, format);
        }
        Log.d(TAG, "Stored " + trendFormats.size() + " trend formats");
    }

    public void processTrendData(TrendData trendData) {
        // All three guards must hold; otherwise the batch is dropped with only a warning.
        if (deviceInfo == null || !deviceConnected || !nodeClient.isConnected()) {
            Log.w(TAG, "Cannot process trend data: device not initialized, disconnected, or node not connected");
            return;
        }

        try {
            List<TrendRecordData> vitalsList = new ArrayList<>();

            // Generate timestamp for all vitals
            String timestamp;
            // One timestamp is shared by every record in the batch. It holds the time of day only,
            // with no date, and falls back to the local clock when recordTime is null.
            if (trendData.recordTime != null) {
                timestamp = dateFormat.format(trendData.recordTime.getTime());
            } else {
                timestamp = dateFormat.format(new Date());
            }

            for (TrendRecord record : trendData.trendRecords) {
                // Records whose trendId has no stored format are skipped entirely and not cached.
                // storeTrendFormats must therefore run first, and again after a reset, because a
                // reset clears the formats.
                TrendFormat format = trendFormats.get(record.trendId);
                if (format != null) {
                    TrendRecordData trendRecord = new TrendRecordData();
                    trendRecord.TrendName = record.trendName;
                    trendRecord.Value = record.value;
                    trendRecord.DeviceValue = record.deviceValue;
                    trendRecord.Unit = format.unit;
                    trendRecord.dateTime = timestamp;

                    vitalsList.add(trendRecord);

                    // Update latest vital signs storage for immediate access
                    if (record.trendName != null) {
                        // Example: "Heart Rate" becomes the key "HEART_RATE" with value "72.0" for
                        // 72.0. toUpperCase uses the default locale.
                        String vitalName = record.trendName.toUpperCase().replace(" ", "_");
                        latestVitalSigns.put(vitalName, String.valueOf(record.value));
                    }
                }
            }

            // Nothing is sent when no record matched a format.
            if (!vitalsList.isEmpty()) {
                Information vitalsData = new Information("vital", vitalsList,
                        deviceInfo.serialNumber);
                nodeClient.sendData(vitalsData);
                Log.d(TAG, "Sent vital signs: " + vitalsList.size() + " records");

                // DEBUG: Log details of each vital sign being sent
                for (TrendRecordData vital : vitalsList) {
                    Log.v(TAG, "  Vital: " + vital.TrendName + " = " + vital.Value + " " + vital.Unit +
                          " (DeviceValue=" + vital.DeviceValue + ", time=" + vital.dateTime + ")");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error processing trend data", e);
        }
    }

    public void processWaveData(WaveData waveData) {
        if (deviceInfo == null || !deviceConnected || !nodeClient.isConnected()) {
            Log.w(TAG, "Cannot process wave data: device not initialized, disconnected, or node not connected");
            return;
        }

        // Send wave data immediately without timer batching
        sendWaveDataImmediately(waveData);
    }

    /**
     * Repeats the caller's guard and also rejects a null waveData.
     */
    private void sendWaveDataImmediately(WaveData waveData) {
        if (waveData == null || deviceInfo == null || !deviceConnected || !nodeClient.isConnected()) {
            return;
        }

        try {
            int totalSentChunks = 0;

            if (waveData.samples != null) {
                for (Map.Entry<WaveSampleType, WaveSamples> entry : waveData.samples.entrySet()) {
                    WaveSampleType type = entry.getKey();
                    WaveSamples samples = entry.getValue();

                    if (samples != null && samples.samples != null && !samples.samples.isEmpty()) {
                        // Apply different processing based on wave type
                        String dataStr;
                        // ECG leads and CO2 are downsampled, SpO2 is rescaled, and any other type
                        // is sent as raw comma-joined values.
                        if (type == WaveSampleType.EcgI || type == WaveSampleType.EcgII ||
                            type == WaveSampleType.EcgIII || type == WaveSampleType.EcgDefi) {
                            // ECG data: downsample using DownsamplingUtil
                            int[] rawSamples = new int[samples.samples.size()];
                            int idx = 0;
                            for (WaveSample sample : samples.samples) {
                                rawSamples[idx++] = sample.sampleValue;
                            }
                            dataStr = DownsamplingUtil.downsampleToString(rawSamples, SAMPLING_RATE);
                        } else if (type == WaveSampleType.Spo2) {
                            // SpO2 data: scale to (value / 2^15 + 1) * 100, rounded
                            List<String> scaledSamples = new ArrayList<>();
                            for (WaveSample sample : samples.samples) {
                                // Examples: sampleValue 0 gives 100, -16384 gives 50, 16384 gives
                                // 150 and -32768 gives 0.
                                double scaledValue = ((double) sample.sampleValue / (1 << 15) + 1) * 100;
                                int finalValue = (int) Math.round(scaledValue);
                                scaledSamples.add(String.valueOf(finalValue));
                            }
                            dataStr = String.join(",", scaledSamples);
                        } else if (type == WaveSampleType.Co2) {
                            // CO2 data: downsample using DownsamplingUtil (same as ECG)
                            int[] rawSamples = new int[samples.samples.size()];
                            int idx = 0;
                            for (WaveSample sample : samples.samples) {
                                rawSamples[idx++] = sample.sampleValue;
                            }
                            dataStr = DownsamplingUtil.downsampleToString(rawSamples, SAMPLING_RATE);
                        } else {
                            // Other wave types: use original string format
                            List<String> sampleStrings = new ArrayList<>();
                            for (WaveSample sample : samples.samples) {
                                sampleStrings.add(String.valueOf(sample.sampleValue));
                            }
                            dataStr = String.join(",", sampleStrings);
                        }

                        // Create and send single wave data record - NO CHUNKING or PADDING
                        Information waveDetail = new Information(type.name(), dataStr,
                                deviceInfo.serialNumber);

                        // Send immediately via NodeServerClient
                        nodeClient.sendData(waveDetail);

                        // Counts wave types sent, not chunks.
                        totalSentChunks++;

                        // DEBUG: Log details of each waveform segment being sent
                        int originalSamples = samples.samples.size();
                        // An empty dataStr is counted as 0 because "".split(",") returns one empty
                        // element.
                        int transmittedSamples = dataStr.isEmpty() ? 0 : dataStr.split(",").length;

                        // Truncate data string for logging to avoid spam
                        String dataPreview = dataStr.length() > 50 ? dataStr.substring(0, 50) + "..." : dataStr;
                        Log.v(TAG, "  Waveform: " + type.name() + " - " + originalSamples + " original samples, " +
                              transmittedSamples + " transmitted samples (data: " + dataPreview + ")");
                    }
                }
            }

            Log.d(TAG, "Sent wave data: " + totalSentChunks + " sample types");
        } catch (Exception e) {
            Log.e(TAG, "Error processing wave data", e);
        }
    }

    private String samplesToString(List<Pair<Integer, Integer>> samples) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < samples.size(); i++) {
            sb.append(samples.get(i).second); // Use value part
            if (i < samples.size() - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    public void processEventData(Event event) {
        // Logged before the null check, so null events still leave a trace.
        Log.d(TAG, "processEventData() called - event: " + (event != null ? "present" : "null"));
        try {
            if (event == null) {
                Log.w(TAG, "Received null event from device");
                return;
            }

            Log.d(TAG, "Received device event: " +
                    "tag=" + event.getTag() +
                    ", payloadLength=" + (event.getPayload() != null ? event.getPayload().length : 0));

            // The null check comes first, so a null event is dropped even when the device is
            // online.
            if (deviceInfo == null || !deviceConnected || !nodeClient.isConnected()) {
                Log.w(TAG, "Cannot process event data: device not initialized, disconnected, or node not connected");
                return;
            }


            EventDataInfo eventData = new EventDataInfo();

            // Generate timestamp - guard against null eventTime
            if (event.getEventTime() != null) {
                // Time of day only, with no date.
                SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss", Locale.US);
                eventData.time = timeFormatter.format(event.getEventTime().getTime());
            } else {
                SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss", Locale.US);
                eventData.time = timeFormatter.format(new Date());
            }

            // Use payload as the alarm message text - guard against null/empty payloads
            if (event.getPayload() != null && event.getPayload().length > 0) {
                try {
                    // On the hex fallback each byte becomes two uppercase digits, e.g. bytes 0x0A,
                    // 0xFF give "0AFF".
                    eventData.data = new String(event.getPayload(), "UTF-8");
                } catch (Exception e) {
                    // Fallback: convert bytes to hex if UTF-8 conversion fails
                    StringBuilder hex = new StringBuilder();
                    for (byte b : event.getPayload()) {
                        hex.append(String.format("%02X", b));
                    }
                    eventData.data = hex.toString();
                }
            } else {
                // No payload: send an empty alarm text
                eventData.data = "";
            }

            // Apply alarm deduplication and filtering logic
            boolean alarmActive = true;
            // shouldSendAlarm updates activeAlarms, so it must be called exactly once per event. A
            // filtered event changes neither currentAlarmText nor the listener.
            boolean shouldSendAlarm = shouldSendAlarm(eventData.data);

            if (!shouldSendAlarm) {
                Log.i(TAG, "DUPLICATE ALARM FILTERED: " + eventData.data.substring(0, Math.min(50, eventData.data.length())));
                return; // Filter out duplicate alarms (within 10s cooldown)
            }

            // Immediately send alarm data to server
            Information alarmData = new Information("alarm", eventData,
                    deviceInfo.serialNumber);
            nodeClient.sendData(alarmData);
            Log.d(TAG, "Sent alarm data: time=" + eventData.time + ", data length=" + eventData.data.length());

            // Determine if alarm is active (not starting with "Switching OFF:")
            alarmActive = !eventData.data.startsWith("Switching OFF:");

            // Update current alarm text
            currentAlarmText = eventData.data;

            // Notify listener for local UI updates
            if (streamListener != null) {
                streamListener.onAlarmReceived(eventData.data, alarmActive);
            }

            // Log alarm content for debugging (safe substring to avoid exceptions)
            if (eventData.data.length() > 0) {
                Log.v(TAG, "  Alarm content (first 200 chars): " + eventData.data.substring(0, Math.min(200, eventData.data.length())));
            } else {
                Log.v(TAG, "  Alarm content: (empty)");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error processing event data", e);
        }
    }

    /**
     * Determine if alarm should be sent to server based on deduplication and OFF/ON logic.
     *
     * Rules:
     * 1. Switching OFF alarms: only send if alarm is currently active
     * 2. Other alarms ("Emergence: " prefix stripped): send if new, or if at least 10 seconds
     *    have passed since the last activation
     * 3. Empty alarms: always send
     */
    private boolean shouldSendAlarm(String data) {
        // Empty or null text bypasses deduplication and never enters activeAlarms, so each such
        // event is sent.
        if (data == null || data.isEmpty()) {
            return true; // Send empty/null alarms anyway
        }

        long now = System.currentTimeMillis();

        // Handle "Switching OFF:" messages - remove alarm from active set
        if (data.startsWith("Switching OFF:")) {
            // The description after "Switching OFF: " is trimmed and must equal the key stored on
            // activation. For example, "Switching OFF: HR high" clears a key stored from
            // "Emergence: HR high" or "HR high".
            String alarmDescription = data.substring("Switching OFF: ".length()).trim();
            // An OFF event for an alarm never activated, already cleared, or wiped by a reset is
            // not sent.
            if (activeAlarms.containsKey(alarmDescription)) {
                activeAlarms.remove(alarmDescription);
                Log.i(TAG, "ALARM CLEARED: " + alarmDescription);
                return true; // Send OFF alarm to clear it
            } else {
                Log.i(TAG, "ALARM NOT ACTIVE (filtering Switching OFF): " + alarmDescription);
                return false; // Filter OFF alarm for non-active alarm
            }
        }

        // Extract alarm description (strip "Emergence: " prefix)
        String alarmDescription = data;
        // With the prefix removed, "Emergence: X" and a bare "X" share one key and one cooldown.
        if (alarmDescription.startsWith("Emergence: ")) {
            alarmDescription = alarmDescription.substring("Emergence: ".length()).trim();
        }

        // Filtered repeats do not refresh the stored time. A device repeating every 3 s is sent at
        // 0 s and 12 s, and filtered at 3, 6 and 9 s.
        if (activeAlarms.containsKey(alarmDescription)) {
            long lastTime = activeAlarms.get(alarmDescription);
            long delta = now - lastTime;
            // Apply cooldown: only send if at least 10s since last activation
            if (delta < ALARM_COOLDOWN_MS) {
                Log.i(TAG, "ALARM DUPLICATE FILTERED (cooldown: " + (delta/1000) + "s/10s): " + alarmDescription);
                return false;
            } else {
                // Re-activate alarm after cooldown - update timestamp and allow send
                activeAlarms.put(alarmDescription, now);
                Log.i(TAG, "ALARM RE-ACTIVATED (cooldown expired, device still reporting): " + alarmDescription +
                      " (active alarms: " + activeAlarms.size() + ")");
                return true;
            }
        }

        // New alarm - add to active tracking and send
        activeAlarms.put(alarmDescription, now);
        Log.i(TAG, "ALARM ACTIVATED: " + alarmDescription + " (active alarms: " + activeAlarms.size() + ")");
        return true;
    }

    /**
     * Only "trend" and "wave" change flags. Other stream types are only logged, and the listener
     * is not notified.
     */
    public void updateStreamingStatus(String streamType, boolean isActive) {
        // Track streaming status for informational purposes only
        if ("trend".equals(streamType)) {
            isTrendStreamingActive = isActive;
        } else if ("wave".equals(streamType)) {
            isWaveStreamingActive = isActive;
        }

        String status = isActive ? "activated" : "deactivated";
        if ("wave".equals(streamType) && isActive) {
            status += " (immediate transmission)";
        }
        Log.d(TAG, streamType + " streaming " + status);
    }


    public boolean isNodeConnected() {
        return nodeClient != null && nodeClient.isConnected();
    }

    /**
     * Update device connection status both internally and on the Node server
     * @param connected true if device is connected via Bluetooth, false otherwise
     */
    public void updateDeviceStatus(boolean connected) {
        // Always update internal connection state first
        deviceConnected = connected;
        Log.i(TAG, "Device connection state updated: " + (deviceConnected ? "CONNECTED" : "DISCONNECTED"));

        // If disconnecting, immediately reset data transmission state
        if (!connected) {
            // The reset sets lastReportedStatus to null, so the check below never skips an offline
            // report. It also clears deviceInfo, so all data is dropped until
            // initializeWithDeviceInfo runs again.
            resetDataTransmission();
        }

        // Only skip the server update if the status hasn't changed since last update
        if (lastReportedStatus != null && lastReportedStatus == connected) {
            Log.d(TAG, "Status unchanged (" + (connected ? "ONLINE" : "OFFLINE") +
                       "), skipping redundant server update");
            return;
        }

        if (nodeClient != null) {
            Log.i(TAG, "=== UPDATING DEVICE STATUS TO NODE SERVER ===");
            Log.i(TAG, "Status CHANGED: " + (lastReportedStatus == null ? "INITIAL" : (lastReportedStatus ? "ONLINE" : "OFFLINE")) +
                       " \u2192 " + (connected ? "ONLINE" : "OFFLINE"));
            Log.i(TAG, "WebSocket connection: " + (nodeClient.isConnected() ? "MAINTAINED" : "DISCONNECTED"));
            Log.i(TAG, "IMPORTANT: Server connection should remain active during Bluetooth reconnection");

            // Send status update
            nodeClient.updateDeviceStatus(connected);
            lastReportedStatus = connected;

            if (!connected) {
                Log.w(TAG, "Device marked OFFLINE - will send zero/empty data until Bluetooth reconnects");
                Log.w(TAG, "WebSocket to server will STAY CONNECTED for automatic data resumption");
            }
        } else {
            Log.e(TAG, "Cannot update device status: nodeClient is null");
        }
    }

    /**
     * Reset all data transmission state - called when Bluetooth disconnects
     */
    private void resetDataTransmission() {
        Log.i(TAG, "=== RESETTING DATA TRANSMISSION ===");
        Log.i(TAG, "Bluetooth disconnected - clearing all cached data");

        // Clear device info so no stale data is sent
        if (deviceInfo != null) {
            Log.d(TAG, "Clearing device info: " + deviceInfo.serialNumber);
            deviceInfo = null;
        }

        // Clear all vital signs cache so no stale values are sent
        if (latestVitalSigns != null) {
            int vitalsCount = latestVitalSigns.size();
            latestVitalSigns.clear();
            Log.d(TAG, "Cleared " + vitalsCount + " vital signs from cache");
        }

        // Reset active alarms tracking
        if (activeAlarms != null) {
            int alarmsCount = activeAlarms.size();
            activeAlarms.clear();
            Log.d(TAG, "Cleared " + alarmsCount + " active alarms from tracking");
        }

        // Clear trend formats cache
        if (trendFormats != null) {
            int formatsCount = trendFormats.size();
            trendFormats.clear();
            Log.d(TAG, "Cleared " + formatsCount + " trend formats from cache");
        }

        // Reset all streaming flags
        isTrendStreamingActive = false;
        isVitalStreamingActive = false;
        isWaveStreamingActive = false;
        isEventStreamingActive = false;
        Log.d(TAG, "Reset all streaming flags");

        // Reset last reported status to force fresh status update on reconnection
        if (lastReportedStatus != null) {
            Log.d(TAG, "Reset last reported status from " + (lastReportedStatus ? "ONLINE" : "OFFLINE") + " to null");
            lastReportedStatus = null;
        }

        Log.i(TAG, "Data transmission reset complete - ready for clean reconnection");
    }

    public void disconnect() {
        // Set connection state to DISCONNECTED FIRST so data transmission stops immediately
        deviceConnected = false;
        Log.i(TAG, "Device connection state set to DISCONNECTED");

        // Immediately reset all data transmission state
        resetDataTransmission();

        // Check if node client is connected before trying to update device status
        if (nodeClient.isConnected()) {
            Log.d(TAG, "Sending offline status to Node server");
            // Send device offline status to node server
            nodeClient.updateDeviceStatus(false);
            Log.d(TAG, "Clearing buffered data in NodeServerClient");
            nodeClient.clearAllData();
            // Wait 5 seconds for offline status to be processed
            try {
                // Blocks the calling thread for 5 seconds before the node client is closed.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Log.w(TAG, "Interrupted while waiting to disconnect", e);
            }
        } else {
            Log.d(TAG, "Node client reported not connected; offline status not sent");
            Log.d(TAG, "Clearing buffered data in NodeServerClient");
            nodeClient.clearAllData();
        }

        // Now disconnect from node server
        Log.d(TAG, "Disconnecting from Node server");
        nodeClient.disconnect();
        isVitalStreamingActive = false;
        isWaveStreamingActive = false;
        isEventStreamingActive = false;
    }

    /**
     * disconnect runs first so the offline status and its 5 second wait happen before the node
     * client shuts down.
     */
    public void shutdown() {
        disconnect();
        nodeClient.shutdown();
    }

    // Getters
    public boolean isVitalStreamingActive() { return isVitalStreamingActive; }
    public boolean isWaveStreamingActive() { return isWaveStreamingActive; }
    public boolean isEventStreamingActive() { return isEventStreamingActive; }

    // Getter for latest vital signs data
    public Map<String, String> getCurrentVitalSigns() {
        // Returns a copy, so callers cannot change the cache.
        return new HashMap<>(latestVitalSigns);
    }

    // Getter for current alarm text
    public String getCurrentAlarmText() {
        return currentAlarmText;
    }

    private static class TrendRecordData {
        public String TrendName;
        public double Value;
        public int DeviceValue;
        public String Unit;
        public String dateTime;
    }

    private static class EventDataInfo {
        public String time;
        public String data;
    }
}
