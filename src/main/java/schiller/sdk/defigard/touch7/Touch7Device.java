package schiller.sdk.defigard.touch7;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import schiller.sdk.defigard.Common;
import schiller.sdk.defigard.EcgFormat;
import schiller.sdk.defigard.EventBase;
import schiller.sdk.defigard.SimpleEvent;
import schiller.sdk.defigard.touch7.protocol.DataWriter;
import schiller.sdk.defigard.touch7.protocol.DefigardMessage;
import schiller.sdk.defigard.touch7.protocol.EventData;
import schiller.sdk.defigard.touch7.protocol.enums.E_epcr_frame_info_payload_type;
import schiller.sdk.defigard.touch7.protocol.enums.MessageId;
import schiller.sdk.defigard.touch7.protocol.messages.GetCurrentTimeMessage;
import schiller.sdk.defigard.touch7.protocol.messages.GetDeviceInformationMessage;
import schiller.sdk.defigard.touch7.protocol.messages.GetInterventionsMessage;
import schiller.sdk.defigard.touch7.protocol.messages.GetPatientInformationMessage;
import schiller.sdk.defigard.touch7.protocol.messages.GetRestingEcgMessage;
import schiller.sdk.defigard.touch7.protocol.messages.GetStoredEcgsMessage;
import schiller.sdk.defigard.touch7.protocol.messages.GetVisitInformationMessage;
import schiller.sdk.defigard.touch7.protocol.messages.SEMAEventDataMessage;
import schiller.sdk.defigard.touch7.protocol.messages.SetPatientInformationMessage;
import schiller.sdk.defigard.touch7.protocol.messages.SetVisitInformationMessage;
import schiller.sdk.defigard.touch7.protocol.messages.TrendDataMessage;
import schiller.sdk.defigard.touch7.protocol.messages.TrendFormatMessage;
import schiller.sdk.defigard.touch7.protocol.messages.VitalDataMessage;
import schiller.sdk.defigard.touch7.protocol.messages.VitalFormatMessage;
import schiller.sdk.defigard.touch7.protocol.messages.WaveDataMessage;

/**
 * Implements the Defigard Touch7 communication.
 */
public class Touch7Device extends Touch7DeviceInternal {

    public static final String TOUCH7_DEVICE_NAME_PREFIX = "\"Schiller T7";
    public static final String TOUCH7_SERVICE_UUID = "12d60001-5e68-479b-bcb8-ff882f9f70b6";

    /**
     * Event arguments for pushed SEMA3 Events
     */
    public class PushEventEventArgs extends EventObject {

        /**
         * Explicit serialVersionUID keeps the serialized form stable while fields are unchanged.
         */
        private static final long serialVersionUID = 7793817604195605129L;
        /**
         * Set once at construction and exposed directly to listeners.
         */
        public final Event event; ///< the pushed event

        public PushEventEventArgs(Object source, Event event) {
            super(source);
            this.event = event;
        }

    }

    /**
     * Event arguments for pushed trend data
     */
    public class PushTrendsEventArgs extends EventObject {

        private static final long serialVersionUID = -904925737416103053L;
        public final TrendData trendData;

        public PushTrendsEventArgs(Object source, TrendData trendData) {
            super(source);
            this.trendData = trendData;
        }
    }

    /**
     * Event arguments for pushed vital data trends
     * 
     */
    public class PushVitalEventArgs extends EventObject {

        private static final long serialVersionUID = 6144664589054397806L;
        public final TrendData trendData;

        public PushVitalEventArgs(Object source, TrendData trendData) {
            super(source);
            this.trendData = trendData;
        }
    }

    /**
     * Event args for pushed wave data
     */
    public class PushWaveDataEventArgs extends EventObject {

        private static final long serialVersionUID = 8139326178555937782L;
        public final WaveData waveData;

        public PushWaveDataEventArgs(Object source, WaveData waveData) {
            super(source);
            this.waveData = waveData;
        }
    }

