package schiller.sdk.defigard;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import schiller.sdk.defigard.touch7.protocol.DefigardMessage;
import schiller.sdk.defigard.touch7.protocol.ProtocolHandler;
import schiller.sdk.defigard.touch7.protocol.enums.MessageId;

/**
 * A connected Defigard device. Public to subclass Defigard devices from.
 *
 */
public abstract class Device {

    /**
     * Maximum waiting time for awaiting messages in milliseconds.
     */
    private static final long MAX_WAITING_TIME_FOR_MESSAGE_IN_MSEC = 10000;

    /**
     * Size of the buffer used for receiving data from stream.
     */
    private static final int RECEIVE_BUFFER_SIZE = 2048;

    /**
     * @return The thread pool to be used for message dispatching.
     */
    protected ExecutorService getMessageDispatcherThreadPool() {
        return _messageHandlingThreadpool;
    }

    /**
     * Arguments for the connected changed event.
     *
     */
    public class ConnectedChangedEventArgs extends EventObject {

        /**
         * Generated Serial Version UID.
         */
        private static final long serialVersionUID = 2773981729016510195L;

        /**
         * @param source Source/sender of the event.
         * @param connected The connected state.
         */
        public ConnectedChangedEventArgs(final Object source, final boolean connected) {
            super(source);

            isConnected = connected;
        }

        /**
         * Flag indicating whether the state now is connected.
         */
        public final boolean isConnected;
    }

    /**
     * Protocol handler.
     */
    private ProtocolHandler _protocolHandler;

    /**
     * Connected flag.
     */
    private boolean _isConnected = false;

    /**
     * Event raised when connection changed.
     */
    private SimpleEvent<ConnectedChangedEventArgs> _eventConnectedChanged = new SimpleEvent<>();

    /**
     * Input stream.
     */
    private InputStream _streamInput;

    /**
     * Output stream.
     */
    private OutputStream _streamOutput;

    /**
     * Polling thread for input stream.
     */
    private Thread _pollStreamThread;

    /**
     * Thread pool for handling incoming messages.
     */
    private ExecutorService _messageHandlingThreadpool = null;

    /**
     * Received response messages.
     *
     * <p>Synchronize on the instance when working with the queue!</p>
     */
    private final Queue<DefigardMessage> _receivedResponseMessages = new LinkedList<>();

    /**
     * Received push messages.
     *
     * <p>Synchronize on the instance when working with the queue!</p>
     */
    private final Queue<DefigardMessage> _receivedPushMessage = new LinkedList<>();

    /**
     * Initializes the ProtocolHandler.
     */
    private void initProtocolHandler() {
        // A new handler is created on every connect, with this device's listener attached.
        _protocolHandler = new ProtocolHandler();

        _protocolHandler.getEventMessageReceived().addListener(_handleProtocolMessageReceived);
    }

    /**
     * Disposes the ProtocolHandler.
     */
    private void disposeProtocolHandler() {
        if (_protocolHandler != null) {
            // Removal works because the listener field always holds the same lambda instance that
            // was added.
            _protocolHandler.getEventMessageReceived().removeListener(_handleProtocolMessageReceived);
            _protocolHandler = null;
        }
    }

    /**
     * Event handler for ProtocolHandler.MessageReceived event.
     */
    private Consumer<ProtocolHandler.MessageReceivedEventArgs> _handleProtocolMessageReceived = (protocolMessageInfo) -> {
        DefigardMessage message = protocolMessageInfo.getMessage();

        // Pushed messages go to the dispatcher queue. Responses go to the queue read by
        // waitForMessage.
        if (message.isPushed()) {
            synchronized (_receivedPushMessage) {
                Common.log.debug("Queueing received push message " + message.getMessageId());
                _receivedPushMessage.add(message);
                // Wakes the dispatcher thread blocked in wait().
                _receivedPushMessage.notifyAll();
            }
        } else {
            synchronized (_receivedResponseMessages) {
                Common.log.debug("Queueing received response message " + message.getMessageId());
                _receivedResponseMessages.add(message);
                // Wakes every caller blocked in waitForMessage, so each can look through the queue again.
                _receivedResponseMessages.notifyAll();
            }
        }
    };

