/*
 * Sets up the link in onCreate and keeps it until onDestroy. The connector reports to the
 * main-thread handler, and its trend, vital, wave and event pushes go to the DataStreamingService.
 * The handler turns a state message with no Bundle into onStateChange. The first connected state
 * of a link queues readDevice, which reads the device and then posts showConnected to the
 * activity. Requests that wait on the device run one at a time on deviceCalls and report back
 * through showOnScreen or handler posts. The flags say whether the link is ready, whether
 * streaming was asked for and whether a reconnect the background service started is still waiting
 * for its result.
 */
package com.sdk.defigard.demoapp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.sdk.defigard.common.logger.AndroidContextSelector;
import com.sdk.defigard.common.logger.Log;
import com.sdk.defigard.demoapp.services.DataStreamingService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import schiller.sdk.defigard.touch7.Intervention;
import schiller.sdk.defigard.touch7.Touch7Device;
import schiller.sdk.defigard.touch7.Touch7Info;
import schiller.sdk.defigard.touch7.TrendData;
import schiller.sdk.defigard.touch7.TrendFormat;
import schiller.sdk.defigard.touch7.TrendRecord;

/**
 * Fragment without a view that owns the link: the Touch7DeviceConnector, the streaming to the
 * server and the services and managers that keep both alive. ModernMainActivity adds it and its
 * buttons reach the device through it.
 */
public class DemoAppFragment extends Fragment {
    public static final String TAG = "DemoAppFragment";

    /**
     * Indexed by colorIndex in applyStatusIndicatorColors: 0 is success, 1 warning, 2 error. Any
     * other index throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] STATUS_COLORS = {R.color.aoc_success, R.color.aoc_warning, R.color.aoc_error};
    /** Shown when a request to the device gets no reply. */
    private static final String NO_ANSWER = "No answer from the device";

    /**
     * Created in onCreate. Every public method here reads it, so none may be called before
     * onCreate.
     */
    private Touch7DeviceConnector connector;
    private DataStreamingService dataStreamingService;
    private EnhancedConnectionStabilityManager stabilityManager;
    /**
     * Null until the bind completes and again after the service disconnects.
     */
    private DataStreamForegroundService foregroundService;
    private BluetoothBackgroundService backgroundService;
    /** Device calls block until the device answers, so they run here and not on the main thread. */
    private final ExecutorService deviceCalls = Executors.newSingleThreadExecutor();
    /**
     * The device most recently asked to connect, kept for performGentleReconnection. It stays null
     * until connectToPairedDevice or attemptBackgroundReconnection sets it.
     */
    private BluetoothDevice lastDevice;
    /**
     * Set when the first connected state of a link arrives, so readDevice runs only once for that
     * link. STATE_NONE and disconnectDevice clear it.
     */
    private boolean linkReady;
    /**
     * Holds from startStreaming until disconnectDevice. A restart request from the connector is
     * followed only while it holds.
     */
    private boolean streamingRequested;
    /**
     * Written on the executor thread in startStreaming and read through isDataStreaming on other
     * threads, hence volatile.
     */
    private volatile boolean dataStreaming;
    /**
     * Marks a connect that attemptBackgroundReconnection began. The first failure or success is
     * reported to backgroundService once and the flag is cleared.
     */
    private boolean backgroundAttemptPending;