    /**
     * Created in the constructor and handed out through getEventPushTrends for listener
     * registration.
     */
    private SimpleEvent<PushTrendsEventArgs> _eventPushTrends;
    private SimpleEvent<PushEventEventArgs> _eventPushEvent;
    private SimpleEvent<PushWaveDataEventArgs> _eventPushWaveData;
    private SimpleEvent<PushVitalEventArgs> _eventPushVitalData;

    /**
     * Constructor
     */
    public Touch7Device() {
        // All four push events notify listeners on the message dispatcher thread pool, so
        // callbacks run off the caller's thread and may run concurrently.
        _eventPushTrends = new SimpleEvent<PushTrendsEventArgs>(getMessageDispatcherThreadPool());
        _eventPushEvent = new SimpleEvent<PushEventEventArgs>(getMessageDispatcherThreadPool());
        _eventPushWaveData = new SimpleEvent<PushWaveDataEventArgs>(getMessageDispatcherThreadPool());
        _eventPushVitalData = new SimpleEvent<PushVitalEventArgs>(getMessageDispatcherThreadPool());
    }

    /**
     * Dispatches a SEMA3 event data push message received from the Touch7.
     * 
     * @param message Pushed message to dispatch
     * @return true, if message was handled
     * 
     */
    private boolean dispatchEventDataMessage(SEMAEventDataMessage message) {

        // Only pushed messages are consumed here. Replies to requests return false, i.e. not
        // handled by this dispatcher.
        if (!message.isPushed()) {
            return false;
        }

        // if push event data has multiple chunks we do not support that
        if (message.getHeader().frameInfo.payloadType != E_epcr_frame_info_payload_type.EPCR_FI_PT_SINGLE) {
            Common.log.warn("Chunked EventData push messages not supported. Ignoring message.");
            // Returns true so the chunked message counts as handled even though its data is
            // dropped. Only single-frame pushes ever produce PushEventEventArgs.
            return true; // consider message processed and handled
        }

        try {
            // Pushed payloads are decoded with true; payloads assembled from request replies in
            // getEvents use false.
            Collection<EventData> eventDatas = SEMAEventDataMessage.decodePayload(message.getPayload(), true);
            for (EventData eventData : eventDatas) {
                // calculate event start time
                Calendar eventTime = Calendar.getInstance();
                // The event start is placed timestamp milliseconds before the local clock at the
                // moment of processing, not before a device time. For example, timestamp 1500
                // handled at 10:00:05.000 gives 10:00:03.500. Events in one message are all
                // measured against their own Calendar.getInstance() call.
                eventTime.add(Calendar.MILLISECOND, eventData.timestamp * -1);

                // fire event
                Event event = formatEvent(eventData, eventTime);
                _eventPushEvent.notifyAsync(new PushEventEventArgs(this, event));
            }

            return true;
        } catch (IOException e) {
            Common.log.error("Caught exception while processing pushed SEMA3 events: " + e.getMessage());
            // A decode failure reports the message as not handled; events already notified for
            // earlier entries are not recalled.
            return false;
        }

    }

    /**
     * Dispatches a trend data push message received from the Touch7.
     * 
     * @param message Pushed message to dispatch
     * @return true, if message was handled
     */
    private boolean dispatchTrendDataMessage(TrendDataMessage message) {
        if (!message.isPushed()) {
            return false;
        }

        try {
            // Pushed trend data is decoded with true and then formatted with the interval and data
            // time carried in this message's header accessors.
            Collection<TrendData> trendDatas = formatTrendData(TrendDataMessage.decodePayload(message.getPayload(), true),
                    message.getInterventionId(), message.getDataTime(), message.getInterval());

            for (TrendData trendData : trendDatas) {
                _eventPushTrends.notifyAsync(new PushTrendsEventArgs(this, trendData));
            }

            return true;
        } catch (IOException e) {
            Common.log.error("Caught exception while processing pushed trend data: " + e.getMessage());
            return false;
        }
    }

