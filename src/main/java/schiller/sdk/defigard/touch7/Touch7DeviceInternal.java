package schiller.sdk.defigard.touch7;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import schiller.sdk.defigard.Common;
import schiller.sdk.defigard.Device;
import schiller.sdk.defigard.touch7.protocol.DataReader;
import schiller.sdk.defigard.touch7.protocol.DefigardMessage;
import schiller.sdk.defigard.touch7.protocol.EventData;
import schiller.sdk.defigard.touch7.protocol.enums.MessageId;
import schiller.sdk.defigard.touch7.protocol.messages.PushRequestMessage;

/**
 * Internal class for Touch7Device
 */
class Touch7DeviceInternal extends Device {

    // static stuff
    private static final String SOFTWARE_VERSION_PATTERN = "soft\\d\\d\\..+";

    //Lookup table for hardcoded Trend information
    private static final Map<Integer, TrendInformation> TREND_INFOS = new HashMap<>();

    static {
        // The map key must equal the TrendInformation id. setTrendFormats and setVitalFormats look
        // up by trendId; IDs missing here keep their existing trendName and unit.
        TREND_INFOS.put(1000, new TrendInformation(1000, "HR", "bpm"));
        TREND_INFOS.put(1201, new TrendInformation(1201, "SPO2", "%"));
        TREND_INFOS.put(1200, new TrendInformation(1200, "SPO2 Pulse", "bpm"));
        TREND_INFOS.put(1300, new TrendInformation(1300, "NIBP Sys", "mmHg"));
        TREND_INFOS.put(1301, new TrendInformation(1301, "NIBP Map", "mmHg"));
        TREND_INFOS.put(1302, new TrendInformation(1302, "NIBP Dia", "mmHg"));
        TREND_INFOS.put(1400, new TrendInformation(1400, "Temperature 1", "\u00b0C"));
        TREND_INFOS.put(1100, new TrendInformation(1100, "IBP1 Sys", "mmHg"));
        TREND_INFOS.put(1101, new TrendInformation(1101, "IBP1 Map", "mmHg"));
        TREND_INFOS.put(1102, new TrendInformation(1102, "IBP1 Dia", "mmHg"));
        TREND_INFOS.put(1152, new TrendInformation(1152, "Resp", "bpm"));
        TREND_INFOS.put(1154, new TrendInformation(1154, "ETCO2", "mmHg"));
        TREND_INFOS.put(1156, new TrendInformation(1156, "ATM", "mmHg"));
        TREND_INFOS.put(1206, new TrendInformation(1206, "SPO2 SPCO", "%"));
        TREND_INFOS.put(1207, new TrendInformation(1207, "SPO2 SPMET", "%"));
    }

    //Lookup table for available Event definitions (unordered and uninitialized)
    private static final Map<Integer, EventDefinition>  EVENT_DEFINITIONS = new HashMap<>();

    /**
     * Returns a read-only view of the internal event definitions table.
     */
    protected static Map<Integer, EventDefinition> getEventDefinitions() {
        // This is a view, so a later setEventDefinitions call shows through it.
        return Collections.unmodifiableMap(EVENT_DEFINITIONS);
    }

    /**
     * Checks if software version soft06 or later is installed
     * 
     * @param version Software version string
     * @return True if the software version is soft06 or later, false otherwise
     */
    protected static boolean isSoft06OrLater(String version) {

        // The pattern needs "soft", two digits, a dot and at least one more character, so
        // substring(0, 6) cannot fail. Two fixed-width digits make the string compare numeric:
        // "soft10.2" is at least "soft06", and "soft05.9" is not. The match is case-sensitive, and
        // a null version throws.
        if (version.matches(SOFTWARE_VERSION_PATTERN)) {
            String firstSix = version.substring(0, 6);
            return (firstSix.compareTo("soft06") >= 0);
        } else {
            return false;
        }

    }