    /** Acts on the connector's messages on the main thread. */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // peekData gives null when no Bundle is attached. A plain state change carries only
            // arg1, so null is what selects onStateChange.
            Bundle data = msg.peekData();
            switch (msg.what) {
                case Constants.MESSAGE_STATE_CHANGE:
                    if (data == null) {
                        onStateChange(msg.arg1);
                    } else if ("stop_data_transmission".equals(data.getString("action"))) {
                        dataStreaming = false;
                        postStatusIndicator(R.id.vital_streaming_indicator, false);
                    } else if (data.containsKey(Constants.CONNECTION_STATUS)) {
                        Log.i(TAG, "Device status on server: " + data.getBoolean(Constants.CONNECTION_STATUS));
                    }
                    break;
                case Constants.MESSAGE_WRITE:
                    Log.d(TAG, "Written to device: " + ((byte[]) msg.obj).length + " bytes");
                    break;
                case Constants.MESSAGE_DEVICE_NAME:
                    // This case and the two below read data without a null check, so their
                    // messages must carry a Bundle.
                    Log.i(TAG, "Linked to " + data.getString(Constants.DEVICE_NAME));
                    break;
                case Constants.MESSAGE_TOAST:
                    // The fragment may be detached by the time the message is handled. The toast
                    // is then dropped.
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), data.getString(Constants.TOAST), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case Constants.MESSAGE_DATA_TRANSMISSION_CONTROL:
                    // A restart is followed only while streaming is requested, so a link that
                    // returns after Disconnect does not start the pushes again.
                    if (Constants.ACTION_RESTART_DATA_STREAMING.equals(data.getString(Constants.DATA_TRANSMISSION_ACTION))
                            && streamingRequested) {
                        startStreaming();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private final ServiceConnection foregroundConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Binding completes asynchronously. The streaming service reaches the foreground
            // service only at this point.
            foregroundService = ((DataStreamForegroundService.LocalBinder) service).getService();
            foregroundService.setDataStreamingService(dataStreamingService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            foregroundService = null;
        }
    };

    private final ServiceConnection backgroundConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            backgroundService = ((BluetoothBackgroundService.LocalBinder) service).getService();
            // Hands this fragment to the background service. Its onConnectionSuccess and
            // onConnectionFailure are later called from here for background attempts.
            backgroundService.setDemoAppFragment(DemoAppFragment.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            backgroundService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The services are started, bound and unbound with the application context, so they are
        // not tied to the activity. onDestroy unbinds with this same context.
        Context context = requireContext().getApplicationContext();
        // The library logs through log4j: its context, with the bundled configuration, comes from
        // this selector, set before the library's first log line.
        System.setProperty(org.apache.logging.log4j.core.util.Constants.LOG4J_CONTEXT_SELECTOR,
                AndroidContextSelector.class.getName());

        // The streaming service must exist before the connector receives it and before the
        // listeners below forward pushes to it.
        dataStreamingService = new DataStreamingService(context);
        connector = new Touch7DeviceConnector(context, handler);
        connector.setDataStreamingService(dataStreamingService);
        // Trend and vital pushes both go to processTrendData. Wave and event pushes each have
        // their own handler.
        connector.getEventPushTrends().addListener(args -> dataStreamingService.processTrendData(args.trendData));
        connector.getEventPushVitalData().addListener(args -> dataStreamingService.processTrendData(args.trendData));
        connector.getEventPushWaveData().addListener(args -> dataStreamingService.processWaveData(args.waveData));
        connector.getEventPushEvent().addListener(args -> dataStreamingService.processEventData(args.event));

        Intent foreground = new Intent(context, DataStreamForegroundService.class);
        // Each service is both started as a foreground service and bound. The start keeps it
        // running after onDestroy unbinds, and the bind gives the local reference.
        ContextCompat.startForegroundService(context, foreground);
        context.bindService(foreground, foregroundConnection, Context.BIND_AUTO_CREATE);
        Intent background = new Intent(context, BluetoothBackgroundService.class);
        ContextCompat.startForegroundService(context, background);
        context.bindService(background, backgroundConnection, Context.BIND_AUTO_CREATE);

        // Built after the connector exists, because the manager gets this fragment, and its
        // queries go to the connector.
        stabilityManager = new EnhancedConnectionStabilityManager(requireActivity(), this);
        stabilityManager.setDeviceControlManager(new DeviceControlManager(context));
        stabilityManager.initializeStabilityMonitoring();
    }

    @Override
    public void onDestroy() {
        stabilityManager.release();
        disconnectDevice();
        Context context = requireContext().getApplicationContext();
        context.unbindService(foregroundConnection);
        context.unbindService(backgroundConnection);
        // shutdown lets queued device calls finish but rejects new ones. A button press after this
        // throws RejectedExecutionException.
        deviceCalls.shutdown();
        super.onDestroy();
    }