    /**
     * Connect to a Defigard device.
     *
     * @param streamInput The stream for reading data from Defigard device.
     * @param streamOutput The stream for writing data to Defigard device.
     */
    public synchronized void connect(final InputStream streamInput, final OutputStream streamOutput) {
        // _isConnected only becomes true after a Hello, so only a session that reached Hello is
        // torn down here.
        if (_isConnected) {
            disconnect();
        }

        _streamInput = streamInput;
        _streamOutput = streamOutput;

        // The handler must exist before the poll thread starts, because that loop passes every
        // received chunk to it.
        initProtocolHandler();

        startMessageDispatcher();
        startPollStreamThread();
    }

    /**
     * Disconnect the connected Defigard device.
     */
    public synchronized void disconnect() {
        // Fires the disconnected event first. Listeners run on this thread while the device lock
        // is held.
        setConnected(false);

        // The poll thread is stopped before the handler is released, so addData is never called on
        // a cleared handler.
        stopPollStreamThread();
        stopMessageDispatcher();

        disposeProtocolHandler();

        _streamInput = null;
        _streamOutput = null;
    }

    /**
     * Gets the connected changed event of the devices. The parameter of the EventArg indicates isConnected.
     *
     * @return The event.
     */
    public EventBase<ConnectedChangedEventArgs> getConnectedChangedEvent() {
        return _eventConnectedChanged;
    }

    /**
     * Send a DefigardMessage to the device.
     *
     * <p>This message adds framing information to the message and sends it
     * over the connection as bytes.</p>
     *
     * @param message The DefigardMessage to send to the device.
     * @return TRUE if send successful; FALSE if send failed.
     */
    protected boolean sendMessage(final DefigardMessage message) {
        // Sending is refused until a Hello has set the connected state.
        if (!isConnected()) {
            Common.log.warn("Cannot send DefigardMessage when not connected.");
            return false;
        }

        if(_protocolHandler == null) {
            throw new AssertionError();
        }
        if(_streamOutput == null) {
            throw new AssertionError();
        }
        // Locking the output stream keeps concurrent senders, such as sendMessageAsync tasks, from
        // interleaving frame bytes.
        synchronized (_streamOutput) {
            try {

                byte[] messageBuffer = _protocolHandler.serialize(message);

                Common.log.debug("Sending message to device: " + StringUtils.toHexString(messageBuffer));

                _streamOutput.write(messageBuffer, 0, messageBuffer.length);
                _streamOutput.flush();

            } catch (final IOException e) {
                Common.log.warn("Caught exception when sending a new message to device: " + e.getMessage());
                return false;
            }
        }

        return true;
    }

    /**
     * Send a DefigardMessage to the device.
     *
     * <p>This async version wraps the sendMessage method as Future
     * and adds it to the ForkJoinPool.commonPool() queue.</p>
     *
     * <p>This message adds framing information to the message and sends it
     * over the connection as bytes.</p>
     *
     * @param message The DefigardMessage to send to the device.
     * @return A future for the async method.
     */
    protected CompletableFuture<Boolean> sendMessageAsync(final DefigardMessage message) {
        // No executor is given, so this runs on ForkJoinPool.commonPool().
        return CompletableFuture.supplyAsync(() -> sendMessage(message));
    }