    /**
     * Same rule as isSoft06OrLater, with "soft07" as the threshold.
     */
    protected static boolean isSoft07OrLater(String version) {
        if (version.matches(SOFTWARE_VERSION_PATTERN)) {
            String firstSix = version.substring(0, 6);
            return (firstSix.compareTo("soft07") >= 0);
        } else {
            return false;
        }
    }

    /**
     * Reads the event format definition from the passed JSON file.
     * 
     * @param filename The file must be in a valid JSON file format.
     */
    protected static List<EventDefinition> loadEventFormatDefinition(String filename)
            throws IOException, ParseException {

        List<EventDefinition> eventDefs = new ArrayList<>();

        // The whole file is read at once as UTF-8.
        String json = new String(Files.readAllBytes(Paths.get(filename)), StandardCharsets.UTF_8);
        // Remove comments
        json = json.replaceAll("\\/\\/.+", "");

        // Stripping comments removes any "//" up to the line end, also when it sits inside a
        // string value.
        JSONParser jsonParser = new JSONParser();
        // A missing "EventDefinitions" or "ContentDefinitions" key gives null and throws in the
        // loop below. A top level that is not an object throws ClassCastException.
        JSONObject eventDefinitions = (JSONObject) jsonParser.parse(json);
        JSONArray definitions = (JSONArray) eventDefinitions.get("EventDefinitions");
        for (Object definition : definitions) { // Loop all definitions
            JSONObject eventDef = (JSONObject) definition;
            String tag = (String) eventDef.get("Tag");
            // The tag is always parsed as hex, with or without the lowercase prefix: "0x1A" and
            // "1A" both give 26. "0X1A" throws NumberFormatException.
            if (tag.startsWith("0x")) {
                tag = tag.substring(2);
            }
            int eventTag = Integer.valueOf(tag, 16);
            String name = (String) eventDef.get("Name");
            String desc = (String) eventDef.get("Description");
            EventDefinition definitionItem = new EventDefinition(eventTag, name, desc);

            JSONArray contentDefinitions = (JSONArray) eventDef.get("ContentDefinitions");
            for (Object contentDefinition : contentDefinitions) { // Loop all content definitions
                JSONObject contentDef = (JSONObject) contentDefinition;
                name = (String) contentDef.get("Name");
                desc = (String) contentDef.get("Description");
                // DataType must exactly match an EventPayloadDataType constant name, or
                // Enum.valueOf throws.
                EventPayloadDataType type = EventPayloadDataType.valueOf((String) contentDef.get("DataType"));
                // formatEvent decodes payload fields in this collection's iteration order.
                definitionItem.contentDefinitions.add(new EventContentDefinition(name, desc, type));
            }
            eventDefs.add(definitionItem);
        }
        return eventDefs;
    }

    /**
     * Loads an event format definition table into memory. The passed definitions are copied into
     * an internal table, so later changes to the passed collection do not affect it.
     * 
     * @param eventFormatDefinitions A collection of event descriptors. Null is ignored.
     */
    protected static void setEventDefinitions(Collection<EventDefinition> eventFormatDefinitions) {
        // Null leaves the current table untouched. Any other collection, even an empty one,
        // replaces the whole table.
        if (eventFormatDefinitions != null) {
            EVENT_DEFINITIONS.clear();
            // Load into intermediate LUT for more efficiency
            for (EventDefinition formatDefinition : eventFormatDefinitions) {
                // If two definitions share a tag, the later one wins.
                EVENT_DEFINITIONS.put(formatDefinition.tag, formatDefinition);
            }
        }
    }

    /**
     * The iteration order of each list is the column order formatData expects in the flat value
     * list.
     */
    private final Collection<TrendFormat> _trendFormats = new ArrayList<>();
    private final Collection<TrendFormat> _vitalFormats = new ArrayList<>();

