/*
 * Keeps one Bluetooth RFCOMM link to a Touch7 device, hands its streams to the SDK superclass and
 * keeps trying to restore the link when it drops. A link is opened outward by ConnectThread or
 * inward by AcceptThread; both end in connected(), whose ConnectedThread calls the SDK's stream
 * connect(), waits for the SDK to report connected and then polls link health. The int field
 * mState (NONE, LISTEN, CONNECTING, CONNECTED) is shared by these threads, the Handler runnables
 * and the SDK event listener, and each change is reported to the Handler as MESSAGE_STATE_CHANGE.
 * The SDK ConnectedChanged event, the ACL_DISCONNECTED broadcast, a periodic checker and
 * ConnectedThread all lead into connectionLost() or handleDeviceDisconnection(), which start a
 * background loop that reconnects to the last device. Callbacks from ConnectionStabilityManager
 * trigger resets that call stop(), start() and then connect() in that order.
 */
package com.sdk.defigard.demoapp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.sdk.defigard.common.logger.Log;
import com.sdk.defigard.demoapp.services.DataStreamingService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import schiller.sdk.defigard.touch7.Touch7Device;
import schiller.sdk.defigard.touch7.protocol.DefigardMessage;

/**
 * Service class for SDK access
 */
public class Touch7DeviceConnector extends Touch7Device {
    private static final String TAG = "Touch7DeviceConnectorService";
    /**
     * connectionLost() drops a call made within this many ms of the last call that went through.
     * For example, a call at t=1000 after one at t=0 returns at once, and one at t=5001 proceeds.
     */
    private static final long CONNECTION_LOST_COOLDOWN_MS = 5000;
    
    /**
     * Static, so it is shared by every instance in the process. It becomes true only when the SDK
     * accepts the definition file, so a failed load is tried again by the next constructor.
     */
    private static boolean isEventsInitialized = false;
    /**
     * Only ConnectedThread's constructor sets CONNECTED; the connect, accept and constructor paths
     * each write mState without the lock.
     */
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private AcceptThread mSecureAcceptThread;
    private AcceptThread mInsecureAcceptThread;
    /**
     * stop() stops and clears this monitor when it is set.
     */
    private LogcatSocketMonitor socketMonitor;
    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private final Context mContext;
    /**
     * Written by the thread constructors (CONNECTING, LISTEN, CONNECTED) and by stop(),
     * connectionFailed(), connectionLost(); many threads read it directly rather than through the
     * synchronized getState().
     */
    private int mState;
    /**
     * Holds the value last sent to the UI, which is used only for the transition shown in the log.
     */
    private int mNewState;
    
    /**
     * Both starts and stops the background reconnection loop; clearing it ends the loop only when
     * the loop next tests it, which can be after a sleep of up to 10000 ms.
     */
    private volatile boolean continuousReconnectionRunning = false;
    /**
     * Set by connect(); it is the target of the reconnection loop and the resets, and the ACL
     * receiver matches broadcasts against its address. A hard reset clears it while its cleanup
     * runs.
     */
    private BluetoothDevice mLastConnectedDevice = null;
    /**
     * Updated only once connectionLost() has passed all of its guards, so calls that are dropped
     * do not extend the cooldown window.
     */
    private long lastConnectionLostTime = 0;
    
    /**
     * Optional; while null, no server status is sent and connectionLost() schedules no offline
     * notice.
     */
    private DataStreamingService dataStreamingService = null;
    
    /**
     * Blocks a second phantom handling or stability reset while one is running. The
     * onConnectionStable callback, the end of a stability reset and the end of a hard reset clear
     * it.
     */
    private volatile boolean isPerformingStabilityReset = false;
    
    /**
     * A drop is reported offline to the server only if the link is still not CONNECTED after this
     * delay, so short drops are not reported.
     */
    private static final long OFFLINE_NOTIFICATION_DELAY_MS = 3000;
    
    /**
     * Non-null exactly while registerBluetoothDisconnectListener() holds a registration;
     * unregistering sets it back to null.
     */
    private BroadcastReceiver bluetoothDisconnectReceiver = null;
    
    /**
     * At most one offline notice is pending, since scheduling cancels the previous one first.
     */
    private Runnable pendingOfflineNotification = null;
    
    /** When the SDK last handed over a message from the device; ConnectedThread counts it as a read. */
    private volatile long lastMessageReceived = 0;
    