    /**
     * Wait for receiving a message from the connected device.
     *
     * <p>The method either returns when receiving a message successfully
     * or returns NULL on timeout or when the ProtocolHandler shut down.</p>
     *
     * @param messageId The ID of the request message to await.
     * @return NULL if timeout, otherwise the message.
     */
    protected DefigardMessage waitForMessage(final MessageId messageId) {
        // This is an absolute deadline 10 s from now. It is checked whenever the awaited reply is
        // not queued.
        long timeout = Calendar.getInstance().getTimeInMillis() + MAX_WAITING_TIME_FOR_MESSAGE_IN_MSEC;

        // The loop ends once the dispatcher pool is shut down. stopMessageDispatcher calls
        // notifyAll so a blocked wait returns.
        while ((_messageHandlingThreadpool != null) && !_messageHandlingThreadpool.isShutdown()) {
            synchronized (_receivedResponseMessages) {
                try {
                    // Each pass waits until notified or up to 10 s, unless the awaited message is
                    // already queued (such as the next chunk of a reply).
                    if (findMessage(messageId) == null) {
                        _receivedResponseMessages.wait(MAX_WAITING_TIME_FOR_MESSAGE_IN_MSEC);
                    }
                } catch (InterruptedException e) {
                    Common.log.warn("Caught interrupt exception while waiting for new messages");
                }

                // The first queued response with this ID is taken. Responses with other IDs stay
                // queued, so a late reply nobody waits for any more does not block later waiters.
                DefigardMessage message = findMessage(messageId);

                if (message == null) {
                    long currentTime = Calendar.getInstance().getTimeInMillis();
                    if (currentTime >= timeout) {
                        Common.log.debug("No response message in queue id: " + messageId + " -> return null");
                        return null;
                    }
                } else {
                    _receivedResponseMessages.remove(message);
                    // Other waiters are woken and look through the queue again.
                    _receivedResponseMessages.notifyAll();
                    Common.log.debug("Finished waiting for message " + messageId);
                    return message;
                }
            }
        }

        Common.log.debug("Abort waiting for message " + messageId);
        return null;
    }

    /**
     * @return The first queued response with the given ID, or null. The caller holds the queue lock.
     */
    private DefigardMessage findMessage(final MessageId messageId) {
        for (DefigardMessage message : _receivedResponseMessages) {
            if (message.getMessageId() == messageId) {
                return message;
            }
        }
        return null;
    }

    /**
     * Get the connected state of this device.
     *
     * @return TRUE if this device is connected; FALSE if this device is not connected.
     */
    public synchronized boolean isConnected() {
        return _isConnected;
    }

    /**
     * Connected state will only be changed the actual state changed.
     *
     * @param isConnected The state to set.
     */
    private void setConnected(final boolean isConnected) {
        // The event fires only on a real change, and synchronously on the calling thread.
        if (_isConnected != isConnected) {
            _isConnected = isConnected;

            // Fire event
            _eventConnectedChanged.notify(new ConnectedChangedEventArgs(this, isConnected));
        }
    }

    /**
     * Dispatches given message to all specific handlers.
     *
     * @param message Received message.
     * @return True if message will be dispatched.
     */
    protected boolean dispatchMessage(final DefigardMessage message) {
        // Dispatch to Defigard device wrapper derived device subclass.
        return false;
    }

    /**
     * The dispatcher thread method.
     */
    private void runDispatcher() {
        // Renames the pool thread that runs this task.
        Thread.currentThread().setName("DispatcherThread");

        while ((_messageHandlingThreadpool != null)
                && !_messageHandlingThreadpool.isShutdown()) {
            synchronized (_receivedPushMessage) {
                // After a wakeup the queue may still be empty, such as on shutdown. poll() then
                // returns null and the loop re-checks the pool state.
                // The shutdown check under the lock keeps a shutdown that came after the loop's
                // check from being missed while waiting.
                if (_receivedPushMessage.isEmpty() && !_messageHandlingThreadpool.isShutdown()) {
                    try {
                        _receivedPushMessage.wait();
                    } catch (InterruptedException e) {
                        Common.log.warn("Caught interrupt exception while waiting for new messages");
                    }
                }

                // Dispatch runs while the queue lock is held, so queueing a new push message
                // blocks until the current one is handled.
                DefigardMessage message = _receivedPushMessage.poll();

                if (message != null) {
                    try {
                        // Handle Hello message
                        if (message.getMessageId() == MessageId.Hello) {
                            Common.log.info("Received Hello. Device is connected!");

                            // Hello is the only message that sets the connected state. It is not
                            // passed to dispatchMessage.
                            setConnected(true);
                        }

                        // here we have to dispatch the message, by sending the DefigardMessage to all
                        // Defigard device-specific wrapped devices deriving from this device.
                        else if (!dispatchMessage(message)) {
                            Common.log.error("Failed to dispatch pushed message " + message.getMessageId());
                        } else {
                            Common.log.info("Dispatched message from ProtocolHandler: " + message.getMessageId());
                        }
                    } catch (Exception e) {
                        // Exceptions from subclass handlers are logged so the dispatcher thread
                        // keeps running.
                        Common.log.error("Exception while dispatching message: " + e.getMessage());
                    }
                }
            }
        }

        Common.log.debug("DispatcherThread has stopped");
    }