    /**
     * Event time is startTime plus eventData.timestamp in ms; for example 12:00:00.000 plus 1500
     * gives 12:00:01.500. An unknown tag yields an event with only tag, payload and time set.
     */
    protected Event formatEvent(EventData eventData, Calendar startTime) throws IOException {
        Event evt = new Event();
        evt.setTag(eventData.id);
        evt.setPayload(eventData.payload);
        // Clone first, because formatEvents passes the same calendar for every event and add()
        // would otherwise move it.
        evt.setEventTime((Calendar) startTime.clone());
        evt.getEventTime().add(Calendar.MILLISECOND, eventData.timestamp);

        // An absent tag gives null, so no content elements are decoded.
        EventDefinition definition = EVENT_DEFINITIONS.getOrDefault(evt.getTag(), null);
        if (definition != null) {
            List<EventContentElement> eventContents =
                    new ArrayList<>(definition.contentDefinitions.size());
            DataReader reader = new DataReader(evt.getPayload());

            for (EventContentDefinition contentDefinition : definition.contentDefinitions) {
                Object data = null;
                switch (contentDefinition.dataType) {
                    case Int8:
                        data = reader.readByte();
                        break;
                    case Int16:
                        data = reader.readInt16();
                        break;
                    case Int32:
                        data = reader.readInt32();
                        break;
                    case String:
                        // This consumes all remaining payload bytes, so any definition after a
                        // String reads from an empty reader.
                        int size = reader.available();
                        data = new String(reader.readBuffer(size), StandardCharsets.UTF_8);
                        break;
                    case StringDate:
                        // A date field always takes exactly 8 bytes.
                        data = new String(reader.readBuffer(8), StandardCharsets.UTF_8);
                        break;
                    case StringTime:
                        // A time field always takes exactly 6 bytes.
                        data = new String(reader.readBuffer(6), StandardCharsets.UTF_8);
                        break;
                    default:
                        // The reader does not advance here, so the next field is read from the
                        // same offset.
                        Common.log.error("Unhandled event content type " + contentDefinition.dataType
                                + " while parsing event data.");
                }
                // One element is added per definition, even when data stayed null.
                eventContents.add(new EventContentElement(contentDefinition.name, contentDefinition.dataType, data));
            }
            evt.setEventDefinition(definition);
            evt.setContentElements(eventContents);
        }
        return evt;
    }

    /**
     * Convert raw binary event data to a platform independent format.
     * 
     * @param rawEventData The input raw event data
     * @param interventionId The interventionId the events belongs to
     * @param startTimestamp The timestamp for the first event in the raw eventdata list
     * @return An array of Events in the new format
     */
    protected Collection<Event> formatEvents(Collection<EventData> rawEventData, String interventionId, Calendar startTimestamp) {
        // Events whose formatting throws are logged and dropped, so the result can be shorter than
        // the input.
        List<Event> events = new ArrayList<>();
        for (EventData eventData : rawEventData) {
            try {
                events.add(formatEvent(eventData, startTimestamp));
            } catch (IOException ex) {
                Common.log.error("Caught exception while formatting event: " + ex.getMessage());
            }
        }
        return Collections.unmodifiableCollection(events);
    }


    /**
     * Formats raw trend data into a format suitable for further processing.
     * 
     * @param trendValues The input raw trend data
     * @param interventionId ID of the intervention the trend data belongs to
     * @param startTimestamp Timestamp of the first measurement
     * @return A list of TrendData objects. This list will be empty if
     *         setTrendFormats() was not called prior to this method call
     */
    protected Collection<TrendData> formatTrendData(List<TrendValue> trendValues, String interventionId,
            Calendar startTimestamp, int samplerate) {
        // formatData advances startTimestamp by samplerate per record, so the caller's calendar is
        // moved.
        return formatData(trendValues, interventionId, startTimestamp, samplerate, _trendFormats);
    }

    protected Collection<TrendData> formatVitalData(List<TrendValue> trendValues, String interventionId,
            Calendar startTimestamp, int samplerate) {
        // Same as formatTrendData, but uses the vital formats set by setVitalFormats.
        return formatData(trendValues, interventionId, startTimestamp, samplerate, _vitalFormats);
    }