    /**
     * Dispatches a vital data push message received from the Touch7.
     * 
     * @param message Pushed message to dispatch
     * @return true, if message was handled
     */
    private boolean dispatchVitalDataMessage(VitalDataMessage message) {
        if (!message.isPushed()) {
            return false;
        }

        try {
            // Same pattern as trend data, but uses the record-style accessors of VitalDataMessage
            // and the vital formats.
            Collection<TrendData> vitalDatas = formatVitalData(VitalDataMessage.decodePayload(message.getPayload(), true),
                    message.interventionId(), message.dataTime(), message.interval());

            for (TrendData vitalData : vitalDatas) {
                _eventPushVitalData.notifyAsync(new PushVitalEventArgs(this, vitalData));
            }

            return true;
        } catch (IOException e) {
            Common.log.error("Caught exception while processing pushed vital data: " + e.getMessage());
            return false;
        }
    }

    /**
     * Dispatches a wave data push message received from the Touch7.
     * 
     * @param message Pushed message to dispatch
     * @return true, if message was handled
     */
    private boolean dispatchWaveDataMessage(WaveDataMessage message) {

        // No isPushed check here, so every WaveData message reaching the dispatcher is reported as
        // handled and forwarded to listeners unchanged.
        _eventPushWaveData.notifyAsync(new PushWaveDataEventArgs(this, message.getWaveData()));
        return true;

    }

