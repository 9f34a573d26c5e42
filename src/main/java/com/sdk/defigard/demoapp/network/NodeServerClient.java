/*
 * Registers a monitoring device with a remote server over HTTP, then keeps two TCP sockets to the
 * host and ports that registration returned: a data socket that carries newline-delimited JSON
 * out, and a read socket. All network work runs on one single-thread executor, so registration,
 * connects, disconnects and queued follow-up tasks run strictly in submission order, and
 * registerDevice has to finish before connectTcpSockets has a host to use. Connectivity callbacks
 * flip isNetworkAvailable and isConnected. While either flag is false, sendData hands items to a
 * prioritized buffer, which is drained through sendDataDirectly once a connect succeeds. A retry
 * manager repeats connects after failures, and writeLock serializes writes to the data stream from
 * callers and from the drain.
 */
package com.sdk.defigard.demoapp.network;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sdk.defigard.demoapp.models.Information;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class NodeServerClient {
    private static final String TAG = "NodeServerClient";
    /**
     * registerDevice and updateDeviceStatus build their request URLs by appending an endpoint path
     * to this prefix.
     */
    private static final String BASE_URL = "http://monitor-server.example:3077/api/";

    private Context context;
    private OkHttpClient httpClient;
    private Gson gson;
    private ExecutorService executorService;

    // Device registration info
    private String webSocketServer;
    /**
     * Set only when the registration reply has a non-empty web_port. getDataPort falls back to it
     * when no TCP data port is known.
     */
    private int webSocketPort;
    /**
     * registerDevice fills this with the host part of tcp_server, or of web_address when
     * tcp_server is empty. getTargetServer prefers it over webSocketServer.
     */
    private String tcpServer;
    private int tcpDataPort;
    private int tcpReadPort;
    /**
     * Holds the _id from the registration reply. updateDeviceStatus refuses to send anything while
     * this is still null.
     */
    private String patientMonitorId;

    // TCP connection info
    private Socket dataSocket;
    private Socket readSocket;
    private OutputStream dataOutputStream;
    private BufferedReader readReader;
    // volatile: the executor thread sets these while callers read them from their own threads.
    private volatile boolean isConnected = false;
    /**
     * Set only when an internet outage arrives while connected. handleInternetReconnected
     * reconnects only if it is true, and disconnect clears it, so a deliberate disconnect is not
     * undone when the internet comes back.
     */
    private volatile boolean wasConnectedBeforeDisconnect = false;
    /**
     * Starts true, so sendData tries the socket before the monitor has reported anything.
     */
    private volatile boolean isNetworkAvailable = true;

    // Network connectivity management
    private NetworkMonitor networkMonitor;
    private DataBuffer dataBuffer;
    private ConnectionRetryManager retryManager;
    private InternetConnectionReceiver internetReceiver;

    // Thread synchronization
    private final Object writeLock = new Object();
    private String deviceSerialNumber = null;
    private NodeConnectionListener connectionListener;

    // Request/Response classes
    private static class DeviceRegistration {
        /**
         * Gson writes these fields under their own names, so renaming a field changes the JSON key
         * sent in the registration body.
         */
        String name;
        String type;
        String serial_number;
        String hardware_version;
        String software_version;
        String app_version;
    }

    /**
     * Status-change body. is_online is sent as the number 1 or 0, not as a JSON boolean.
     */
    private static class OnOffDevice {
        String patient_monitor_id;
        int is_online;
    }

    /**
     * Gson fills this from the registration reply. The ports in content arrive as strings and
     * registerDevice parses them with Integer.parseInt, so a non-numeric port throws and reaches
     * the callback through onError.
     */
    public static class RegisterResponse {
        public int status;
        public String message;
        public boolean success;
        public Content content;

        public static class Content {
            public String _id;
            public String web_address;
            public String web_port;
            public String tcp_server;
            public String tcp_data_port;
            public String tcp_read_port;
            public String name;
            public String serial_number;
            public String hardware_version;
            public String software_version;
            public String app_version;
        }
    }

    /**
     * Monitoring starts inside the constructor, so listener callbacks can fire before
     * setConnectionListener is called. That is why every callback below checks connectionListener
     * for null.
     */
    public NodeServerClient(Context context) {
        this.context = context;
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
        this.gson = new GsonBuilder().create();
        // A single thread means a task queued after connectTcpSockets sees the finished connect.
        // handleInternetReconnected and sendData both rely on this ordering.
        this.executorService = Executors.newSingleThreadExecutor();
        initializeNetworkMonitoring();
    }

    /**
     * Wires four helpers together. The network monitor owns the isNetworkAvailable flag, the
     * broadcast receiver only prods the monitor, the retry manager calls back into
     * attemptTcpReconnection, and the buffer reports its state to the app listener.
     */
    private void initializeNetworkMonitoring() {
        // Initialize network monitor
        networkMonitor = new NetworkMonitor(context);
        // Each callback updates isNetworkAvailable before calling its handler. sendData and
        // attemptTcpReconnection read that flag to choose between buffering and sending.
        networkMonitor.setConnectionListener(new NetworkMonitor.NetworkConnectionListener() {
            @Override
            public void onInternetConnected() {
                Log.d(TAG, "Internet connection restored");
                isNetworkAvailable = true;
                handleInternetReconnected();
            }

            @Override
            public void onInternetDisconnected() {
                Log.d(TAG, "Internet connection lost");
                isNetworkAvailable = false;
                handleInternetDisconnected();
            }

            @Override
            public void onNetworkChanged(String networkType) {
                Log.d(TAG, "Network changed to: " + networkType);
                // A network-type change is reported through onConnected even though the sockets
                // are untouched here.
                if (connectionListener != null) {
                    connectionListener.onConnected("Network changed to " + networkType);
                }
            }
        });

        // Initialize internet connection receiver
        internetReceiver = new InternetConnectionReceiver();
        // Whatever the broadcast says, the receiver only forces a fresh check. Every state change
        // therefore flows through the monitor's listener above, not through this receiver.
        internetReceiver.setConnectionListener(new NetworkMonitor.NetworkConnectionListener() {
            @Override
            public void onInternetConnected() {
                networkMonitor.forceConnectivityCheck();
            }

            @Override
            public void onInternetDisconnected() {
                networkMonitor.forceConnectivityCheck();
            }

            @Override
            public void onNetworkChanged(String networkType) {
                networkMonitor.forceConnectivityCheck();
            }
        });
        // Registered on the constructor's context, so the broadcasts reach this receiver for as
        // long as that context keeps it registered.
        context.registerReceiver(internetReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Initialize retry manager
        retryManager = new ConnectionRetryManager();
        retryManager.setRetryListener(new ConnectionRetryManager.ConnectionRetryListener() {
            @Override
            public void onRetryAttempt(int attemptNumber, int maxAttempts) {
                Log.d(TAG, "Connection retry attempt " + attemptNumber + "/" + maxAttempts);
                if (connectionListener != null) {
                    connectionListener.onError("Reconnecting... (attempt " + attemptNumber + "/" + maxAttempts + ")");
                }
            }

            @Override
            public void onRetrySuccess() {
                // Reached after a retry attempt succeeds. Draining is queued on the executor so it
                // runs after the connect that made the retry succeed.
                Log.d(TAG, "Connection retry successful");
                // Data buffered since the internet returned is sent now that the server is back.
                executorService.execute(() -> dataBuffer.stopBuffering(NodeServerClient.this::sendDataDirectly));
                if (connectionListener != null) {
                    connectionListener.onConnected("Reconnected successfully");
                }
            }

            @Override
            public void onRetryFailed(String reason) {
                Log.w(TAG, "Connection retry failed: " + reason);
            }

            // After this the client stays disconnected until something else calls
            // connectTcpSockets, such as handleInternetReconnected or the broken-pipe path in
            // sendData.
            @Override
            public void onMaxRetriesReached() {
                Log.e(TAG, "Maximum connection retries reached");
                if (connectionListener != null) {
                    connectionListener.onError("Connection failed after maximum retries");
                }
            }

            @Override
            public boolean attemptReconnection() {
                // The retry manager treats the returned boolean as the result of this attempt.
                return attemptTcpReconnection();
            }
        });

        // Initialize data buffer
        dataBuffer = new DataBuffer(context.getCacheDir());
        // Items are buffered under the app cache directory. Buffer status reaches the app through
        // onError and onConnected, so those callbacks carry status text, not only failures and
        // connects.
        dataBuffer.setBufferListener(new DataBuffer.DataBufferListener() {
            @Override
            public void onDataBuffered(String dataType, int bufferSize) {
                Log.d(TAG, "Data buffered: " + dataType + " (buffer size: " + bufferSize + ")");
                if (connectionListener != null) {
                    connectionListener.onError("Buffering data - " + bufferSize + " items stored");
                }
            }

            @Override
            public void onDataSent(String dataType, boolean success) {
                Log.v(TAG, "Buffered data sent: " + dataType + " (success: " + success + ")");
            }

            @Override
            public void onBufferFull() {
                Log.w(TAG, "Data buffer is full - removing oldest items");
                if (connectionListener != null) {
                    connectionListener.onError("Data buffer full - some data may be lost");
                }
            }

            @Override
            public void onBufferCleared() {
                Log.d(TAG, "Data buffer cleared");
                if (connectionListener != null) {
                    // Reported as onConnected because an empty buffer means every item held during
                    // the outage has been delivered.
                    connectionListener.onConnected("All buffered data sent successfully");
                }
            }
        });

        // Start network monitoring
        networkMonitor.startMonitoring();
    }

    /**
     * Both methods run on the executor thread, not on the thread that called registerDevice.
     */
    public interface RegisterCallback {
        void onSuccess(RegisterResponse response);
        void onError(String error);
    }

    /**
     * Callbacks come from the executor thread, the monitor's callbacks and the retry manager, so
     * implementations cannot assume they run on the UI thread.
     */
    public interface NodeConnectionListener {
        void onConnected(String message);
        void onDisconnected(String message);
        void onError(String error);
    }

    public void setConnectionListener(NodeConnectionListener listener) {
        this.connectionListener = listener;
    }

    /**
     * Set the device serial number
     */
    public void setDeviceSerialNumber(String serialNumber) {
        this.deviceSerialNumber = serialNumber;
        Log.d(TAG, "Device serial number set: " + serialNumber);
    }

    /**
     * Clear all buffered data
     */
    public void clearAllData() {
        Log.d(TAG, "Clearing all buffered data");
        // Guards the case where construction failed before the buffer was created.
        if (dataBuffer != null) {
            dataBuffer.clearBuffer();
        }
    }

    /**
     * Queues the request on the executor and returns at once. On success it stores the host, ports
     * and monitor id that connectTcpSockets and updateDeviceStatus read later, then calls
     * onSuccess.
     */
    public void registerDevice(String name, String serialNumber, String hardwareVersion,
                               String softwareVersion, String appVersion, RegisterCallback callback) {
        executorService.execute(() -> {
            try {
                DeviceRegistration registration = new DeviceRegistration();
                registration.name = name;
                registration.type = "DGT7";
                registration.serial_number = serialNumber;
                registration.hardware_version = hardwareVersion;
                registration.software_version = softwareVersion;
                registration.app_version = appVersion;

                String jsonBody = gson.toJson(registration);

                RequestBody body = RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"), jsonBody);

                Request request = new Request.Builder()
                        .url(BASE_URL + "patientMonitors/postPatientMonitorsRegister")
                        .post(body)
                        .build();

                // Blocks the single executor thread for up to the 30-second timeouts, delaying
                // every other queued task.
                Response response = httpClient.newCall(request).execute();

                if (response.isSuccessful() && response.body() != null) {
                    // string() reads the whole body and closes the response, so this branch needs
                    // no explicit close.
                    String responseBody = response.body().string();
                    Log.d(TAG, "Registration success: " + responseBody);

                    RegisterResponse registerResponse = gson.fromJson(responseBody, RegisterResponse.class);

                    // A reply that parses but has no content object counts as a failure.
                    if (registerResponse != null && registerResponse.content != null) {
                        // Extract TCP server information from response
                        if (registerResponse.content.tcp_server != null &&
                                !registerResponse.content.tcp_server.isEmpty()) {
                            tcpServer = registerResponse.content.tcp_server;
                        } else {
                            tcpServer = registerResponse.content.web_address;
                        }

                        if (tcpServer != null) {
                            // Socket needs a bare host name, so scheme prefixes are removed. A
                            // path or ":port" after the host would still remain.
                            tcpServer = tcpServer.replace("http://", "")
                                    .replace("https://", "")
                                    .replace("ws://", "")
                                    .replace("wss://", "");
                        }

                        if (registerResponse.content.tcp_data_port != null &&
                                !registerResponse.content.tcp_data_port.isEmpty()) {
                            // Ports resolve in order. Example: tcp_data_port "" and web_port
                            // "3000" give tcpDataPort 3000. If both are empty the port is 0, and
                            // getDataPort then falls back to webSocketPort.
                            tcpDataPort = Integer.parseInt(registerResponse.content.tcp_data_port);
                        } else if (registerResponse.content.web_port != null &&
                                !registerResponse.content.web_port.isEmpty()) {
                            tcpDataPort = Integer.parseInt(registerResponse.content.web_port);
                        } else {
                            tcpDataPort = 0;
                        }

                        if (registerResponse.content.tcp_read_port != null &&
                                !registerResponse.content.tcp_read_port.isEmpty()) {
                            // A missing read port is stored as 0, which makes getReadPort use its
                            // built-in fallback.
                            tcpReadPort = Integer.parseInt(registerResponse.content.tcp_read_port);
                        } else {
                            tcpReadPort = 0;
                        }

                        // Also store web socket info for fallback
                        if (registerResponse.content.web_address != null &&
                                !registerResponse.content.web_address.isEmpty()) {
                            webSocketServer = registerResponse.content.web_address
                                    .replace("http://", "")
                                    .replace("https://", "")
                                    .replace("ws://", "")
                                    .replace("wss://", "");
                        }

                        if (registerResponse.content.web_port != null &&
                                !registerResponse.content.web_port.isEmpty()) {
                            webSocketPort = Integer.parseInt(registerResponse.content.web_port);
                        }

                        // Written on the executor thread. A status update requested on another
                        // thread before this runs is dropped by the null check in
                        // updateDeviceStatus.
                        patientMonitorId = registerResponse.content._id;

                        Log.d(TAG, "Node Server (data): " + getTargetServer() + ":" + getDataPort());
                        Log.d(TAG, "Node Server (read): " + getTargetServer() + ":" + getReadPort());

                        if (callback != null) {
                            callback.onSuccess(registerResponse);
                        }
                    } else if (callback != null) {
                        callback.onError("Registration failed: no content");
                    }
                } else {
                    // On this path the body is never read, so the response is closed here to
                    // release the connection.
                    response.close();
                    Log.e(TAG, "Registration failed: " + response.code());
                    if (callback != null) {
                        callback.onError("Registration failed: " + response.code());
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "Registration exception", e);
                if (callback != null) {
                    // getMessage() can be null, so the callback may receive a null error string.
                    callback.onError(e.getMessage());
                }
            }
        });
    }

    /**
     * Fire-and-forget: the outcome is only logged and nothing is reported to any listener.
     */
    public void updateDeviceStatus(boolean isOnline) {
        if (patientMonitorId == null) {
            Log.w(TAG, "Device not registered, cannot update status");
            return;
        }

        executorService.execute(() -> {
            try {
                OnOffDevice status = new OnOffDevice();
                status.patient_monitor_id = patientMonitorId;
                status.is_online = isOnline ? 1 : 0;

                String jsonBody = gson.toJson(status);

                RequestBody body = RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"), jsonBody);

                Request request = new Request.Builder()
                        .url(BASE_URL + "patientMonitors/postPatientMonitorsStatusChange")
                        .post(body)
                        .build();

                Response response = httpClient.newCall(request).execute();

                if (response.isSuccessful()) {
                    Log.d(TAG, "Device status updated: " + (isOnline ? "online" : "offline"));
                } else {
                    Log.w(TAG, "Device status update failed: HTTP " + response.code());
                }
                // Closed on both branches because the body is never read.
                response.close();

            } catch (Exception e) {
                Log.e(TAG, "Status update failed", e);
            }
        });
    }

    /**
     * Runs on the executor. It closes the old sockets, opens the data socket and then the read
     * socket, sends the identification line, and only then marks the link connected.
     */
    public void connectTcpSockets() {
        executorService.execute(() -> {
            try {
                String targetServer = getTargetServer();
                int dataPort = getDataPort();
                int readPort = getReadPort();

                Log.d(TAG, "Connecting to Node server - Data: " + targetServer + ":" + dataPort +
                        ", Read: " + targetServer + ":" + readPort);

                // The previous link's sockets are closed before new ones replace them.
                if (dataSocket != null) {
                    // A close failure throws into the catch below and aborts this whole connect
                    // attempt.
                    dataSocket.close();
                }
                if (readSocket != null) {
                    readSocket.close();
                }

                // Create data socket for sending measurements
                dataSocket = new Socket(targetServer, dataPort);
                // If the read socket fails after this point, the new data socket stays open, and
                // isConnected is set false by the catch.
                dataOutputStream = dataSocket.getOutputStream();

                // Create read socket for receiving commands
                readSocket = new Socket(targetServer, readPort);
                // No charset is given, so the reader decodes with the platform default charset.
                readReader = new BufferedReader(new InputStreamReader(readSocket.getInputStream()));

                // Send device identification message
                String identMessage = "deviceSocket\n";
                // The server receives this line on the data socket before any JSON record.
                dataOutputStream.write(identMessage.getBytes(StandardCharsets.US_ASCII));
                dataOutputStream.flush();

                // Set only after the identification line is flushed, so sendData cannot slip a
                // record in ahead of it.
                isConnected = true;
                Log.d(TAG, "Successfully connected to Node server");
                // Tells the retry manager the link is up.
                retryManager.onConnectionSuccessful();

                if (connectionListener != null) {
                    connectionListener.onConnected("Node server connected.");
                }

            } catch (Exception e) {
                Log.e(TAG, "Unable to connect to Node server", e);
                // Any failure, including a host left null because registration never ran, ends
                // here as not connected.
                isConnected = false;

                if (connectionListener != null) {
                    connectionListener.onError("Unable to connect to Node server: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Runs on the caller's thread. When offline or not connected the item goes to the buffer by
     * priority; otherwise it is written directly under writeLock. On SocketException it reconnects
     * once and resends the same item.
     */
    public void sendData(Information info) {
        // Check if we have internet connectivity
        if (!isNetworkAvailable) {
            Log.v(TAG, "No internet connection - buffering data: " + info.key);
            bufferDataBasedOnType(info);
            return;
        }

        // dataOutputStream is checked too, because disconnect nulls it on the executor after
        // isConnected is already false.
        if (!isConnected || dataOutputStream == null) {
            Log.w(TAG, "Socket not connected, buffering data: " + info.key);
            bufferDataBasedOnType(info);
            return;
        }

        // writeLock keeps a whole record from interleaving with records written by
        // sendDataDirectly during a buffer drain.
        synchronized (writeLock) {
            try {
                // Convert to JSON
                String json = gson.toJson(info);

                // Add newline delimiter
                String message = json + "\n";

                byte[] data = message.getBytes(StandardCharsets.US_ASCII);
                dataOutputStream.write(data);

                // Debug logging
                Log.d(TAG, "Sent " + info.key + " data (" + data.length + " bytes)");
                // The full JSON is built into the log only when verbose logging is enabled for
                // this tag.
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "JSON: " + json);
                }

            } catch (SocketException e) {
                // A broken pipe or reset shows up here. The flag is cleared first so concurrent
                // callers buffer their items instead of writing.
                Log.w(TAG, "Socket disconnected: " + e.getMessage() + " - Attempting reconnect");
                isConnected = false;

                // Attempt immediate reconnection
                try {
                    Log.d(TAG, "Reconnecting after broken pipe...");
                    // This still holds writeLock, so sendDataDirectly callers wait until the
                    // reconnect and resend finish.
                    connectTcpSockets();
                    // Waits for the queued connect, so isConnected below is its outcome. The wait is
                    // bounded, as a buffer flush on the executor may be waiting for writeLock.
                    executorService.submit(() -> { }).get(10, TimeUnit.SECONDS);

                    // Retry sending the data if reconnected
                    if (isConnected && dataOutputStream != null) {
                        // Same record format as above: one JSON object followed by a newline,
                        // encoded as US-ASCII.
                        String json = gson.toJson(info);
                        String message = json + "\n";
                        byte[] data = message.getBytes(StandardCharsets.US_ASCII);
                        dataOutputStream.write(data);
                        Log.d(TAG, "Resent " + info.key + " data after reconnect");
                    }
                } catch (Exception reconnectEx) {
                    // Also catches TimeoutException when the queued connect takes longer than 10
                    // seconds, and any exception from the resend.
                    Log.e(TAG, "Reconnection failed: " + reconnectEx.getMessage());
                    if (connectionListener != null) {
                        // The app listener is given the original socket error, not the reconnect
                        // error.
                        connectionListener.onError("Connection lost: " + e.getMessage());
                    }
                }

            } catch (Exception e) {
                // Other failures, such as Gson serialization or IO errors that are not
                // SocketException, are only logged, and the item is not buffered.
                Log.e(TAG, "Error sending data", e);
            }
        }
    }

    /**
     * Handle internet reconnection
     */
    private void handleInternetReconnected() {
        // Acts only when an outage cut an active link. A client that was never connected, or was
        // disconnected on purpose, stays down.
        if (wasConnectedBeforeDisconnect && !isConnected) {
            Log.d(TAG, "Attempting to reconnect to Node server after internet restoration");
            // The retry manager is stopped so it does not issue a competing connect alongside this
            // one.
            retryManager.stopRetrying(); // Stop any ongoing retries

            connectTcpSockets();
            // Queued behind the connect on the same single thread, so isConnected is its outcome.
            executorService.execute(() -> {
                try {
                    // A successful connect drains the buffer through sendDataDirectly; a failed
                    // one hands the work back to the retry manager.
                    if (isConnected) {
                        // Send buffered data
                        dataBuffer.stopBuffering(new DataBuffer.NodeServerDataSender() {
                            @Override
                            public boolean sendData(Information data) {
                                return sendDataDirectly(data);
                            }
                        });
                    } else {
                        // The connect failed and logged its own error; retries take over.
                        retryManager.startRetrying("Internet restored but reconnection failed");
                    }
                } catch (Exception e) {
                    // Runs if the drain throws. Retrying restarts the connect cycle, and a later
                    // success drains again through onRetrySuccess.
                    Log.e(TAG, "Failed to reconnect after internet restoration: " + e.getMessage());
                    // Start retry manager if reconnection fails
                    retryManager.startRetrying("Internet restored but reconnection failed");
                }
            });
        }
    }

    /**
     * Handle internet disconnection
     */
    private void handleInternetDisconnected() {
        // Only flags and buffering mode change here; the sockets stay open until the next connect
        // or disconnect closes them.
        if (isConnected) {
            wasConnectedBeforeDisconnect = true;
            isConnected = false;
            // Started before the app is notified, so items sent from the onDisconnected callback
            // are buffered too.
            dataBuffer.startBuffering();
            Log.d(TAG, "Internet connection lost - switching to data buffering mode");

            if (connectionListener != null) {
                connectionListener.onDisconnected("Internet connection lost - buffering data");
            }
        }
    }

    /**
     * Attempt TCP reconnection (called by retry manager)
     */
    private boolean attemptTcpReconnection() {
        // Skipping while offline avoids a connect that would fail anyway, and still counts as a
        // failed attempt for the retry manager.
        if (!isNetworkAvailable) {
            Log.d(TAG, "Network not available, skipping reconnection attempt");
            return false;
        }

        try {
            // The connect runs on the executor after this returns; when it succeeds it reports
            // to the retry manager itself, which ends the retries.
            connectTcpSockets();
            return isConnected;
        } catch (Exception e) {
            // connectTcpSockets only queues work, so this catches RejectedExecutionException from
            // execute once shutdown has run.
            Log.w(TAG, "Reconnection attempt failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Buffer data based on its type and priority
     */
    private void bufferDataBasedOnType(Information info) {
        // Matching ignores case. Example: key "ECG" becomes "ecg" and gets MEDIUM priority. A null
        // key also gets MEDIUM, and any unlisted key gets LOW.
        DataBuffer.Priority priority;

        // Determine priority based on data type
        if (info.key != null) {
            switch (info.key.toLowerCase()) {
                case "alarm":
                case "event":
                    priority = DataBuffer.Priority.CRITICAL;
                    break;
                case "vital":
                case "trend":
                    priority = DataBuffer.Priority.HIGH;
                    break;
                case "wave":
                case "ecg":
                case "spo2":
                case "co2":
                    priority = DataBuffer.Priority.MEDIUM;
                    break;
                default:
                    priority = DataBuffer.Priority.LOW;
                    break;
            }
        } else {
            priority = DataBuffer.Priority.MEDIUM;
        }

        dataBuffer.bufferData(info, priority);
    }

    /**
     * Send data directly without buffering (used by buffer forwarder)
     */
    private boolean sendDataDirectly(Information info) {
        // Returns false instead of buffering, because the buffer itself called this and decides
        // what to do with items that were not sent. Unlike sendData, it never tries to reconnect.
        if (!isConnected || dataOutputStream == null) {
            return false;
        }

        try {
            synchronized (writeLock) {
                String json = gson.toJson(info);
                String message = json + "\n";

                byte[] data = message.getBytes(StandardCharsets.US_ASCII);
                dataOutputStream.write(data);

                Log.v(TAG, "Sent buffered " + info.key + " data (" + data.length + " bytes)");
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to send buffered data: " + e.getMessage());
            return false;
        }
    }

    /**
     * The flags are cleared on the caller's thread, so sendData buffers immediately. The closes
     * run on the executor, after any connect already queued.
     */
    public void disconnect() {
        // Update state
        isConnected = false;
        wasConnectedBeforeDisconnect = false;

        // Stop retry manager
        retryManager.stopRetrying();

        // Runs after earlier tasks, so a connect queued before disconnect opens its sockets first
        // and this task then closes them.
        executorService.execute(() -> {
            try {
                // Close data stream
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                    dataOutputStream = null;
                }

                // Close read connections
                if (readReader != null) {
                    readReader.close();
                    readReader = null;
                }

                // Close sockets
                if (dataSocket != null && !dataSocket.isClosed()) {
                    dataSocket.close();
                    dataSocket = null;
                }

                if (readSocket != null && !readSocket.isClosed()) {
                    readSocket.close();
                    readSocket = null;
                }

                Log.d(TAG, "Disconnected from Node server");

                if (connectionListener != null) {
                    connectionListener.onDisconnected("Disconnected from Node server");
                }

            } catch (IOException e) {
                // An IOException from any close ends the block there, so the resources after it
                // are left as they are and onDisconnected is not sent.
                Log.e(TAG, "Error during disconnect", e);
            }
        });
    }

    /**
     * A session that is buffering through an internet outage still counts as connected, so callers
     * keep handing it data for the buffer.
     */
    public boolean isConnected() {
        return isConnected || dataBuffer.getBufferStatus().isBuffering;
    }

    /**
     * The close task from disconnect is queued before shutdown, and ExecutorService.shutdown still
     * runs already submitted tasks. After this, any method that queues work throws
     * RejectedExecutionException.
     */
    public void shutdown() {
        disconnect();
        executorService.shutdown();
    }

    // Helper methods
    private String getTargetServer() {
        return (tcpServer != null && !tcpServer.isEmpty()) ? tcpServer : webSocketServer;
    }

    private int getDataPort() {
        // A zero or negative data port means none was given, so the web-socket port is used
        // instead.
        return (tcpDataPort > 0) ? tcpDataPort : webSocketPort;
    }

    private int getReadPort() {
        // A read port of 0, which registerDevice stores when tcp_read_port is missing, selects the
        // fixed fallback port.
        return (tcpReadPort > 0) ? tcpReadPort : 6000; // Default read port
    }
}