    /**
     * Takes each trend value and transforms it based on the format definitions. The mapped
     * information is then added to a data point record object which represents one time point of
     * mapped data. The number of records in the list depend on the number of formats.
     * 
     * @param trendValues An array of trend values to be converted (i.e. raw trend data)
     * @param interventionId A string that represents the intervention ID
     * @param startTimestamp Timestamp of the first measurement
     * @param formats The formatting for the input trend/vital value list
     * @return An array of TrendData records
     */
    protected Collection<TrendData> formatData(List<TrendValue> trendValues, String interventionId, Calendar startTimestamp, int samplerate, Collection<TrendFormat> formats) {
        // trendValues is flat and row-major: each record takes formats.size() consecutive values
        // in format order.
        if (formats == null || formats.size() == 0) {
            Common.log.error(
                    "Trend formats must be cached in Touch7Device to format trend data.");
            return Collections.emptyList(); // no formatting possible
        }
        // Example: 3 formats with 9 values give 3 records; 10 values return an empty list.
        if (trendValues.size() % formats.size() != 0) {
            Common.log.error("Inconsistent number of TrendValues " + trendValues.size()
                    + " cannot be divided by number of Trend formats " + formats.size());
            return Collections.emptyList(); // unexpected number of trend records
        }

        int recordCount = trendValues.size() / formats.size();
        int curRecord = 0;
        List<TrendData> trendData = new ArrayList<>(recordCount);
        for (int i = 0; i < recordCount; i++) {
            // Each row gets its own clone, because startTimestamp is advanced after every row. A
            // null start gives rows with a null recordTime.
            TrendData data = new TrendData(interventionId, startTimestamp != null ? (Calendar) startTimestamp.clone() : null, new ArrayList<TrendRecord>(_trendFormats.size()));
            for (TrendFormat format : formats) {
                TrendRecord rec = new TrendRecord();
                rec.trendId = format.trendId;
                rec.deviceValue = trendValues.get(curRecord).value;
                // Example: factor 1, raw 975 and exponent -1 give 97.5.
                rec.value = format.scaleFactor * trendValues.get(curRecord).value
                        * Math.pow(10, format.scaleExponent);
                rec.status = trendValues.get(curRecord).status;
                rec.trendName = format.trendName;
                rec.unit = format.unit;
                data.trendRecords.add(rec);
                curRecord++;
            }
            trendData.add(data);
            if (startTimestamp != null) {
                // samplerate is the ms step between rows: 60000 puts rows one minute apart. The
                // caller's calendar ends one step past the last row.
                startTimestamp.add(Calendar.MILLISECOND, samplerate);
            }
        }
        return Collections.unmodifiableCollection(trendData);
    }

    /**
     * See setTrendFormats(Collection<TrendFormat>, Touch7Info)
     * 
     * @return All the trend formats that were previously set using setTrendFormats(). Calling
     *         this before any formats set will return an empty collection.
     */
    public Collection<TrendFormat> getTrendFormats() {
        // This is a view, so later setTrendFormats calls show through it.
        return Collections.unmodifiableCollection(_trendFormats);
    }

    /**
     * See setTrendFormats(Collection<TrendFormat>, Touch7Info), getTrendFormats()
     * 
     * @return Returns true if trend formats are available
     */
    public boolean hasTrendFormats() {
        return _trendFormats.size() > 0;
    }

    /**
     * See setVitalFormats(Collection<TrendFormat>, Touch7Info), vitalFormats()
     * 
     * @return Returns true if vital formats are available
     */
    public boolean hasVitalFormats() {
        return _vitalFormats.size() > 0;
    }

    /**
     * No response or an IOException maps to GeneralError; otherwise the status comes from the
     * response header.
     */
    protected ResponseStatus sendPushRequest(boolean enable, MessageId messageId) {
        PushRequestMessage msg;
        try {
            msg = sendRequest(new PushRequestMessage(enable, messageId));
            if (msg == null) {
                return ResponseStatus.GeneralError;
            }
        } catch (IOException ex) {
            return ResponseStatus.GeneralError;
        }
        return ResponseStatus.valueOf(msg.getHeader().responseStatus);
    }