    /**
     * Initializes the Touch7 SEMA event definitions for the SDK.
     * 
     * @param xmlFormatFileName Path to and name of the event definition XML file
     * @return true on success
     */
    public static boolean initEventDefinitions(String xmlFormatFileName) {
        try {
            // Any exception from loading or applying the definitions is logged and turned into
            // false.
            List<EventDefinition> eventFormatDefinition = loadEventFormatDefinition(xmlFormatFileName);
            setEventDefinitions(eventFormatDefinition);
            return true;
        } catch (Exception e) {
            Common.log.error("Could not load the event definitions. Error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Dispatches push messages received from the Touch7.
     * 
     * @param message Pushed message to dispatch
     * @return true if message was handled
     * 
     */
    @Override
    protected boolean dispatchMessage(DefigardMessage message) {

        // Each cast relies on the message id matching the concrete message class; any other id
        // falls through to false.
        switch (message.getMessageId()) {
            case TrendData:
                return dispatchTrendDataMessage((TrendDataMessage) message);

            case SEMAEventData:
                return dispatchEventDataMessage((SEMAEventDataMessage) message);

            case WaveData:
                return dispatchWaveDataMessage((WaveDataMessage) message);
                
            case VitalData:
                return dispatchVitalDataMessage((VitalDataMessage) message);

            default:
                return false; // message not handled, yet
        }
    }

    /**
     * Retrieves the current device time.
     * 
     * @return The current device time or null on failure.
     */
    public CompletableFuture<Calendar> getCurrentTimeAsync() {
        // supplyAsync without an executor runs the blocking request on the common ForkJoinPool.
        return CompletableFuture.supplyAsync(this::getCurrentTime);
    }

    public Calendar getCurrentTime() {
        // Blocks until the device replies to the time request.
        GetCurrentTimeMessage response = (GetCurrentTimeMessage) sendRequest(new GetCurrentTimeMessage());
        return response == null ? null : response.getDeviceTime();
    }

    /**
     * Retrieves general information on the connected Touch7.
     * 
     * @return The device information or null on failure.
     */
    public CompletableFuture<Touch7Info> getDeviceInfoAsync() {
        return CompletableFuture.supplyAsync(this::getDeviceInfo);
    }

    /**
     * Each call sends a new request; the result is not cached here.
     */
    public Touch7Info getDeviceInfo() {
        GetDeviceInformationMessage deviceInfo = (GetDeviceInformationMessage) sendRequest(
                new GetDeviceInformationMessage());
        return deviceInfo == null ? null : new Touch7Info(deviceInfo.getSerialNumber(), deviceInfo.getDeviceName(),
                deviceInfo.getVersionSoftware(), deviceInfo.getVersionHardware());
    }

    /**
     * Returns the event that is fired for pushed SEMA3 events.
     * 
     * @return An EventBase objects to register the callback method to
     */
    public EventBase<PushEventEventArgs> getEventPushEvent() {
    	// Returns the event itself, so callers register and remove listeners on the shared
    	// instance.
    	return _eventPushEvent;
    }
    
    /**
     * Returns the event that is fired for pushed trend data.
     * 
     * @return An EventBase objects to register the callback method to
     */
    public EventBase<PushTrendsEventArgs> getEventPushTrends() {
    	return _eventPushTrends;
    }

    /**
     * Returns the event that is fired for pushed vital data.
     * 
     * @return An EventBase objects to register the callback method to
     */
    public EventBase<PushVitalEventArgs> getEventPushVitalData() {
    	return _eventPushVitalData;
    }

    /**
     * Returns the event that is fired for pushed wave data.
     * 
     * @return An EventBase objects to register the callback method to
     */
    public EventBase<PushWaveDataEventArgs> getEventPushWaveData() {
    	return _eventPushWaveData;
    }
    
    /**
     * Retrieves a collection of SEMA3 events for the current intervention.
     * 
     * @param interventionId Intervention id to retrieve events for.
     * @return SEMA3 event data for the current intervention or null on failure.
     */
    public CompletableFuture<Collection<Event>> getEventsAsync(String interventionId) {
        // The id is captured by the lambda and checked only when the task runs.
        return CompletableFuture.supplyAsync(() -> getEvents(interventionId));
    }

    public Collection<Event> getEvents(String interventionId) {
        // A null or empty id is rejected before anything is sent to the device.
        if (interventionId == null || interventionId.isEmpty()) {
            Common.log.warn("Intervention id empty");
            return null;
        }

        // send request to Touch7
        try {
            // A false return and an IOException both end the call with null; nothing is awaited in
            // either case.
            if (!sendMessage(new SEMAEventDataMessage(interventionId))) {
                Common.log.error("Failed to send request for SEMA event data");
                return null;
            }
        } catch (IOException e) {
            Common.log.error("Caught exception while sending request for SEMA event data: " + e.getMessage());
            return null;
        }

        // receive data messages
        try {
            DataWriter allData = new DataWriter();
            SEMAEventDataMessage message;
            // Collects reply frames in arrival order until one is flagged single or last. A null
            // from waitForMessage aborts the whole retrieval, and the frames already gathered are
            // discarded.
            do {
                // wait for a response message
                message = (SEMAEventDataMessage) waitForMessage(MessageId.SEMAEventData);
                if (message == null) {
                    throw new IOException("No response in message queue");
                }
                allData.write(message.getPayload());
            } while (!message.isSinglePayload() && !message.isLastPayload());

            // decode all event datas
            Collection<EventData> eventDatas = SEMAEventDataMessage.decodePayload(allData.getData(), false);
            // The intervention id and time reference come from the last frame received, not the
            // first.
            return formatEvents(eventDatas, message.getInterventionId(), message.getTimeReference());
        } catch (IOException e) {
            Common.log.error("Caught exception while processing SEMA event data: " + e.getMessage());
            return null;
        }
    }

    /**
     * Retrieves the list of interventions stored on the Touch7.
     * 
     * @return A list with interventions or an empty list no interventions were found or null on failure.
     */
    public CompletableFuture<List<Intervention>> getInterventionsAsync() {
        return CompletableFuture.supplyAsync(this::getInterventions);
    }

    public List<Intervention> getInterventions() {
        GetInterventionsMessage interventions = (GetInterventionsMessage) sendRequest(new GetInterventionsMessage());
        return interventions == null ? null : interventions.getInterventions();
    }

    /**
     * Retrieves information on the given patient Id.
     * 
     * @param patientId Patient id of the patient to get information for.
     * @return Patient information or null on failure.
     */
    public CompletableFuture<Patient> getPatientInfoAsync(String patientId) {
        return CompletableFuture.supplyAsync(() -> getPatientInfo(patientId));
    }

    public Patient getPatientInfo(String patientId) {
        GetPatientInformationMessage patientInformation = (GetPatientInformationMessage) sendRequest(
                new GetPatientInformationMessage(patientId));
        return patientInformation == null ? null : patientInformation.getPatient();
    }

    /**
     * Retrieves a RestingECG from the Touch7 storage.
     * 
     * @param ecgInfo id of the stored resting ECG.
     * @param format Format to return the ECG in
     * @return The requested resting ECG data or null on failure.
     */
    public CompletableFuture<byte[]> getRestingEcgAsync(RestingEcgInfo ecgInfo, EcgFormat format) {
        return CompletableFuture.supplyAsync(() -> getRestingEcg(ecgInfo, format));
    }

    public byte[] getRestingEcg(RestingEcgInfo ecgInfo, EcgFormat format) {
        // Only the intervention id is checked; the recording time and format are passed to the
        // request as they are.
        if (ecgInfo == null || ecgInfo.getInterventionId() == null || ecgInfo.getInterventionId().isEmpty()) {
            Common.log.warn("Invalid ecgInfo");
            return null;
        }

        // send request to Touch7
        try {
            // Both a false send result and an IOException return null before any chunk is awaited.
            if (!sendMessage(new GetRestingEcgMessage(ecgInfo.getInterventionId(), ecgInfo.getRecordingTime(), format))) {
                Common.log.error("Failed to send GetRestingEcgMessage request");
                return null;
            }
        } catch (IOException e) {
            Common.log.error("Caught exception while sending GetRestingEcgMessage request: " + e.getMessage());
            return null;
        }

        // receive data messages
        byte[] ecgData;
        try {

            // receive all chunks
            DataWriter allData = new DataWriter();

            // Used only for the debug log; counts from 1.
            int chunkIndex = 1;
            GetRestingEcgMessage message;
            // This loop ends only on isLastChunk, with no single-payload check, so even a
            // one-chunk reply must carry the last-chunk flag.
            do {

                // wait for a response message
                message = (GetRestingEcgMessage) waitForMessage(MessageId.GetRestingEcg);
                if (message == null) {
                    throw new IOException("No response in message queue");
                }

                // append and loop until last chunk received
                allData.write(message.getDataChunk());

                Common.log.debug("Received ECG data " + chunkIndex + " at offset " + message.getHeader().chunkOffset + " Size: "
                        + message.getHeader().chunkLength + "/" + message.getDataChunk().length + " ("
                        + message.getHeader().totalLength + ". " + message.isFirstChunk() + " - " + message.isLastChunk());

                chunkIndex++;
            } while (!message.isLastChunk());

            // return complete ECG data to caller
            ecgData = allData.getData();
        } catch (IOException e) {
            Common.log.error("Caught exception while receiving ECG data: " + e.getMessage());
            return null;
        }

        Common.log.debug("Received data total size: " + ecgData.length);
        return ecgData;
    }

    /**
     * Retrieves a list of RestingECG stored on the Touch7.
     * 
     * @param interventionId Intervention ID to retrieve ECGs for.
     * @return The list of resting ECGs or null on failure.
     */
    public CompletableFuture<Collection<RestingEcgInfo>> getRestingEcgsAsync(String interventionId) {
        return CompletableFuture.supplyAsync(() -> getRestingEcgs(interventionId));
    }

    public Collection<RestingEcgInfo> getRestingEcgs(String interventionId) {
        if (interventionId == null || interventionId.isEmpty()) {
            Common.log.warn("Intervention id empty");
            return null;
        }

        // A null or empty id is rejected first; otherwise one request returns the whole list.
        GetStoredEcgsMessage storedEcgs = (GetStoredEcgsMessage) sendRequest(new GetStoredEcgsMessage(interventionId));
        return storedEcgs == null ? null : storedEcgs.getRestingEcgs();
    }

    /**
     * Retrieves a collection of trend data.
     * 
     * @param interventionId Intervention id to get trend data for.
     * @return A collection with trend data or null on failure
     */
    public CompletableFuture<Collection<TrendData>> getTrendDataAsync(String interventionId) {
        return CompletableFuture.supplyAsync(() -> getTrendData(interventionId));
    }

    public Collection<TrendData> getTrendData(String interventionId) {
        if (interventionId == null || interventionId.isEmpty()) {
            Common.log.warn("Intervention id empty");
            return null;
        }

        // retrieve the format first, this is required for parsing trend data
        getTrendDataFormat();

        // send request to Touch7
        try {
            if (!sendMessage(new TrendDataMessage(interventionId))) {
                Common.log.error("Failed to send request for trend data");
                return null;
            }
        } catch (IOException e) {
            Common.log.error("Caught exception while sending request for trend data: " + e.getMessage());
            return null;
        }

        // receive data messages
        try {
            DataWriter allData = new DataWriter();
            TrendDataMessage message;
            do {
                // wait for a response message
                message = (TrendDataMessage) waitForMessage(MessageId.TrendData);
                if (message == null) {
                    throw new IOException("No response in message queue");
                }
                allData.write(message.getPayload());
            } while (!message.isSinglePayload() && !message.isLastPayload());

            // decode all trend data
            List<TrendValue> trendDataList = TrendDataMessage.decodePayload(allData.getData(), false);
            // The intervention id, data time and interval passed on are those of the last frame
            // received.
            return formatTrendData(trendDataList, message.getInterventionId(), message.getDataTime(), message.getInterval());
        } catch (IOException e) {
            Common.log.error("Caught exception while processing SEMA event data: " + e.getMessage());
            return null;
        }
    }

    /**
     * Retrieves a collection of trend data formats (Intervall, Category, List of values)
     * 
     * @return A collection of trend formats or null on failure
     */
    public CompletableFuture<Collection<TrendFormat>> getTrendDataFormatAsync() {
        return CompletableFuture.supplyAsync(this::getTrendDataFormat);
    }

    /**
     * Formats are fetched once and then reused. The first call costs two requests (device info,
     * then formats), and the formats are stored together with that device info.
     */
    public Collection<TrendFormat> getTrendDataFormat() {

        // reuse the already received data format
        if (hasTrendFormats()) {
            return getTrendFormats();
        }

        // get device info
        Touch7Info info = getDeviceInfo();
        if (info == null) {
            return null;
        }

        // message request for trend data format
        TrendFormatMessage trendFormat = (TrendFormatMessage) sendRequest(new TrendFormatMessage());
        if (trendFormat == null) {
            return null;
        }
        // The received list is passed to setTrendFormats, and the method then returns what
        // getTrendFormats yields.
        Collection<TrendFormat> trendFormats = trendFormat.getTrendFormats();
        setTrendFormats(trendFormats, info);

        return getTrendFormats();
    }

    /**
     * Retrieves the visit information for the given visit id.
     * 
     * @param visitId Visit id to retrieve visit information for
     * @return Visit information or null on failure.
     */
    public CompletableFuture<Visit> getVisitInfoAsync(String visitId) {
        return CompletableFuture.supplyAsync(() -> getVisitInfo(visitId));
    }

    public Visit getVisitInfo(String visitId) {
        GetVisitInformationMessage visitInformation = (GetVisitInformationMessage) sendRequest(
                new GetVisitInformationMessage(visitId));
        return visitInformation == null ? null : visitInformation.visit();
    }

    /**
     * Retrieves a collection of vital data.
     * 
     * @param interventionId Intervention id to get vital data for.
     * @return A collection with vital data or null on failure
     */
    public CompletableFuture<Collection<TrendData>> getVitalDataAsync(String interventionId) {
        return CompletableFuture.supplyAsync(() -> getVitalData(interventionId));
    }

    public Collection<TrendData> getVitalData(String interventionId) {
        if (interventionId == null || interventionId.isEmpty()) {
            Common.log.warn("Intervention id empty");
            return null;
        }

        // retrieve the format first, this is required for parsing vital data
        getVitalDataFormat();

        // send request to Touch7
        try {
            if (!sendMessage(new VitalDataMessage(interventionId))) {
                Common.log.error("Failed to send request for vital data");
                return null;
            }
        } catch (IOException e) {
            Common.log.error("Caught exception while sending request for vital data: " + e.getMessage());
            return null;
        }

        // receive data messages
        try {
            DataWriter allData = new DataWriter();
            VitalDataMessage message;
            do {
                // wait for a response message
                message = (VitalDataMessage) waitForMessage(MessageId.VitalData);
                if (message == null) {
                    throw new IOException("No response in message queue");
                }
                allData.write(message.getPayload());
            } while (!message.isSinglePayload() && !message.isLastPayload());

            // decode all vital data
            List<TrendValue> trendDataList = VitalDataMessage.decodePayload(allData.getData(), false);
            // Metadata for formatting is taken from the last frame of the reply.
            return formatVitalData(trendDataList, message.interventionId(), message.dataTime(), message.interval());
        } catch (IOException e) {
            Common.log.error("Caught exception while processing SEMA event data: " + e.getMessage());
            return null;
        }
    }

    /**
     * Retrieves a collection of vital data formats (Intervall, Category, List of values)
     * 
     * @return A collection of vital formats or null on failure
     */
    public CompletableFuture<Collection<TrendFormat>> getVitalDataFormatAsync() {
        return CompletableFuture.supplyAsync(this::getVitalDataFormat);
    }

    /**
     * Same caching rule as getTrendDataFormat, but for the separate vital format set.
     */
    public Collection<TrendFormat> getVitalDataFormat() {

        // reuse the already received data format
        if (hasVitalFormats()) {
            return vitalFormats();
        }

        // get device info
        Touch7Info info = getDeviceInfo();
        if (info == null) {
            return null;
        }

        // message request for vital data format
        VitalFormatMessage vitalFormat = (VitalFormatMessage) sendRequest(new VitalFormatMessage());
        if (vitalFormat == null) {
            return null;
        }
        // The received list is stored with the device info from the same call.
        List<TrendFormat> vitalFormats = vitalFormat.trendFormats();
        setVitalFormats(vitalFormats, info);

        return vitalFormats();
    }

    /**
     * Sends patient information to the Touch7
     * 
     * @param patient The patient to update.
     * @return True if the information was successfully sent to the Touch7.
     */
    public CompletableFuture<Boolean> setPatientInfoAsync(Patient patient) {
        return CompletableFuture.supplyAsync(() -> setPatientInfo(patient));
    }

    public boolean setPatientInfo(Patient patient) {
        SetPatientInformationMessage response = (SetPatientInformationMessage) sendRequest(
                new SetPatientInformationMessage(patient));
        // Success means only that some response arrived; its content is not inspected.
        return response != null;
    }

    /**
     * Sends visit information to the Touch7
     * 
     * @param visit The visit information to store.
     * @return True if the information was successfully sent to the Touch7.
     */
    public CompletableFuture<Boolean> setVisitInfoAsync(Visit visit) {
        return CompletableFuture.supplyAsync(() -> setVisitInfo(visit));
    }

    /**
     * Returns a boxed Boolean, unlike setPatientInfo, though it is never null here.
     */
    public Boolean setVisitInfo(Visit visit) {
        SetVisitInformationMessage response = (SetVisitInformationMessage) sendRequest(new SetVisitInformationMessage(visit));
        return response != null;
    }

    /**
     * Start pushing SEMA3 event data from the device to the SDK.
     * 
     * After calling this method, you will receive event push messages that have been recorded by the Touch7.
     * 
     * @return ResponseStatus.ERROR_OK if the command was processed successfully
     */
    public CompletableFuture<ResponseStatus> startPushEventsAsync() {
        return CompletableFuture.supplyAsync(this::startPushEvents);
    }

    public ResponseStatus startPushEvents() {

        // retrieve the format first, this is required for parsing EventData
        getTrendDataFormat();

        // send request to Touch7
        return sendPushRequest(true, MessageId.SEMAEventData);
    }
    

    /**
     * Start pushing trend data from the device to the SDK.
     * 
     * After calling this method, you will receive trend push messages that have been recorded by the Touch7.
     * 
     * @return ResponseStatus.ERROR_OK if the command was processed successfully
     */
    public CompletableFuture<ResponseStatus> startPushTrendsAsync() {
        return CompletableFuture.supplyAsync(this::startPushTrends);
    }

    public ResponseStatus startPushTrends() {
      
        // retrieve the format first, this is required for parsing trend data
        getTrendDataFormat();

        // send request to Touch7
        return sendPushRequest(true, MessageId.TrendData);
    }
    

    /**
     * Start pushing vital data from the device to the SDK.
     * 
     * After calling this method, you will receive vital push messages that have been recorded by the Touch7.
     * 
     * @return ResponseStatus.ERROR_OK if the command was processed successfully
     */
    public CompletableFuture<ResponseStatus> startPushVitalsAsync() {
        return CompletableFuture.supplyAsync(this::startPushVitals);
    }

    public ResponseStatus startPushVitals() {

        // retrieve the format first, this is required for parsing vital data
        getVitalDataFormat();

        // send request to Touch7
        return sendPushRequest(true, MessageId.VitalData);
    }  

    /**
     * Start pushing wave data from the device to the SDK.
     * 
     * After calling this method, you will receive wave push messages that have been recorded by the Touch7.
     * 
     * @return ResponseStatus.ERROR_OK if the command was processed successfully
     */
    public CompletableFuture<ResponseStatus> startPushWaveDataAsync() {
        return CompletableFuture.supplyAsync(this::startPushWaveData);
    }

    public ResponseStatus startPushWaveData() {

        // retrieve the format first, this is required for parsing wave data
        getTrendDataFormat();

        return sendPushRequest(true, MessageId.WaveData);
    }

    /**
     * Stop pushing SEMA3 event data from the device to the SDK.
     * 
     * @return ResponseStatus.ERROR_OK if the command was processed successfully
     */
    public CompletableFuture<ResponseStatus> stopPushEventsAsync() {
        return CompletableFuture.supplyAsync(this::stopPushEvents);
    }

    public ResponseStatus stopPushEvents() {
        // Stopping a push needs no formats, so no format request is sent.
        return sendPushRequest(false, MessageId.SEMAEventData);
    }


	/**
     * Stop pushing trend data from the device to the SDK.
     * 
     * @return ResponseStatus.ERROR_OK if the command was processed successfully
     */
    public CompletableFuture<ResponseStatus> stopPushTrendsAsync() {
        return CompletableFuture.supplyAsync(this::stopPushTrends);
    }

    public ResponseStatus stopPushTrends() {
        return sendPushRequest(false, MessageId.TrendData);
    }

    /**
     * Stop pushing vital data from the device to the SDK.
     * 
     * @return ResponseStatus.ERROR_OK if the command was processed successfully
     */
    public CompletableFuture<ResponseStatus> stopPushVitalsAsync() {
        return CompletableFuture.supplyAsync(this::stopPushVitals);
    }

    public ResponseStatus stopPushVitals() {
        return sendPushRequest(false, MessageId.VitalData);
    }

    /**
     * Stop pushing wave data from the device to the SDK.
     * 
     * @return ResponseStatus.ERROR_OK if the command was processed successfully
     */
    public CompletableFuture<ResponseStatus> stopPushWaveDataAsync() {
        return CompletableFuture.supplyAsync(this::stopPushWaveData);
    }

    public ResponseStatus stopPushWaveData() {        
        return sendPushRequest(false, MessageId.WaveData);
    }


}