    /** Stops polling thread for input stream. volatile, as disconnect sets it from another thread. */
    private volatile boolean _stopPolling = false;

    /** Polling task for receiving data from device. */
    private Runnable _pollStreamTask = () -> pollInputStream();

    /**
     * Receive loop.
     */
    void pollInputStream() {
        byte buffer[] = new byte[RECEIVE_BUFFER_SIZE];

        while (!_stopPolling) {
            int available = 0;

            synchronized (_streamInput) {
                try
                {
                    // available() lets the loop avoid blocking in read(), so it keeps seeing
                    // _stopPolling.
                    available = _streamInput.available();
                    if (available > 0) {
                        // A read is capped at the buffer size. For example, 5000 available bytes
                        // are read in chunks of at most 2048.
                        int toRead = Math.min(available, RECEIVE_BUFFER_SIZE);
                        int read = _streamInput.read(buffer, 0, toRead);
                        {
                            // The bytes are copied out at their exact length because the buffer is
                            // reused on the next pass.
                            byte[] received = new byte[read];
                            System.arraycopy(buffer, 0, received, 0, read);
		            Common.log.debug("Received " + read + " Bytes from device: " + StringUtils.toHexString(received));
                            _protocolHandler.addData(received);
                        }
                        // A positive remainder skips the sleep, so the next chunk is read
                        // immediately.
                        available -= read;
                    }
                } catch (IOException e) {
                    Common.log.error("Caught exception while polling device input stream: " + e.getMessage());
                    // After an I/O error the loop sleeps and retries until it is stopped.
                    available = 0;
                }
            }

            if (available <= 0){ // if no data is available -- sleep.
                try {
                    // This is a 10 ms idle poll interval.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Common.log.warn("Caught InterruptedException in polling thread while sleeping: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Add and start polling thread if not already running.
     */
    private void startPollStreamThread() {
        if (_streamInput == null) {
            throw new AssertionError();
        }
	// At most one poll thread runs at a time.
	if (_pollStreamThread == null) {
            // The flag is reset before the thread starts, so the loop can run again after a
            // previous stop, and a disconnect that comes before the thread runs still stops it.
            _stopPolling = false;
            _pollStreamThread = new Thread(_pollStreamTask, "DeviceStreamPollThread");
            _pollStreamThread.start();
	}
    }

    /**
     * Add and start dispatcher thread if not already running.
     */
    private void startMessageDispatcher() {
        if (_messageHandlingThreadpool == null) {
            // The pool is created once. Each call submits one dispatcher task.
            _messageHandlingThreadpool = Executors.newCachedThreadPool();
        }
        _messageHandlingThreadpool.submit(() -> runDispatcher());
    }

    /**
     * Stop polling thread.
     */
    private void stopPollStreamThread() {
	if (_pollStreamThread != null) {
	    boolean doJoin = true;
	    while (doJoin) {
		// The flag is set before each join attempt. An interrupted join is retried until the
		// thread has ended.
		_stopPolling = true;
		try {
                    _pollStreamThread.join();
                    doJoin = false;
		} catch (InterruptedException e) {
                    Common.log.warn("Caught InterruptedException while joining dispatcher thread: " + e.getMessage());
		}
            }
	    _pollStreamThread = null;
	}
    }

    /**
     * Stop dispatcher thread.
     */
    private void stopMessageDispatcher() {
        // Without a connect there is no pool to stop, such as on a second disconnect.
        if (_messageHandlingThreadpool == null) {
            return;
        }
        // Shutdown comes before notifyAll, so woken threads see isShutdown() and leave their
        // loops.
        _messageHandlingThreadpool.shutdown();
        synchronized(_receivedPushMessage) {
            _receivedPushMessage.notifyAll();
        }
        synchronized(_receivedResponseMessages) {
            _receivedResponseMessages.notifyAll();
        }
        // Blocks for up to 60 s while the dispatcher finishes.
        try {
            // Block lock the shutdown process.
            _messageHandlingThreadpool.awaitTermination(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Common.log.warn("Caught InterruptedException while joining all message-await-threads: " + e.getMessage());
        }

        // Clearing the pool makes any later waitForMessage call return null at once.
        _messageHandlingThreadpool = null;
    }
}