    /**
     * Asynchronous version of the corresponding sendPushRequest() method
     */
    protected CompletableFuture<ResponseStatus> sendPushRequestAsync(
            boolean enable, MessageId messageId) {
        // Runs on CompletableFuture's default async executor.
        return CompletableFuture.supplyAsync(() -> sendPushRequest(enable, messageId));
    }

    /**
     * Generic method to send a communication protocol message and receive a response from the Touch
     * device.
     */
    @SuppressWarnings("unchecked")
    protected <Response extends DefigardMessage> Response sendRequest(DefigardMessage msg) {
        // The reply is matched only by message ID. The cast to Response is unchecked, so a caller
        // expecting another type fails where it assigns the result.
        if (sendMessage(msg)) {
            DefigardMessage response = waitForMessage(msg.getMessageId());
            if (response != null) {
                // A reply with the same ID but another class returns null without a log entry.
                if (msg.getClass().isInstance(response)) {
                    return (Response) response;
                } else {
                    return null;
                }
            } else {
                Common.log.error(
                        "Recieved no response for " + msg.getClass().getName() + " request");
            }
        } else {
            Common.log.error("Failed to send " + msg.getClass().getName() + " request");
        }
        return null;
    }

    /**
     * Asynchronous version of the corresponding sendRequest() method
     */
    protected <Response extends DefigardMessage> CompletableFuture<Response> sendRequestAsync(
            DefigardMessage msg) {
        return CompletableFuture.supplyAsync(() -> sendRequest(msg));
    }

    /**
     * Formats and stores trend formats locally
     * 
     * @param formats The format definitions that were uploaded from the trendtable
     * @param info General information about the connected Touch device
     */
    protected void setTrendFormats(Collection<TrendFormat> formats, Touch7Info info) {
        // The list is cleared before formats is read, so null throws with the old formats already
        // gone. The passed TrendFormat objects themselves get their name, unit and exponent
        // changed.
        _trendFormats.clear();
        _trendFormats.addAll(formats);
        for (TrendFormat f : _trendFormats) {
            if (TREND_INFOS.containsKey(f.trendId)) {
                f.trendName = TREND_INFOS.get(f.trendId).name;
                f.unit = TREND_INFOS.get(f.trendId).unit;
            }

            // Override the scale exponent of specific trends depending on the software version
            if (isSoft06OrLater(info.versionSoftware) && ((f.trendId == 1206) || (f.trendId == 1207))) {
                // 1206 and 1207 use -1 from soft06 on. 1201 uses it only from soft07; under soft06
                // it keeps the device exponent.
                f.scaleExponent = -1;
            } else if (isSoft07OrLater(info.versionSoftware) && (f.trendId == 1201)) {
                f.scaleExponent = -1;
            }
        }
    }

    /**
     * Mirrors setTrendFormats for vitals; keep both overrides in step.
     */
    protected void setVitalFormats(Collection<TrendFormat> formats, Touch7Info info) {
        _vitalFormats.clear();
        _vitalFormats.addAll(formats);
        for (TrendFormat f : _vitalFormats) {
            if (TREND_INFOS.containsKey(f.trendId)) {
                f.trendName = TREND_INFOS.get(f.trendId).name;
                f.unit = TREND_INFOS.get(f.trendId).unit;
            }

            // Override the scale exponent of specific vitals depending on the software version
            if (isSoft06OrLater(info.versionSoftware) && ((f.trendId == 1206) || (f.trendId == 1207))) {
                f.scaleExponent = -1;
            } else if (isSoft07OrLater(info.versionSoftware) && (f.trendId == 1201)) {
                f.scaleExponent = -1;
            }
        }
    }

    /**
     * See setVitalFormats(Collection<TrendFormat>, Touch7Info)
     * 
     * @return All the vital formats that were previously set using setVitalFormats(). Calling
     *         this before any formats set will return an empty collection.
     */
    public Collection<TrendFormat> vitalFormats() {
        return Collections.unmodifiableCollection(_vitalFormats);
    }
}