    /**
     * Links to the paired device whose name carries the Touch7 prefix; a toast tells when
     * Bluetooth is off or no such device is paired.
     */
    public void connectToPairedDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter gives null on hardware without Bluetooth.
        if (adapter == null || !adapter.isEnabled()) {
            Toast.makeText(requireActivity(), "Bluetooth is not enabled", Toast.LENGTH_SHORT).show();
            return;
        }
        // The first bonded device whose name starts with the prefix is used, and the set's
        // iteration order decides between several. A device with a null name is skipped.
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            String name = device.getName();
            if (name != null && name.startsWith(Touch7Device.TOUCH7_DEVICE_NAME_PREFIX)) {
                lastDevice = device;
                connector.connect(device, true);
                return;
            }
        }
        Toast.makeText(requireActivity(), "No paired Touch7 device", Toast.LENGTH_SHORT).show();
    }

    /** Drops the link; the server is told the device went offline. */
    public void disconnectDevice() {
        // Both streaming flags are cleared first, so a restart request that arrives during
        // teardown is ignored.
        streamingRequested = false;
        dataStreaming = false;
        // disconnect is called only on a live link. stop is called in every case.
        if (connector.isConnected()) {
            connector.disconnect();
        }
        connector.stop();
        linkReady = false;
    }

    /** Shows the interventions stored on the device. */
    public void showInterventions() {
        // Queued behind any earlier device call. The result reaches the screen through
        // showOnScreen, which posts to the main thread.
        deviceCalls.execute(() -> {
            List<Intervention> interventions = connector.getInterventions();
            // null means the device gave no reply. An empty list means it holds no interventions.
            if (interventions == null) {
                showOnScreen(NO_ANSWER);
                return;
            }
            List<String> ids = new ArrayList<>();
            for (Intervention intervention : interventions) {
                ids.add(intervention.getId());
            }
            // Example: ids A and B give "Interventions: A, B".
            showOnScreen(ids.isEmpty() ? "No interventions" : "Interventions: " + String.join(", ", ids));
        });
    }

    /** Shows the newest vital values of the current intervention. */
    public void showVitals() {
        deviceCalls.execute(() -> {
            List<Intervention> interventions = connector.getInterventions();
            if (interventions == null) {
                showOnScreen(NO_ANSWER);
                return;
            }
            if (interventions.isEmpty()) {
                showOnScreen("No interventions");
                return;
            }
            // The last intervention in the list counts as the current one. Of [A, B], B's vital
            // data is requested.
            Collection<TrendData> data = connector.getVitalData(interventions.get(interventions.size() - 1).getId());
            if (data == null) {
                showOnScreen(NO_ANSWER);
                return;
            }
            // Copied into a list so the last entry, taken as the newest, can be indexed.
            List<TrendData> vitals = new ArrayList<>(data);
            if (vitals.isEmpty()) {
                showOnScreen("No vital data");
                return;
            }
            List<String> values = new ArrayList<>();
            for (TrendRecord record : vitals.get(vitals.size() - 1).trendRecords) {
                // Each record adds name, value and unit, for example "HR 72 bpm". The records are
                // joined with commas.
                values.add(record.trendName + " " + record.value + " " + record.unit);
            }
            showOnScreen("Vitals: " + String.join(", ", values));
        });
    }

    /** Enables the device's pushes, which the streaming service sends on to the server. */
    public void startStreaming() {
        // Set on the caller's thread before the pushes are queued, so a restart request handled in
        // the meantime already sees it.
        streamingRequested = true;
        deviceCalls.execute(() -> {
            // Trends, vitals, waves and events are enabled in that order. If one of these calls
            // throws, dataStreaming stays false.
            connector.startPushTrends();
            connector.startPushVitals();
            connector.startPushWaveData();
            connector.startPushEvents();
            dataStreamingService.updateStreamingStatus("trend", true);
            dataStreamingService.updateStreamingStatus("wave", true);
            dataStreaming = true;
            // The view is changed on the main thread, hence the post.
            handler.post(() -> postStatusIndicator(R.id.vital_streaming_indicator, true));
        });
    }

    public void attemptBackgroundReconnection(BluetoothDevice device) {
        // Set before connect, so the attempt's outcome reaches backgroundService: failure through
        // STATE_NONE in onStateChange, success through readDevice.
        backgroundAttemptPending = true;
        lastDevice = device;
        connector.connect(device, true);
    }

    public boolean isBluetoothConnected() {
        // Checks only the connector's state. isDeviceConnected uses isConnected, and onStateChange
        // requires both before a link counts.
        return connector.getState() == Touch7DeviceConnector.STATE_CONNECTED;
    }

    public boolean isDeviceConnected() {
        return connector.isConnected();
    }

    public boolean isDataStreaming() {
        return dataStreaming;
    }

    public void performGentleReconnection() {
        // Does nothing while linked, and nothing before any device has been chosen.
        if (!connector.isConnected() && lastDevice != null) {
            connector.connect(lastDevice, true);
        }
    }

    /** Colours one status indicator of the screen: colorIndex picks success, warning or error. */
    public void applyStatusIndicatorColors(View view, boolean active, int colorIndex, long delayMillis) {
        ((ImageView) view).setColorFilter(ContextCompat.getColor(view.getContext(),
                active ? STATUS_COLORS[colorIndex] : R.color.aoc_warning));
        // delayMillis is only logged. The colour is set at once.
        Log.d(TAG, "Status indicator " + (active ? "active" : "idle") + " after " + delayMillis + " ms");
    }

    private void postStatusIndicator(int viewId, boolean active) {
        // Looked up in the activity's layout. Nothing happens when the fragment is detached or the
        // view is absent.
        View view = getActivity() != null ? getActivity().findViewById(viewId) : null;
        if (view != null) {
            // Posted to the view, so the update runs on the UI thread whichever thread calls this.
            view.post(new StatusIndicatorColorUpdater(this, view, active, 0, 0));
        }
    }

    /**
     * A link counts once the device said Hello: its information and trend formats are then read
     * and handed to the streaming service and the screen. A lost link clears the screen.
     */
    private void onStateChange(int state) {
        // Both the state and isConnected must agree. linkReady makes a second connected report for
        // the same link do nothing.
        if (state == Touch7DeviceConnector.STATE_CONNECTED && connector.isConnected() && !linkReady) {
            linkReady = true;
            deviceCalls.execute(this::readDevice);
        } else if (state == Touch7DeviceConnector.STATE_NONE) {
            linkReady = false;
            dataStreaming = false;
            // A pending background attempt is reported as failed once, and the flag is cleared so
            // later drops do not report again.
            if (backgroundAttemptPending && backgroundService != null) {
                backgroundAttemptPending = false;
                backgroundService.onConnectionFailure();
            }
            // The cast requires ModernMainActivity as host. Any other host throws
            // ClassCastException.
            ModernMainActivity activity = (ModernMainActivity) getActivity();
            if (activity != null) {
                activity.showDisconnected();
            }
        }
    }

    private void readDevice() {
        Touch7Info info = connector.getDeviceInfo();
        // Formats are requested only when the info came back. If either is null, the read ends
        // with the no-answer toast and showConnected is never called.
        Collection<TrendFormat> formats = info == null ? null : connector.getTrendDataFormat();
        if (formats == null) {
            showOnScreen(NO_ANSWER);
            return;
        }
        // The streaming service receives the device info before the trend formats.
        dataStreamingService.initializeWithDeviceInfo(info);
        dataStreamingService.storeTrendFormats(new ArrayList<>(formats));
        // Back on the main thread, a pending background attempt is reported as a success once, and
        // then the screen shows the info.
        handler.post(() -> {
            if (backgroundAttemptPending && backgroundService != null) {
                backgroundAttemptPending = false;
                backgroundService.onConnectionSuccess();
            }
            ModernMainActivity activity = (ModernMainActivity) getActivity();
            if (activity != null) {
                activity.showConnected(info);
            }
        });
    }

    private void showOnScreen(String text) {
        // Callers run on the executor, so the toast is posted to the main thread. A detached
        // fragment shows nothing.
        handler.post(() -> {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