    /**
     * Compared only for equality; switch statements and guards name each state explicitly.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    
    /**
     * Runs on mHandler every 5000 ms and compares the SDK's isConnected() with mState. It posts
     * itself again after every pass, a recovery below included, so the monitoring goes on.
     */
    private final Runnable sdkDisconnectionChecker = new Runnable() {
        @Override
        public void run() {
            try {
                // The SDK's own view of the link, as opposed to mState, which this class keeps.
                boolean sdkConnected = isConnected();
                
                // Requiring the link to be past Hello keeps a ConnectedThread that is still within
                // its 10000 ms handshake wait from being torn down, since the SDK reports
                // disconnected until the handshake ends.
                if (!sdkConnected && isConnectedPastHello()) {
                    Log.e(TAG, "=== SDK DISCONNECTION DETECTED ===");
                    Log.e(TAG, "SDK reports disconnected but state is CONNECTED - forcing connection cleanup");
                    // The cleanup is posted, so it runs on the Handler thread after this pass and
                    // sees the state as it is then.
                    mHandler.post(() -> {
                        if (mConnectedThread != null) {
                            mConnectedThread.cancel();
                            mConnectedThread = null;
                        }
                        connectionLost();
                    });
                }
                
                else if (sdkConnected && mState == STATE_CONNECTED && mConnectedThread == null) {
                    Log.w(TAG, "=== INCONSISTENT STATE DETECTED ===");
                    Log.w(TAG, "SDK connected but no ConnectedThread - forcing reconnection");
                    mHandler.post(() -> {
                        try {
                            // disconnect() resets the SDK side first, so connectionLost() starts
                            // reconnection from a disconnected SDK rather than a half-open one.
                            disconnect();
                            Log.d(TAG, "SDK disconnect() called");
                        } catch (Exception e) {
                            Log.e(TAG, "Error calling SDK disconnect", e);
                        }
                        connectionLost();
                    });
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Error in SDK disconnection checker", e);
            }
            
            // Posted again after either recovery, when neither check fired, or when the checks threw.
            mHandler.postDelayed(this, 5000);
        }
    };
    
    /**
     * The time heuristics in sdkErrorMonitor and automaticDisconnectionDetector fire only while
     * this value is above 0; resetSocketErrorMonitoring() sets it back to 0.
     */
    private volatile long lastSocketErrorTime = 0;
    private volatile int consecutiveSocketErrors = 0;
    private volatile long firstSocketErrorTime = 0;
    private static final int SOCKET_ERROR_THRESHOLD = 5;
    private static final long SOCKET_ERROR_WINDOW_MS = 5000;
    /**
     * Runs on mHandler every 3000 ms after startSDKErrorMonitoring(). Outside CONNECTED it only
     * posts itself again; after it calls handleDeviceDisconnection() it returns without posting
     * itself, so it must be started again.
     */
    private final Runnable sdkErrorMonitor = new Runnable() {
        @Override
        public void run() {
            if (mState == STATE_CONNECTED) {
                long currentTime = System.currentTimeMillis();
                
                // Check SDK connection status first (most direct method)
                boolean sdkConnected = false;
                try {
                    sdkConnected = isConnected();
                } catch (Exception e) {
                    Log.w(TAG, "Exception checking SDK connection status", e);
                }
                
                // If isConnected() threw, sdkConnected is still false, so an exception is handled
                // the same way as a reported disconnect.
                if (!sdkConnected) {
                    Log.w(TAG, "SDK error monitor: SDK reports not connected");
                    handleDeviceDisconnection();
                    return;
                }
                
                // Less aggressive heuristic: Check for extended periods without activity
                // This helps detect "hung" connections where SDK claims to be connected but isn't
                boolean suspectStuckConnection = false;
                
                // Method 1: Check if too much time has passed since last sign of activity
                if (lastSocketErrorTime > 0 && (currentTime - lastSocketErrorTime) > 20000) { // 20 seconds without activity
                    suspectStuckConnection = true;
                    Log.w(TAG, "Heuristic 1: Long time since last activity, suspecting stuck connection");
                }
                
                // Method 2: Check ConnectedThread state
                if (mState == STATE_CONNECTED && mConnectedThread == null) {
                    suspectStuckConnection = true;
                    Log.w(TAG, "Heuristic 2: Connected state but no ConnectedThread, suspecting stuck connection");
                }
                
                // If we suspect a stuck connection, be more aggressive about testing
                if (suspectStuckConnection) {
                    Log.w(TAG, "SDK error monitor: Suspected stuck connection, performing aggressive validation");
                    
                    // Perform additional aggressive connection tests
                    boolean connectionTestFailed = !performAggressiveConnectionTest();
                    
                    if (connectionTestFailed) {
                        Log.e(TAG, "Aggressive connection test failed - forcing disconnection handling");
                        handleDeviceDisconnection();
                        return;
                    } else {
                        // Reset the suspicion since connection test passed
                        lastSocketErrorTime = 0;
                        Log.d(TAG, "Aggressive test passed, resetting suspicion");
                    }
                }
            }
            
            // Check again in 3 seconds
            mHandler.postDelayed(this, 3000);
        }
    };
    
    private volatile long lastSuccessfulConnectionCheck = System.currentTimeMillis();
    /**
     * Runs every 10000 ms, first 15000 ms after startAutomaticDisconnectionDetection(). Each later
     * check overwrites reason, so only the last one that matched is logged; for example, an SDK
     * exception plus a 30 s error gap logs the socket-error reason.
     */
    private final Runnable automaticDisconnectionDetector = new Runnable() {
        @Override
        public void run() {
            if (mState == STATE_CONNECTED) {
                long currentTime = System.currentTimeMillis();
                boolean shouldForceDisconnection = false;
                String reason = "";
                
                // Check 1: No successful connection checks for too long
                if (currentTime - lastSuccessfulConnectionCheck > 45000) { // 45 seconds
                    shouldForceDisconnection = true;
                    reason = "No successful connection validation in 45 seconds";
                }
                
                // Check 2: SDK reports disconnected but we think we're connected
                try {
                    boolean sdkConnected = isConnected();
                    if (!sdkConnected && mState == STATE_CONNECTED) {
                        shouldForceDisconnection = true;
                        reason = "SDK reports disconnected but internal state is connected";
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Exception checking SDK connection in auto-detector", e);
                    shouldForceDisconnection = true;
                    reason = "Exception while checking SDK connection";
                }
                
                // Check 3: Persistent socket error indicators
                if (lastSocketErrorTime > 0 && (currentTime - lastSocketErrorTime) > 30000) { // 30 seconds
                    shouldForceDisconnection = true;
                    reason = "Persistent socket error indicators for 30+ seconds";
                }
                
                if (shouldForceDisconnection) {
                    Log.w(TAG, "Automatic disconnection detector triggered: " + reason);
                    // Once it has triggered, the detector returns without posting itself again.
                    handleDeviceDisconnection();
                    return;
                }
                
                // Update last successful check
                lastSuccessfulConnectionCheck = currentTime;
                Log.v(TAG, "Automatic disconnection check passed");
            }
            
            // Check again in 10 seconds
            mHandler.postDelayed(this, 10000);
        }
    };
    
    /**
     * Detects silent disconnections where the SDK connection becomes stale
     */
    private final Runnable connectionHealthChecker = new Runnable() {
        @Override
        public void run() {
            // Outside CONNECTED the checker only posts itself again, every 5000 ms.
            if (mState == STATE_CONNECTED) {
                // Simple health check - try to detect if we're still connected
                if (!isDeviceStillConnected()) {
                    Log.w(TAG, "Connection health check failed - device appears disconnected");
                    // Like the other monitors, it stops posting itself once it has handed off to
                    // handleDeviceDisconnection().
                    handleDeviceDisconnection();
                    return;
                }
            }
            
            // Check again in 5 seconds
            mHandler.postDelayed(this, 5000);
        }
    };
    
    /**
     * attemptCount is a field of this one Runnable, so it keeps its value across runs. It goes
     * back to 0 only when a run finds CONNECTED or the adapter disabled, and those runs do not
     * post themselves again.
     */
    private final Runnable reconnectionAttempt = new Runnable() {
        private int attemptCount = 0;
        
        @Override
        public void run() {
            if (mState == STATE_CONNECTED) {
                // Already reconnected, stop trying
                Log.i(TAG, "Device already reconnected, stopping reconnection attempts");
                attemptCount = 0;
                return;
            }
            
            attemptCount++;
            Log.i(TAG, "Reconnection attempt #" + attemptCount);
            
            // Check if Bluetooth is still enabled
            if (mAdapter == null || !mAdapter.isEnabled()) {
                Log.w(TAG, "Bluetooth adapter disabled, stopping reconnection attempts");
                attemptCount = 0;
                return;
            }
            
            // Start listening for incoming connections again
            if (mState == STATE_NONE) {
                Log.i(TAG, "Starting listening mode for reconnection attempt #" + attemptCount);
                start();
            }
            
            // The delay grows by 2000 ms per attempt from 5000 ms: attempt 1 waits 5000, attempt 2
            // waits 7000, attempt 13 waits 29000, and from attempt 14 (which would be 31000) it is
            // capped at 30000.
            int delay = Math.min(2000 * attemptCount + 3000, 30000);
            mHandler.postDelayed(this, delay);
        }
    };

    /**
     * The Handler must be on a running Looper, since every monitor, delayed check and UI message
     * goes through it. The event definitions are loaded before any SDK listener is added, and the
     * stability manager is created last.
     */
    public Touch7DeviceConnector(Context context, Handler handler) {
        // The default adapter can be null on hardware without Bluetooth; the reconnection paths
        // test mAdapter for null before using it.
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mNewState = mState = STATE_NONE;
        mHandler = handler;
        mContext = context;
        // Static and done once per process; a later instance skips it if an earlier one succeeded.
        Touch7DeviceConnector.initEventDefinitions(context);
        
        registerBluetoothDisconnectListener();
        
        // A drop goes straight to handleDeviceDisconnection(). A connect is trusted only if the
        // SDK and mState still agree 2000 ms later.
        getConnectedChangedEvent().addListener(args -> {
                    Log.i(TAG, "=== SDK ConnectedChanged EVENT FIRED ===");
                    Log.i(TAG, "SDK ConnectedChanged event: isConnected=" + args.isConnected + 
                          ", current state=" + mState + ", continuousReconnectionRunning=" + continuousReconnectionRunning);
                    
                    if (!args.isConnected) {
                        Log.w(TAG, "=== DEVICE DISCONNECTION DETECTED ===");
                        Log.w(TAG, "Device disconnection detected - initiating auto-reconnection sequence");
                        handleDeviceDisconnection();
                    } else {
                        Log.i(TAG, "=== DEVICE CONNECTION DETECTED ===");
                        Log.i(TAG, "SDK device connected successfully - resuming data transmission");
                        
                        mHandler.postDelayed(() -> {
                            if (isConnected() && mState == STATE_CONNECTED) {
                                Log.i(TAG, "Connection confirmed stable - stopping continuous reconnection and resuming data");
                                Log.i(TAG, "Device connected - stopping continuous reconnection loop");
                                // The loop is stopped here and again inside
                                // handleDeviceConnection(); stopping an already stopped loop only
                                // logs.
                                stopContinuousReconnection();
                                handleDeviceConnection();
                            } else {
                                Log.w(TAG, "Connection was unstable during stabilization check - connection may drop soon");
                            }
                        }, 2000);
                    }
                }
        );
        
        // The first check runs 5000 ms after construction and then repeats itself for the life of
        // the Handler.
        startSDKDisconnectionMonitor();
        
        // The callbacks feed back into this class: a phantom link leads to
        // handlePhantomConnection(), a recovery request to performStabilityReset(), and a
        // hard-reset request to performHardConnectionReset().
        stabilityManager = new ConnectionStabilityManager(context, handler);
        stabilityManager.setCallback(new ConnectionStabilityManager.ConnectionStabilityCallback() {
            @Override
            public void onPhantomConnectionDetected() {
                Log.e(TAG, "=== PHANTOM CONNECTION DETECTED ===");
                handlePhantomConnection();
            }
            
            @Override
            public void onConnectionRecoveryRequired() {
                Log.w(TAG, "Connection recovery required - performing stability reset");
                performStabilityReset();
            }
            
            @Override
            public void onConnectionStable() {
                Log.d(TAG, "Connection confirmed stable");
                // Clearing the flag here lets a later phantom signal or reset request run again,
                // for example after a phantom cleanup whose success path leaves the flag set.
                isPerformingStabilityReset = false;
            }
            
            @Override
            public void onHardResetRequired() {
                Log.e(TAG, "=== HARD RESET REQUIRED ===");
                performHardConnectionReset();
            }
        });
        
        Log.d(TAG, "Connection stability manager initialized");
    }

    /**
     * Copies the event format definition from the assets to the cache directory and returns its path
     */
    private static final String EVENT_FORMAT_DEFINITION_FILE(Context context) {
        File cacheFile = new File(context.getCacheDir(), "EventFormatDefinition.json");
        try (InputStream inputStream = context.getAssets().open("EventFormatDefinition.json");
             FileOutputStream outputStream = new FileOutputStream(cacheFile)) {
            byte[] buf = new byte[1024];
            int len;
            // read() returns -1 at the end of the asset, which ends the loop; each chunk is at
            // most 1024 bytes.
            while ((len = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, len);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
        return cacheFile.getAbsolutePath();
    }

    /**
     * Not synchronized; it relies on the flag alone to skip a repeated load.
     */
    private static void initEventDefinitions(Context context) {
        if (!isEventsInitialized) {
            // The SDK's static initEventDefinitions is given the path of the cached copy, not the
            // asset itself.
            if (Touch7Device.initEventDefinitions(EVENT_FORMAT_DEFINITION_FILE(context))) {
                isEventsInitialized = true;
            } else {
                Log.e(TAG, "Failed to initialize EventFormatDefinition");
            }
        }
    }
    
    /**
     * Can be set or replaced at any time; the next status update uses whichever service is set
     * then.
     */
    public void setDataStreamingService(DataStreamingService service) {
        this.dataStreamingService = service;
        Log.d(TAG, "DataStreamingService set for Node server status updates");
    }
    
    /**
     * Registered from the constructor, start() and connect(). stop() unregisters it, and a second
     * call here is refused while a receiver is held.
     */
    private void registerBluetoothDisconnectListener() {
        // Guards against a second registration, which would deliver each broadcast twice.
        if (bluetoothDisconnectReceiver != null) {
            Log.w(TAG, "Bluetooth disconnect receiver already registered");
            return;
        }
        
        bluetoothDisconnectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                
                // The filter admits only this action, so the check matters only for the action
                // string itself.
                if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    
                    // Devices are matched by address string, since the BluetoothDevice in the
                    // intent is a separate object. Broadcasts for other devices, or any broadcast
                    // before the first connect(), are ignored.
                    if (device != null && mLastConnectedDevice != null && 
                        device.getAddress().equals(mLastConnectedDevice.getAddress())) {
                        
                        Log.e(TAG, "=== INSTANT BLUETOOTH DISCONNECT DETECTED ===");
                        Log.e(TAG, "Device: " + device.getName() + " [" + device.getAddress() + "]");
                        Log.e(TAG, "ACL_DISCONNECTED broadcast received - triggering immediate connection lost");
                        
                        // Posted so the state test and connectionLost() run on the Handler thread,
                        // using the state at that time rather than when the broadcast arrived.
                        mHandler.post(() -> {
                            if (mState == STATE_CONNECTED || mState == STATE_CONNECTING) {
                                connectionLost();
                            } else {
                                Log.d(TAG, "Already in disconnected state, ignoring ACL_DISCONNECTED");
                            }
                        });
                    }
                }
            }
        };
        
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        
        // Registered on mContext, so the receiver lasts until stop() unregisters it or the context
        // ends.
        mContext.registerReceiver(bluetoothDisconnectReceiver, filter);
        Log.i(TAG, "Bluetooth disconnect listener registered for instant detection");
    }
    
    private void unregisterBluetoothDisconnectListener() {
        if (bluetoothDisconnectReceiver != null) {
            try {
                mContext.unregisterReceiver(bluetoothDisconnectReceiver);
                Log.i(TAG, "Bluetooth disconnect listener unregistered");
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Bluetooth disconnect receiver was not registered");
            }
            bluetoothDisconnectReceiver = null;
        }
    }

    /**
     * MESSAGE_STATE_CHANGE here carries the state in arg1 and -1 in arg2. Other senders reuse it
     * with a bundle instead, so the handler has to tell them apart by their data.
     */
    private synchronized void updateUserInterfaceTitle() {
        mState = getState();
        // The log shows the value last sent to the UI and the current one, for example 2 -> 3 when
        // a connect completes.
        Log.d(TAG, "updateUserInterfaceTitle() " + mNewState + " -> " + mState);
        mNewState = mState;
        mHandler.obtainMessage(Constants.MESSAGE_STATE_CHANGE, mNewState, -1).sendToTarget();
    }

    /**
     * Only this and the other synchronized members take the lock; the threads and runnables read
     * mState directly.
     */
    public synchronized int getState() {
        return mState;
    }

    /**
     * CONNECTED, and not a ConnectedThread still waiting for the SDK's Hello, which is a connect
     * in progress.
     */
    private boolean isConnectedPastHello() {
        // A local copy, so a concurrent change to mConnectedThread between the null test and the
        // field read cannot throw.
        ConnectedThread connectedThread = mConnectedThread;
        // For example, CONNECTED with no ConnectedThread gives true, and CONNECTED with a thread
        // still waiting for Hello gives false.
        return mState == STATE_CONNECTED && (connectedThread == null || !connectedThread.awaitingHello);
    }

    public synchronized void start() {
        Log.d(TAG, "start");
        // Registered again after a stop(), such as in the resets that call stop() then start().
        registerBluetoothDisconnectListener();
        // Any outgoing attempt or live link is dropped, so the device can come back in as an
        // incoming connection.
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        // Listeners are created only when absent, so calling start() twice leaves the running
        // AcceptThreads in place; each constructor sets mState to LISTEN.
        if (this.mSecureAcceptThread == null) {
            this.mSecureAcceptThread = new AcceptThread(true);
            this.mSecureAcceptThread.start();
        }
        if (this.mInsecureAcceptThread == null) {
            this.mInsecureAcceptThread = new AcceptThread(false);
            this.mInsecureAcceptThread.start();
        }
        updateUserInterfaceTitle();
    }

    public synchronized void connect(BluetoothDevice device, boolean secure) {
        Log.d(TAG, "connect to: " + device);
        
        // Recorded before anything else, so the ACL receiver and the reconnection loop target this
        // device even if the attempt fails.
        mLastConnectedDevice = device;
        // Registered again after a stop(), such as after the user's Disconnect.
        registerBluetoothDisconnectListener();
        
        // An older ConnectThread is cancelled only while CONNECTING; the listening AcceptThreads
        // keep running until connected() ends them.
        if (mState == STATE_CONNECTING && mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        // The ConnectThread constructor sets mState to CONNECTING, so the title update below
        // already reports 2.
        mConnectThread = new ConnectThread(device, secure);
        mConnectThread.start();
        updateUserInterfaceTitle();
    }

    /**
     * Reached from ConnectThread after its socket connects or from an AcceptThread after it
     * accepts one. Every other thread is cancelled, accept threads included, so exactly one link
     * stays open.
     */
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice device, String socketType) {
        Log.d(TAG, "connected, Socket Type:" + socketType);
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        if (mSecureAcceptThread != null) {
            mSecureAcceptThread.cancel();
            mSecureAcceptThread = null;
        }
        if (mInsecureAcceptThread != null) {
            mInsecureAcceptThread.cancel();
            mInsecureAcceptThread = null;
        }
        // The ConnectedThread constructor sets mState to CONNECTED before the SDK handshake;
        // isConnectedPastHello() tells the two apart.
        mConnectedThread = new ConnectedThread(socket, socketType);
        mConnectedThread.start();
        // MESSAGE_DEVICE_NAME carries the name in a bundle under Constants.DEVICE_NAME.
        Message msg = mHandler.obtainMessage(Constants.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(Constants.DEVICE_NAME, device.getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        updateUserInterfaceTitle();
    }

    /**
     * Also stops the monitors, the reconnection loop and unregisters the ACL receiver. stabilityManager itself is kept so
     * it can be restarted.
     */
    public synchronized void stop() {
        Log.d(TAG, "stop");
        // Each thread is cancelled and its field cleared, so a later start() or connect() creates
        // fresh threads.
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        if (mSecureAcceptThread != null) {
            mSecureAcceptThread.cancel();
            mSecureAcceptThread = null;
        }
        if (mInsecureAcceptThread != null) {
            mInsecureAcceptThread.cancel();
            mInsecureAcceptThread = null;
        }
        
        if (socketMonitor != null) {
            socketMonitor.stopMonitoring();
            socketMonitor = null;
            Log.d(TAG, "Socket monitoring stopped");
        }
        
        if (stabilityManager != null) {
            stabilityManager.stopMonitoring();
            Log.d(TAG, "Stability monitoring stopped");
        }
        
        // After this, ACL broadcasts are no longer seen until start() or connect() registers the
        // receiver again.
        unregisterBluetoothDisconnectListener();
        stopContinuousReconnection();
        
        // Set after the cancels, since closing the sockets makes the threads exit without setting
        // a state themselves.
        mState = STATE_NONE;
        updateUserInterfaceTitle();
    }

    public void write(byte[] out) {
        Touch7DeviceConnector.ConnectedThread r;
        // The thread is taken under the lock and written to outside it, so a blocking write does
        // not hold up the synchronized methods. Outside CONNECTED the bytes are dropped silently.
        synchronized (this) {
            if (mState != STATE_CONNECTED || mConnectedThread == null) return;
            r = mConnectedThread;
        }
        r.write(out);
    }

    /**
     * Runs on the ConnectThread after its connect() threw, and is not synchronized. Unlike
     * connectionLost(), it always schedules the offline notice; that runnable itself checks for a
     * service.
     */
    private void connectionFailed() {
        Log.w(TAG, "connectionFailed() called - device unreachable, starting continuous reconnection");
        Message msg = mHandler.obtainMessage(Constants.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(Constants.TOAST, "Unable to connect device - attempting continuous reconnection...");
        msg.setData(bundle);
        mHandler.sendMessage(msg);
                    mState = STATE_NONE;
        updateUserInterfaceTitle();
        scheduleOfflineNotification();
        // start() brings the listeners back, so the device can connect in while the loop also
        // tries outward.
        start();
        
        startContinuousReconnection();
    }

    /**
     * Synchronized with the other state methods. The guards are applied in order: cooldown,
     * already NONE, loop already running. Only a call that passes all three moves to NONE, posts
     * the toast and starts the loop.
     */
    private synchronized void connectionLost() {
        long currentTime = System.currentTimeMillis();
        
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The caller's name is read from a fixed stack depth and used only in the log line.
        String caller = stackTrace.length > 3 ? stackTrace[3].getMethodName() : "unknown";
        
            Log.w(TAG, "=== CONNECTION LOST DETECTED ===");
        Log.w(TAG, "connectionLost() called from: " + caller + " - initiating reconnection procedure");
        Log.w(TAG, "Current state: mState=" + mState + ", SDK.isConnected=" + isConnected() + 
              ", continuousReconnectionRunning=" + continuousReconnectionRunning);
        Log.w(TAG, "Last connected device: " + (mLastConnectedDevice != null ? 
              mLastConnectedDevice.getName() + " (" + mLastConnectedDevice.getAddress() + ")" : "null"));
        
        if (currentTime - lastConnectionLostTime < CONNECTION_LOST_COOLDOWN_MS) {
            Log.d(TAG, "connectionLost() - called too soon (within " + CONNECTION_LOST_COOLDOWN_MS + "ms), ignoring");
            return;
        }
        
        // A call after stop() or a previous loss finds NONE and does nothing more.
        if (mState == STATE_NONE) {
            Log.d(TAG, "connectionLost() - already in STATE_NONE, ignoring duplicate call");
            return;
        }
        
        if (continuousReconnectionRunning) {
            Log.d(TAG, "connectionLost() - continuous reconnection already running, ignoring duplicate call");
            // A link that the loop brought up has failed. The loop only connects outside
            // CONNECTED, so the state is cleared for its next attempt (not while Hello is awaited:
            // the SDK reports a drop as every connect starts).
            if (isConnectedPastHello()) {
                mState = STATE_NONE;
                updateUserInterfaceTitle();
            }
            return;
        }
        
        lastConnectionLostTime = currentTime;
        
        if (dataStreamingService != null) {
            Log.d(TAG, "Bluetooth disconnected - scheduling delayed OFFLINE notification");
            scheduleOfflineNotification();
        }
        
        mState = STATE_NONE;
        updateUserInterfaceTitle();

        Message msg = mHandler.obtainMessage(Constants.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(Constants.TOAST, "Device connection was lost - attempting to reconnect...");
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        
        // A link that the stability manager rates as phantom goes to the heavier cleanup path
        // instead of the loop.
        if (mLastConnectedDevice != null && stabilityManager.isPhantomConnection(mLastConnectedDevice)) {
            Log.e(TAG, "=== PHANTOM CONNECTION DETECTED IN connectionLost() ===");
            handlePhantomConnection();
            return;
        }
        
        // The loop is started last, after mState is NONE, since its posted connect() runs only
        // outside CONNECTED.
        startContinuousReconnection();
        
        Log.i(TAG, "connectionLost() complete - continuous reconnection started");
    }
    
    /**
     * Unlike connectionLost(), this reports offline to the server at once instead of after 3000
     * ms. In every state it ends by asking for the loop, which does nothing if connectionLost()
     * has just started it.
     */
    private synchronized void handleDeviceDisconnection() {
        Log.e(TAG, ">>> handleDeviceDisconnection() CALLED - stopping data transmission and starting reconnection");
        Log.e(TAG, "Current state: " + mState + ", continuousReconnectionRunning: " + continuousReconnectionRunning);
        
        Log.w(TAG, "=== MARKING DEVICE AS OFFLINE (Bluetooth disconnected) ===");
        Log.w(TAG, "Node server connection will REMAIN ACTIVE during Bluetooth reconnection");
        
        // Sends offline right away; the delayed notice scheduled by connectionLost() may send it a
        // second time.
        notifyServerConnectionStatus(false);
        
        stopDataTransmission();
        
        if (mState == STATE_CONNECTED) {
            connectionLost();
        } else {
            Log.i(TAG, "Device disconnected from non-connected state - ensuring listening mode");
            // From a non-connected state, the listeners are restarted after 1000 ms, and only if
            // the state is still NONE and the adapter is on.
            mHandler.postDelayed(() -> {
                if (mState == STATE_NONE && mAdapter != null && mAdapter.isEnabled()) {
                    Log.i(TAG, "Starting listening mode for automatic reconnection");
                    start();
                }
            }, 1000);
        }
        
        startContinuousReconnection();
    }
    
    /**
     * The flag is set before the thread starts, so a second call made meanwhile returns at the
     * first test.
     */
    private synchronized void startContinuousReconnection() {
        if (continuousReconnectionRunning) {
            Log.d(TAG, "Continuous reconnection already running");
            return;
        }
        
        continuousReconnectionRunning = true;
        Log.i(TAG, "Starting continuous reconnection loop - mState=" + mState + ", SDK.isConnected=" + isConnected());
        
        new Thread(() -> {
            Log.d(TAG, "Continuous reconnection thread started - continuousReconnectionRunning=" + continuousReconnectionRunning + 
                  ", mState=" + mState + ", SDK.isConnected=" + isConnected());
            
            while (continuousReconnectionRunning) {
                try {
                    // A link that looks connected must hold for 3000 ms before the loop stops; a
                    // link that drops within that time is treated as not yet reconnected.
                    if (mState == STATE_CONNECTED && isConnected()) {
                        Log.i(TAG, "Device appears connected - verifying connection stability");
                        Thread.sleep(3000);
                        
                        if (mState == STATE_CONNECTED && isConnected()) {
                            Log.i(TAG, "Device connection confirmed stable (mState=" + mState + ", SDK.isConnected=" + isConnected() + ") - stopping continuous reconnection");
                            continuousReconnectionRunning = false;
                            break;
                        } else {
                            Log.w(TAG, "Device connection was unstable during check - continuing reconnection attempts");
                        }
                    }
                    

                    Log.d(TAG, "Continuous reconnection attempt - checking for paired devices (mState=" + mState + ", SDK.isConnected=" + isConnected() + ")");
                    
                    // With the adapter off or missing, the loop waits 5000 ms and tests again
                    // rather than ending.
                    if (mAdapter == null || !mAdapter.isEnabled()) {
                        Log.w(TAG, "Bluetooth not available or disabled, retrying in 5 seconds");
                        Thread.sleep(5000);
                        continue;
                    }
                    
                    if (mLastConnectedDevice != null) {
                        Log.i(TAG, "Attempting to reconnect to last device: " + mLastConnectedDevice.getName() + 
                              " (" + mLastConnectedDevice.getAddress() + ")");
                        
                        // BluetoothDevice equality is by address, so an unpaired or re-paired
                        // device is recognised by its address.
                        boolean isDevicePaired = mAdapter.getBondedDevices().contains(mLastConnectedDevice);
                        Log.d(TAG, "Device pairing status: " + (isDevicePaired ? "PAIRED" : "NOT PAIRED"));
                        
                        if (isDevicePaired) {
                            // The connect is posted to the Handler and checks the state and the
                            // flag again when it runs, so a link that came up in between is not
                            // replaced.
                            mHandler.post(() -> {
                                if (mState != STATE_CONNECTED && continuousReconnectionRunning) {
                                    Log.i(TAG, "=== STARTING RECONNECTION ATTEMPT ===");
                                    Log.i(TAG, "Continuous reconnection - attempting connection to device (mState=" + mState + ", SDK.isConnected=" + isConnected() + ")");
                                    connect(mLastConnectedDevice, true);
                                } else {
                                    Log.d(TAG, "Continuous reconnection - skipping connection attempt (mState=" + mState + ", SDK.isConnected=" + isConnected() + ", running=" + continuousReconnectionRunning + ")");
                                }
                            });
                            
                            // Attempts are spaced 10000 ms apart; for example, a loss at t=0 gives
                            // attempts at about 0, 10000 and 20000 ms until one holds.
                            Thread.sleep(10000);
                        } else {
                            Log.w(TAG, "Last connected device is no longer paired - cannot reconnect");
                            Thread.sleep(10000);
                        }
                    } else {
                        Log.w(TAG, "No last connected device available, retrying in 10 seconds");
                        Thread.sleep(10000);
                    }
                    
                } catch (InterruptedException e) {
                    Log.i(TAG, "Continuous reconnection thread interrupted");
                    break;
                } catch (Exception e) {
                    Log.e(TAG, "Error in continuous reconnection loop", e);
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException ie) {
                        break;
                    }
                }
            }
            
            // Cleared on every exit path, so a later startContinuousReconnection() starts a new
            // thread.
            continuousReconnectionRunning = false;
            Log.i(TAG, "Continuous reconnection loop ended - mState=" + mState + ", SDK.isConnected=" + isConnected());
        }, "ContinuousReconnection").start();
    }
    
    /**
     * Stops both reconnection mechanisms first. After 1000 ms, and only if still connected, it
     * reports online, sends MESSAGE_STATE_CHANGE with the device in obj, and resumes streaming.
     * Counted from the ConnectedChanged event, that is about 3000 ms.
     */
    private void handleDeviceConnection() {
        Log.i(TAG, "handleDeviceConnection() - resuming data transmission");
            
        // Both the background loop and the Handler-based reconnectionAttempt are stopped, so
        // neither replaces the link that just came up.
        stopContinuousReconnection();
        stopReconnectionAttempts();
        
        mHandler.postDelayed(() -> {
            try {
                if (isConnected() && mState == STATE_CONNECTED) {
                    Log.i(TAG, "Connection verified stable - proceeding with data transmission resume");
                    notifyServerConnectionStatus(true);
                    // This MESSAGE_STATE_CHANGE carries CONNECTED in arg1 and the device in obj,
                    // with no bundle.
                    Message stateMsg = mHandler.obtainMessage(Constants.MESSAGE_STATE_CHANGE);
                    stateMsg.arg1 = STATE_CONNECTED;
                    stateMsg.obj = mLastConnectedDevice;
                    mHandler.sendMessage(stateMsg);
                    resumeDataTransmission();
                    Message msg = mHandler.obtainMessage(Constants.MESSAGE_TOAST);
                    Bundle bundle = new Bundle();
                    bundle.putString(Constants.TOAST, "Device reconnected successfully - data transmission resumed");
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                    Log.i(TAG, "Device connection handling completed - ready for data streaming");
                } else {
                    Log.w(TAG, "Connection became unstable during data resume - may reconnect again");
                }
            } catch (Exception e) {
                Log.e(TAG, "Error during connection handling", e);
            }
        }, 1000);
    }
    
    /**
     * Only clears the flag; the loop thread sees it when it next tests the flag, which may be
     * after its current sleep.
     */
    private void stopContinuousReconnection() {
        Log.d(TAG, "stopContinuousReconnection() called - continuousReconnectionRunning=" + continuousReconnectionRunning);
        if (continuousReconnectionRunning) {
            Log.i(TAG, "Stopping continuous reconnection loop");
            continuousReconnectionRunning = false;
        } else {
            Log.d(TAG, "Continuous reconnection was not running - no need to stop");
        }
    }
    
    /**
     * Drops the link with stop(), then cleans up on its own thread. On success it waits 5000 ms,
     * calls start() and connects 2000 ms later; on failure or an exception it runs a hard reset.
     * The success path leaves the flag set.
     */
    private void handlePhantomConnection() {
        if (isPerformingStabilityReset) {
            Log.d(TAG, "Already performing stability reset, ignoring phantom connection signal");
            return;
        }
        
        Log.e(TAG, "=== HANDLING PHANTOM CONNECTION ===");
        Log.e(TAG, "System shows connected but socket is broken - performing aggressive cleanup");
        
        isPerformingStabilityReset = true;
        
        stopContinuousReconnection();
        
        // stop() also unregisters the ACL receiver and halts stability monitoring until start() or
        // connect() runs again.
        stop();
        
        new Thread(() -> {
            try {
                Log.i(TAG, "Starting phantom connection cleanup...");
                
                // The cleanup and the 5000 ms sleep run on this thread, so the Handler keeps
                // working meanwhile.
                boolean cleanupSuccess = stabilityManager.performConnectionCleanup(mLastConnectedDevice);
                
                if (cleanupSuccess) {
                    Log.i(TAG, "Phantom connection cleanup successful");
                    
                    Thread.sleep(5000);
                    
                    mHandler.post(() -> {
                        Log.i(TAG, "Restarting connection after phantom cleanup");
                        start();
                        
                        mHandler.postDelayed(() -> {
                            // Skipped if the loop has started meanwhile, so the loop's connect and
                            // this one do not race.
                            if (mLastConnectedDevice != null && !continuousReconnectionRunning) {
                                Log.i(TAG, "Attempting clean reconnection after phantom cleanup");
                                connect(mLastConnectedDevice, true);
                            }
                        }, 2000);
                    });
                    
                } else {
                    Log.e(TAG, "Phantom connection cleanup failed - performing hard reset");
                    mHandler.post(() -> {
                        performHardConnectionReset();
                    });
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Error during phantom connection handling", e);
                mHandler.post(() -> {
                    performHardConnectionReset();
                });
            }
        }, "PhantomConnectionHandler").start();
    }
    
    /**
     * Timeline: a reset at t=0 stops the loop, at t=2000 runs stop() and start() and clears the
     * flag, and at t=5000 connects to the last device if the state is NONE or LISTEN.
     */
    private void performStabilityReset() {
        if (isPerformingStabilityReset) {
            Log.d(TAG, "Stability reset already in progress");
            return;
        }
        
        Log.w(TAG, "=== PERFORMING STABILITY RESET ===");
        isPerformingStabilityReset = true;
        
        stopContinuousReconnection();
        
        mHandler.postDelayed(() -> {
            Log.i(TAG, "Restarting after stability reset");
            
            // stop() then start() gives fresh accept threads and registers the ACL receiver again.
            stop();
            
            start();
            
            isPerformingStabilityReset = false;
            
            if (mLastConnectedDevice != null) {
                mHandler.postDelayed(() -> {
                    // start() leaves LISTEN from the AcceptThread constructors, so LISTEN is the
                    // expected state here; CONNECTING or CONNECTED means a link came up in the
                    // meantime.
                    if (mState == STATE_NONE || mState == STATE_LISTEN) {
                        Log.i(TAG, "Attempting connection after stability reset");
                        connect(mLastConnectedDevice, true);
                    }
                }, 3000);
            }
        }, 2000);
    }
    
    /**
     * Does not set the reset flag itself but clears it when done. Timeline: stop at t=0, cleanup
     * and a 10000 ms sleep on its own thread, then on the Handler a restore and start(), and a
     * connect 5000 ms after that.
     */
    private void performHardConnectionReset() {
        Log.e(TAG, "=== PERFORMING HARD CONNECTION RESET ===");
        
        stopContinuousReconnection();
        
        stop();
        
        // The device is held in a final local so it survives the field being cleared below.
        final BluetoothDevice deviceToReconnect = mLastConnectedDevice;
        
        // With the field null, the ACL receiver and any running reconnect path have no target
        // during the reset.
        mLastConnectedDevice = null;
        
        if (stabilityManager != null) {
            stabilityManager.stopMonitoring();
        }
        
        Message msg = mHandler.obtainMessage(Constants.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(Constants.TOAST, "Connection critically unstable - performing hard reset...");
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        
        new Thread(() -> {
            try {
                Log.i(TAG, "Starting hard connection reset procedure...");
                
                if (deviceToReconnect != null) {
                    stabilityManager.performConnectionCleanup(deviceToReconnect);
                }
                
                // Counted after the cleanup returns, so the pause is at least 10000 ms from this
                // point.
                Thread.sleep(10000);
                
                mHandler.post(() -> {
                    Log.i(TAG, "Reinitializing after hard reset");
                    
                    // The device is restored before start(), so the connect posted below has its
                    // target.
                    mLastConnectedDevice = deviceToReconnect;
                    
                    if (stabilityManager != null) {
                        // Monitoring stopped here and in stop() is started again so the restored
                        // link is watched.
                        stabilityManager.startMonitoring();
                    }
                    
                    start();
                    
                    Message successMsg = mHandler.obtainMessage(Constants.MESSAGE_TOAST);
                    Bundle successBundle = new Bundle();
                    successBundle.putString(Constants.TOAST, "Hard reset completed - ready for reconnection");
                    successMsg.setData(successBundle);
                    mHandler.sendMessage(successMsg);
                    
                    isPerformingStabilityReset = false;
                    
                    if (mLastConnectedDevice != null) {
                        mHandler.postDelayed(() -> {
                            Log.i(TAG, "Attempting fresh connection after hard reset");
                            connect(mLastConnectedDevice, true);
                        }, 5000);
                    }
                });
                
            } catch (Exception e) {
                // The error path clears the flag and shows a toast but calls neither start() nor
                // connect(), and mLastConnectedDevice stays null.
                Log.e(TAG, "Error during hard reset", e);
                mHandler.post(() -> {
                    isPerformingStabilityReset = false;
                    Message errorMsg = mHandler.obtainMessage(Constants.MESSAGE_TOAST);
                    Bundle errorBundle = new Bundle();
                    errorBundle.putString(Constants.TOAST, "Hard reset failed - manual reconnection may be required");
                    errorMsg.setData(errorBundle);
                    mHandler.sendMessage(errorMsg);
                });
            }
        }, "HardResetHandler").start();
    }
    
    /**
     * Checks in order: a phantom link first, then a mismatch between mState and the SDK. Each
     * finding starts its own recovery and ends the check.
     */
    public void forceStabilityCheck() {
        Log.i(TAG, "=== FORCE STABILITY CHECK REQUESTED ===");
        
        if (stabilityManager == null) {
            Log.w(TAG, "Stability manager not available");
            return;
        }
        
        Log.i(TAG, "Current stability status: " + stabilityManager.getStabilityStatus());
        
        if (mState == STATE_CONNECTED && mLastConnectedDevice != null) {
            boolean isPhantom = stabilityManager.isPhantomConnection(mLastConnectedDevice);
            if (isPhantom) {
                Log.e(TAG, "Force check detected phantom connection");
                handlePhantomConnection();
                return;
            }
        }
        
        if (mState == STATE_CONNECTED && !isConnected()) {
            Log.w(TAG, "Force check detected state mismatch - performing stability reset");
            performStabilityReset();
            return;
        }
        
        Log.i(TAG, "Force stability check completed - no immediate issues detected");
    }
    
    /**
     * Reads the fields without the lock, so the lines can come from slightly different moments.
     */
    public String getDetailedConnectionStatus() {
        StringBuilder status = new StringBuilder();
        
        status.append("=== CONNECTION STATUS ===\n");
        status.append("Internal State: ").append(getStateString(mState)).append("\n");
        status.append("SDK Connected: ").append(isConnected()).append("\n");
        status.append("Continuous Reconnection: ").append(continuousReconnectionRunning).append("\n");
        status.append("Performing Reset: ").append(isPerformingStabilityReset).append("\n");
        status.append("Last Device: ").append(mLastConnectedDevice != null ? mLastConnectedDevice.getName() : "null").append("\n");
        
        if (stabilityManager != null) {
            status.append("Stability: ").append(stabilityManager.getStabilityStatus()).append("\n");
        }
        
        return status.toString();
    }
    
    /**
     * An unexpected value is shown as UNKNOWN with the number, for example UNKNOWN(7).
     */
    private String getStateString(int state) {
        switch (state) {
            case STATE_NONE: return "NONE";
            case STATE_LISTEN: return "LISTEN";
            case STATE_CONNECTING: return "CONNECTING";
            case STATE_CONNECTED: return "CONNECTED";
            default: return "UNKNOWN(" + state + ")";
        }
    }
    
    /**
     * Each start method posts its runnable once; nothing here removes an earlier posting first, so
     * a second call adds a second schedule.
     */
    private void startConnectionHealthMonitor() {
        Log.d(TAG, "Starting connection health monitor");
        mHandler.postDelayed(connectionHealthChecker, 5000);
    }
    
    private void startSDKErrorMonitoring() {
        Log.d(TAG, "Starting SDK error monitoring for socket closed detection");
        mHandler.postDelayed(sdkErrorMonitor, 10000);
    }
    
    private void startSDKDisconnectionMonitor() {
        Log.d(TAG, "Starting SDK disconnection monitor");
        mHandler.postDelayed(sdkDisconnectionChecker, 5000);
    }
    /**
     * Assigned at the end of the constructor; the callbacks and threads that use it start only
     * after construction.
     */
    private ConnectionStabilityManager stabilityManager;
    
    /**
     * Only logs; no socket-error counter is updated by this call.
     */
    public void signalSocketErrors() {
        Log.d(TAG, "Socket error signaling DISABLED for connection stability");
    }
    
    /**
     * With all three back at 0, the time-based heuristics stay off until lastSocketErrorTime is
     * set again.
     */
    public void resetSocketErrorMonitoring() {
        consecutiveSocketErrors = 0;
        lastSocketErrorTime = 0;
        firstSocketErrorTime = 0;
        Log.v(TAG, "Socket error monitoring reset - counters cleared");
    }
    
    private void startAutomaticDisconnectionDetection() {
        Log.d(TAG, "Starting automatic disconnection detection");
        mHandler.postDelayed(automaticDisconnectionDetector, 15000);
    }
    
    /**
     * Checks in order: the SDK flag, the adapter, then the bond state if a device is known. Any
     * exception counts as a failure, so an unclear state leads to disconnection handling.
     */
    private boolean performAggressiveConnectionTest() {
        try {
            if (!isConnected()) {
                Log.w(TAG, "Aggressive test: SDK reports not connected");
                return false;
            }
            
            if (mAdapter == null || !mAdapter.isEnabled()) {
                Log.w(TAG, "Aggressive test: Bluetooth adapter not available");
                return false;
            }
            
            // With no known device, the bond check is skipped and the test passes on the first two
            // checks alone.
            if (mLastConnectedDevice != null) {
                try {
                    int bondState = mLastConnectedDevice.getBondState();
                    if (bondState != BluetoothDevice.BOND_BONDED) {
                        Log.w(TAG, "Aggressive test: Device no longer bonded");
                        return false;
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Aggressive test: Exception checking bond state", e);
                    return false;
                }
            }
            
            Log.v(TAG, "Aggressive connection test passed");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Exception during aggressive connection test", e);
            return false;
        }
    }
    
    /**
     * Removing first keeps exactly one chain of attempts; the first runs 3000 ms later.
     */
    private void startReconnectionAttempts() {
        Log.i(TAG, "Starting aggressive reconnection attempts");
        stopReconnectionAttempts();
        mHandler.postDelayed(reconnectionAttempt, 3000);
    }
    
    private void stopReconnectionAttempts() {
        Log.d(TAG, "Stopping reconnection attempts");
        // removeCallbacks drops only pending postings; a run already in progress still finishes
        // and may post itself again.
        mHandler.removeCallbacks(reconnectionAttempt);
    }

    /**
     * Checks whether the SDK still reports the device as connected
     */
    private boolean isDeviceStillConnected() {
        // Any exception from the SDK is handled as disconnected, so the health checker hands off
        // rather than retrying.
        try {
            if (!isConnected()) {
                return false;
            }
            
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error checking device connection status", e);
            return false;
        }
    }
    
    private void scheduleOfflineNotification() {
        // Cancelling first resets the 3000 ms window; for example, losses at t=0 and t=2000 give a
        // single notice at t=5000.
        cancelOfflineNotification();
        
        pendingOfflineNotification = new Runnable() {
            @Override
            public void run() {
                // The state is tested when the notice fires, so a link back in CONNECTED by then
                // suppresses it.
                if (mState != STATE_CONNECTED && dataStreamingService != null) {
                    Log.w(TAG, "=== SENDING DELAYED OFFLINE NOTIFICATION ===");
                    Log.w(TAG, "Device remained disconnected for " + OFFLINE_NOTIFICATION_DELAY_MS + 
                          "ms - sending OFFLINE status");
                    dataStreamingService.updateDeviceStatus(false);
                } else {
                    Log.i(TAG, "Device reconnected before OFFLINE delay - notification cancelled");
                }
                pendingOfflineNotification = null;
            }
        };
        
        mHandler.postDelayed(pendingOfflineNotification, OFFLINE_NOTIFICATION_DELAY_MS);
        Log.d(TAG, "Scheduled OFFLINE notification in " + OFFLINE_NOTIFICATION_DELAY_MS + "ms");
    }
    
    private void cancelOfflineNotification() {
        if (pendingOfflineNotification != null) {
            mHandler.removeCallbacks(pendingOfflineNotification);
            Log.d(TAG, "Cancelled pending OFFLINE notification - device reconnected");
            pendingOfflineNotification = null;
        }
    }
    
    /**
     * Notify the web server about connection status changes
     */
    private void notifyServerConnectionStatus(boolean isConnected) {
        Log.i(TAG, "Notifying server: connection status = " + isConnected);
        
        if (isConnected) {
            cancelOfflineNotification();
        }
        
        if (dataStreamingService != null) {
            Log.d(TAG, "Updating Node server device status: " + (isConnected ? "online" : "offline"));
            dataStreamingService.updateDeviceStatus(isConnected);
        }
        
        // arg1 is left at 0, the STATE_NONE value, so the handler must read this
        // MESSAGE_STATE_CHANGE by its bundle, not by arg1.
        Message notificationMsg = mHandler.obtainMessage(Constants.MESSAGE_STATE_CHANGE);
        Bundle notificationData = new Bundle();
        notificationData.putBoolean(Constants.CONNECTION_STATUS, isConnected);
        notificationData.putString("status_type", "bluetooth_connection");
        notificationMsg.setData(notificationData);
        mHandler.sendMessage(notificationMsg);
    }
    
    /**
     * Stop data transmission immediately when connection is lost
     */
    private void stopDataTransmission() {
        Log.w(TAG, "Stopping data transmission due to connection loss");
        // Also sent as MESSAGE_STATE_CHANGE, told apart by the "action" key in its bundle.
        Message stopDataMsg = mHandler.obtainMessage(Constants.MESSAGE_STATE_CHANGE);
        Bundle stopData = new Bundle();
        stopData.putString("action", "stop_data_transmission");
        stopDataMsg.setData(stopData);
        mHandler.sendMessage(stopDataMsg);
    }
    
    /**
     * Resume data transmission when connection is restored
     */
    private void resumeDataTransmission() {
        // Checks again that the link is up, since this runs on the Handler 1000 ms after the
        // reconnect was seen.
        try {
            Log.i(TAG, "Resuming data transmission after reconnection");
            
            if (!isConnected() || mState != STATE_CONNECTED) {
                Log.w(TAG, "Cannot resume data transmission - connection not stable");
                return;
            }
            
            // MESSAGE_DATA_TRANSMISSION_CONTROL with a bundle action asks the handler to restart
            // streaming. The delayed check below only logs the outcome.
            Message resumeDataMsg = mHandler.obtainMessage(Constants.MESSAGE_DATA_TRANSMISSION_CONTROL);
            Bundle resumeData = new Bundle();
            resumeData.putString(Constants.DATA_TRANSMISSION_ACTION, Constants.ACTION_RESTART_DATA_STREAMING);
            resumeDataMsg.setData(resumeData);
            mHandler.sendMessage(resumeDataMsg);
            
            Log.d(TAG, "Data transmission resume message sent - verifying stability");
            mHandler.postDelayed(() -> {
                if (isConnected() && mState == STATE_CONNECTED) {
                    Log.d(TAG, "Data transmission resume verified - connection maintained");
                } else {
                    Log.w(TAG, "Data transmission resume failed - connection lost after resume attempt");
                }
            }, 2000);
            
        } catch (Exception e) {
            Log.e(TAG, "Error during data transmission resume", e);
        }
    }
    
    /**
     * Opens an outgoing RFCOMM socket to the device's service UUID. Both the secure and the
     * insecure variant use createRfcommSocketToServiceRecord; the flag only names the thread and
     * the logs.
     */
    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;
        private String mSocketType;

        public ConnectThread(BluetoothDevice device, boolean secure) {
            BluetoothSocket tmp = null;
            mmDevice = device;
            this.mSocketType = secure ? "Secure" : "Insecure";
            try {
                // TOUCH7_SERVICE_UUID comes from the Touch7Device superclass, so both ends of the
                // link use the same service.
                tmp = device.createRfcommSocketToServiceRecord(UUID.fromString(TOUCH7_SERVICE_UUID));
            } catch (IOException e) {
                Log.e(TAG, "Socket Type: " + this.mSocketType + "create() failed", e);
            }
            mmSocket = tmp;
            // Runs on the caller's thread inside connect(), so the state is CONNECTING before the
            // thread starts.
            mState = STATE_CONNECTING;
        }

        public void run() {
            Log.i(TAG, "BEGIN mConnectThread SocketType:" + this.mSocketType);
            setName("ConnectThread" + this.mSocketType);
            // Discovery is cancelled before connecting, since a running discovery slows down a
            // connection attempt.
            mAdapter.cancelDiscovery();
            try {
                // Blocks until the link opens or fails; closing the socket from cancel() also ends
                // it with an IOException.
                mmSocket.connect();
            } catch (IOException e) {
                try {
                    mmSocket.close();
                } catch (IOException e2) {
                    Log.e(TAG, "unable to close() " + this.mSocketType + " socket during connection failure", e2);
                }
                // A failure goes through connectionFailed(), which restarts listening and the
                // reconnection loop.
                Touch7DeviceConnector.this.connectionFailed();
                return;
            }
            // The field is cleared under the lock first, so connected() does not cancel this
            // thread and close the socket it is about to hand over.
            synchronized (Touch7DeviceConnector.this) {
                mConnectThread = null;
            }
            connected(mmSocket, mmDevice, this.mSocketType);
        }

        /**
         * Closing the socket makes a connect() blocked in run() throw, which run() then handles as
         * a failed attempt.
         */
        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect " + this.mSocketType + " socket failed", e);
            }
        }
    }

    /**
     * Listens for incoming RFCOMM connections under the device name prefix and the service UUID,
     * and hands each accepted socket to connected() when the state allows it.
     */
    private class AcceptThread extends Thread {
        private final BluetoothServerSocket mmServerSocket;
        private String mSocketType;

        public AcceptThread(boolean secure) {
            BluetoothServerSocket tmp = null;
            this.mSocketType = secure ? "Secure" : "Insecure";
            try {
                tmp = mAdapter.listenUsingRfcommWithServiceRecord(TOUCH7_DEVICE_NAME_PREFIX, UUID.fromString(TOUCH7_SERVICE_UUID));
            } catch (IOException e) {
                Log.e(TAG, "Socket Type: " + this.mSocketType + "listen() failed", e);
            }
            mmServerSocket = tmp;
            // Set in the constructor, so start() reports LISTEN as soon as the listeners exist.
            mState = STATE_LISTEN;
        }

        @Override
        public void run() {
            Log.d(TAG, "Socket Type: " + this.mSocketType + "BEGIN mAcceptThread" + this);
            setName("AcceptThread" + this.mSocketType);
            // Without a server socket (Bluetooth off) there is nothing to accept.
            while (mmServerSocket != null && mState != STATE_CONNECTED) {
                BluetoothSocket socket = null;
                try {
                    // Blocks until a client connects or cancel() closes the server socket; the
                    // close shows up as an IOException, which ends the loop.
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                    Log.e(TAG, "Socket Type: " + this.mSocketType + "accept() failed", e);
                    break;
                }
                if (socket != null) {
                    // Under the lock, so the state cannot change between the switch and
                    // connected().
                    synchronized (Touch7DeviceConnector.this) {
                        switch (mState) {
                            case STATE_LISTEN:
                            case STATE_CONNECTING:
                                // connected() cancels this AcceptThread as well, and the state
                                // becomes CONNECTED, so the loop ends after this pass.
                                connected(socket, socket.getRemoteDevice(), mSocketType);
                                break;
                            case STATE_NONE:
                            // A socket accepted while stopped or already connected is closed, so
                            // only one link stays open.
                            case STATE_CONNECTED:
                                try {
                                    socket.close();
                                } catch (IOException e) {
                                    Log.e(TAG, "Could not close unwanted socket", e);
                                }
                                break;
                        }
                    }
                }
            }
            Log.i(TAG, "END mAcceptThread, socket Type: " + this.mSocketType);
        }

        public void cancel() {
            Log.d(TAG, "Socket Type" + this.mSocketType + "cancel " + this);
            if (mmServerSocket == null) {
                return;
            }
            try {
                mmServerSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "Socket Type" + this.mSocketType + "close() of server failed", e);
            }
        }
    }

    @Override
    protected boolean dispatchMessage(DefigardMessage message) {
        lastMessageReceived = System.currentTimeMillis();
        return super.dispatchMessage(message);
    }

    /**
     * Owns the live socket. It passes the streams to the SDK, waits up to 10000 ms in 100 ms steps
     * for the SDK to report connected, then starts stability monitoring and the keep-alive check
     * and tests the link every 2000 ms.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        /**
         * Created by startKeepAlive() and ended by stopKeepAlive() from cancel().
         */
        private Thread keepAliveThread;
        private volatile boolean keepAliveRunning = false;
        /** True until the wait for the SDK's Hello below has ended, either way. */
        private volatile boolean awaitingHello = true;

        public ConnectedThread(BluetoothSocket socket, String socketType) {
            Log.d(TAG, "create ConnectedThread: " + socketType);
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "temp sockets not created", e);
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
            // Runs on the caller's thread inside connected(), so the state is CONNECTED before the
            // SDK handshake has finished.
            mState = STATE_CONNECTED;
        }
        
        /**
         * Every 5000 ms it checks that the socket reports connected and that available() does not
         * throw; nothing is written to the device. A failure only stops this thread and leaves
         * connectionLost() to the main loop.
         */
        private void startKeepAlive() {
            if (keepAliveRunning) {
                Log.w(TAG, "Keep-alive already running");
                return;
            }
            
            keepAliveRunning = true;
            keepAliveThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "=== BLUETOOTH KEEP-ALIVE THREAD STARTED ===");
                    Log.i(TAG, "Sending keep-alive pings every 5 seconds to prevent HCI timeout");
                    
                    // The loop also ends once mState leaves CONNECTED, tested both before and
                    // after each sleep.
                    while (keepAliveRunning && mState == STATE_CONNECTED) {
                        try {
                            Thread.sleep(5000);
                            
                            if (!keepAliveRunning || mState != STATE_CONNECTED) {
                                break;
                            }
                            
                            if (mmSocket == null || !mmSocket.isConnected()) {
                                Log.w(TAG, "Keep-alive ping: Socket disconnected");
                                keepAliveRunning = false;
                                break;
                            }
                            
                            if (mmInStream == null || mmInStream.available() < 0) {
                                Log.w(TAG, "Keep-alive ping: Stream may be closed");
                                keepAliveRunning = false;
                                break;
                            }
                            
                            Log.v(TAG, "Keep-alive ping: Bluetooth connection healthy");
                            
                        } catch (IOException e) {
                            Log.e(TAG, "Keep-alive ping failed: " + e.getMessage());
                            keepAliveRunning = false;
                            break;
                        } catch (InterruptedException e) {
                            Log.d(TAG, "Keep-alive thread interrupted");
                            keepAliveRunning = false;
                            Thread.currentThread().interrupt();
                            break;
                        } catch (Exception e) {
                            Log.e(TAG, "Keep-alive unexpected error: " + e.getMessage());
                            keepAliveRunning = false;
                            break;
                        }
                    }
                    
                    Log.i(TAG, "=== BLUETOOTH KEEP-ALIVE THREAD STOPPED ===");
                }
            }, "BluetoothKeepAlive");
            
            // A daemon thread, so it does not keep the process alive by itself.
            keepAliveThread.setDaemon(true);
            keepAliveThread.start();
            Log.i(TAG, "Bluetooth keep-alive mechanism started (5 second intervals)");
        }
        
        private void stopKeepAlive() {
            keepAliveRunning = false;
            if (keepAliveThread != null) {
                keepAliveThread.interrupt();
                try {
                    // Waits at most 1000 ms for the thread to end, so cancel() cannot hang on it.
                    keepAliveThread.join(1000);
                } catch (InterruptedException e) {
                    Log.w(TAG, "Interrupted while stopping keep-alive thread");
                }
                keepAliveThread = null;
            }
            Log.i(TAG, "Bluetooth keep-alive mechanism stopped");
        }

        public void run() {
            Log.i(TAG, "BEGIN mConnectedThread");
            
            // Counts up to 10000 ms in 100 ms steps, that is at most 100 sleeps, and logs once per
            // full second.
            int connectionWaitTime = 0;
            final int maxWaitTime = 10000; // 10 seconds max wait
            
            try {
                Log.d(TAG, "Initializing SDK connection with streams...");
                // This is the SDK's stream connect(InputStream, OutputStream) from Touch7Device,
                // not this class's connect(BluetoothDevice, boolean).
                connect(mmInStream, mmOutStream);
                Log.d(TAG, "SDK connect() method called successfully");
            } catch (Exception e) {
                Log.e(TAG, "Exception calling SDK connect(): " + e.getMessage(), e);
                connectionLost();
                return;
            }

            Log.d(TAG, "Waiting for SDK connection to establish...");
            
            // Ends as soon as the SDK reports connected; for example, a Hello after 2300 ms ends
            // the wait after 23 steps.
            while (!isConnected() && connectionWaitTime < maxWaitTime) {
                try {
                    Thread.sleep(100);
                    connectionWaitTime += 100;
                    
                    if (connectionWaitTime % 1000 == 0) {
                        Log.d(TAG, "Still waiting for SDK connection... (" + (connectionWaitTime/1000) + "s)");
                    }
                } catch (InterruptedException e) {
                    Log.w(TAG, "Connection wait interrupted");
                    return;
                }
            }
            
            // Cleared before both branches, so the monitors and connectionLost() treat the link as
            // past Hello on success and on timeout alike.
            awaitingHello = false;
            if (isConnected()) {
                Log.i(TAG, "SDK connection established successfully after " + connectionWaitTime + "ms");
                
                // Monitoring starts only after the SDK has confirmed the link, so the handshake
                // time does not count as instability.
                if (stabilityManager != null) {
                    stabilityManager.startMonitoring();
                    stabilityManager.reportSuccessfulOperation();
                    Log.d(TAG, "Connection stability monitoring started");
                }
                
                startKeepAlive();
                
            } else {
                Log.e(TAG, "SDK connection failed to establish within " + (maxWaitTime/1000) + " seconds");
                connectionLost();
                return;
            }

            Message msg = mHandler.obtainMessage(Constants.MESSAGE_TOAST);
            Bundle bundle = new Bundle();
            bundle.putString(Constants.TOAST, "Connected");
            msg.setData(bundle);
            mHandler.sendMessage(msg);
            // Sends CONNECTED to the UI again, now that the SDK has confirmed it.
            updateUserInterfaceTitle();
            
            // The 120000 ms silence timeout below counts from this moment, the end of the
            // handshake.
            long lastSuccessfulRead = System.currentTimeMillis();
            int consecutiveFailures = 0;
            
            // stop() and connectionLost() set another state, and the loop ends at its next test.
            while (mState == STATE_CONNECTED) {
                try {
                    Log.v(TAG, "ConnectedThread monitoring loop - checking connection health");
                    
                    if (mmSocket != null && mmSocket.isConnected()) {
                        if (!isConnected()) {
                            Log.w(TAG, "SDK connection lost, calling connectionLost()");
                            if (stabilityManager != null) {
                                stabilityManager.reportSocketError();
                            }
                            connectionLost();
                            return;
                        }
                        
                        if (mmInStream != null) {
                            try {
                                // available() only peeks at the stream; the SDK's own reader
                                // consumes the data, so a count of 0 is common even on a live
                                // link.
                                int available = mmInStream.available();
                                if (available > 0 || lastMessageReceived > lastSuccessfulRead) {
                                    // Pending input, or a message the SDK's poll thread (which
                                    // owns the stream) read since the last pass, shows the link
                                    // is alive.
                                    lastSuccessfulRead = System.currentTimeMillis();
                                    consecutiveFailures = 0;
                                    
                                    if (stabilityManager != null) {
                                        stabilityManager.reportSuccessfulOperation();
                                    }
                                    
                                    Log.d(TAG, "Input from the device - connection healthy");
                                }
                            } catch (IOException e) {
                                Log.w(TAG, "IOException during connection check, socket likely closed: " + e.getMessage());
                                consecutiveFailures++;
                                
                                if (stabilityManager != null) {
                                    stabilityManager.reportSocketError();
                                }
                                
                                // Three IOExceptions in a row end the link. Input from the
                                // device resets the count.
                                if (consecutiveFailures >= 3) {
                                    Log.e(TAG, "Multiple consecutive connection failures, calling connectionLost()");
                                    connectionLost();
                                    return;
                                }
                            }
                        }
                        
                        try {
                            // A second SDK check in the same pass; unlike the first one, an
                            // exception here is only logged and does not end the link.
                            boolean sdkStillConnected = isConnected();
                            if (!sdkStillConnected) {
                                Log.e(TAG, "CRITICAL: DefigardSDK reports NOT CONNECTED even though Bluetooth is bonded!");
                                Log.e(TAG, "This indicates the SDK socket is closed and needs reconnection");
                                connectionLost();
                                return;
                            }
                        } catch (Exception sdkCheckEx) {
                            Log.w(TAG, "Could not check SDK connection status: " + sdkCheckEx.getMessage());
                        }
                        
                        long timeSinceLastRead = System.currentTimeMillis() - lastSuccessfulRead;
                        // After 120000 ms without input, the device is asked for its time
                        // through the SDK, which owns the stream. An answer restarts the
                        // timeout. Otherwise the link is treated as lost.
                        if (timeSinceLastRead > 120000) {
                            Log.w(TAG, "No successful reads for " + (timeSinceLastRead/1000) + " seconds, checking if device is still responsive");
                            
                            try {
                                // getCurrentTime() is a request to the device through the SDK;
                                // continue starts the next pass at once, without the 2000 ms
                                // sleep.
                                if (getCurrentTime() != null) {
                                    lastSuccessfulRead = System.currentTimeMillis();
                                    Log.i(TAG, "Device responded to heartbeat, connection still active");
                                    continue;
                                }
                            } catch (Exception heartbeatEx) {
                                Log.w(TAG, "Heartbeat failed: " + heartbeatEx.getMessage());
                            }
                            
                            Log.w(TAG, "No response after " + (timeSinceLastRead/1000) + " seconds, assuming disconnection");
                            connectionLost();
                            return;
                        }
                        
                        // Reads the default adapter again rather than mAdapter, so an adapter
                        // switched off during the link is noticed within one pass.
                        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                        if (adapter == null || !adapter.isEnabled()) {
                            Log.w(TAG, "Bluetooth adapter disabled, calling connectionLost()");
                            connectionLost();
                            return;
                        }
                        
                        // Passes are about 2000 ms apart; with no input at all, the 120000 ms
                        // timeout is reached after about 60 passes.
                        Thread.sleep(2000);
                        
                    } else {
                        Log.w(TAG, "Socket disconnected, calling connectionLost()");
                        if (stabilityManager != null) {
                            stabilityManager.reportSocketError();
                        }
                        connectionLost();
                        return;
                    }
                    
                } catch (InterruptedException e) {
                    Log.d(TAG, "ConnectedThread interrupted");
                    return;
                } catch (Exception e) {
                    Log.e(TAG, "Exception in ConnectedThread monitoring loop", e);
                    connectionLost();
                    return;
                }
            }
            
            Log.i(TAG, "ConnectedThread exiting - connection state changed");
        }

        /**
         * MESSAGE_WRITE echoes the buffer to the handler, and only after a successful write. An
         * IOException goes through connectionLost(), so its cooldown applies.
         */
        public void write(byte[] buffer) {
            try {
                // Writes straight to the socket stream that the SDK also uses for its own writes.
                mmOutStream.write(buffer);
                Touch7DeviceConnector.this.mHandler.obtainMessage(Constants.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
            } catch (IOException e) {
                Log.e(TAG, "Exception during write - connection lost", e);
                connectionLost();
            }
        }

        public void cancel() {
            // The keep-alive thread is stopped first so it does not inspect a socket that is being
            // closed; this waits at most 1000 ms.
            stopKeepAlive();
            
            try {
                // Closing the socket also closes the streams handed to the SDK, which ends the
                // SDK's side of this link.
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }
    }
}
