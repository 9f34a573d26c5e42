/*
 * Stand-in for the bedside device (a stand-in, not the device): it reads the frames the library
 * writes from one stream and writes its own to another. It sends Hello when started, answers each
 * request from a small state of its own (a Set stores what a later Get returns, its clock gives
 * the time, its vitals move on every tick) and, while a push is enabled, sends push frames built
 * from that state.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import schiller.sdk.defigard.touch7.Intervention;
import schiller.sdk.defigard.touch7.protocol.DataReader;
import schiller.sdk.defigard.touch7.protocol.DataWriter;
import schiller.sdk.defigard.touch7.protocol.DefigardMessage;
import schiller.sdk.defigard.touch7.protocol.FrameHeader;
import schiller.sdk.defigard.touch7.protocol.ProtocolHandler;
import schiller.sdk.defigard.touch7.protocol.enums.E_epcr_frame_info_header_data;
import schiller.sdk.defigard.touch7.protocol.enums.E_epcr_frame_info_message_type;
import schiller.sdk.defigard.touch7.protocol.enums.E_epcr_frame_info_payload_type;
import schiller.sdk.defigard.touch7.protocol.enums.E_epcr_frame_rep_stat;
import schiller.sdk.defigard.touch7.protocol.enums.MessageId;
import schiller.sdk.defigard.touch7.protocol.enums.TagId;

public class Touch7DeviceStandIn {
    /** Event tag of an alarm, as in assets/EventFormatDefinition.json. */
    public static final int ALARM_EVENT_TAG = 0x0101;
    /** Replies to these requests with a larger payload go out in chunks of this size. */
    public static final int CHUNK_SIZE = 100;
    private static final Set<MessageId> CHUNKED = EnumSet.of(MessageId.TrendData, MessageId.VitalData,
            MessageId.SEMAEventData, MessageId.GetRestingEcg);
    /** Trend ids with their scale exponent, in the order of every trend and vital record. */
    private static final int[][] FORMATS = {{1000, 0}, {1201, -1}, {1300, 0}, {1152, 0}, {1154, 0}};
    private static final int WAVE_SAMPLES = 64;
    /** A wave block goes out every this many ticks. */
    private static final int WAVE_TICKS = 5;
    private static final int HR_ALARM_LIMIT = 120;

    public final String name;
    public final String serialNumber;
    public final String versionSoftware;
    public final String versionHardware;
    public final long tickMillis;

    private final InputStream in;
    private final OutputStream out;
    private final ProtocolHandler handler = new ProtocolHandler();
    private final Set<MessageId> pushes = EnumSet.noneOf(MessageId.class);
    private final Intervention intervention;
    private final List<int[]> history = new ArrayList<>();
    private final List<byte[]> events = new ArrayList<>();
    private final Calendar ecgTime;
    private volatile boolean running;
    private Thread reader;
    private Thread ticker;
    private int tick;
    private long waveSampleNumber;
    private boolean hrAlarm;
    // Patient and visit as the last Set stored them; the type is the device's own.
    private String patientId = "", patientName = "", patientFirstName = "", visitId = "";
    private int patientGender, patientAge, patientType = 1;

    public Touch7DeviceStandIn(String name, String serialNumber, String versionSoftware,
            String versionHardware, long tickMillis, InputStream fromLibrary, OutputStream toLibrary) {
        this.name = name;
        this.serialNumber = serialNumber;
        this.versionSoftware = versionSoftware;
        this.versionHardware = versionHardware;
        this.tickMillis = tickMillis;
        this.in = fromLibrary;
        this.out = toLibrary;
        Calendar start = Calendar.getInstance();
        intervention = new Intervention(String.format("%s-%tY%<tm%<td%<tH%<tM%<tS", serialNumber, start), 0, start);
        ecgTime = (Calendar) start.clone();
        handler.getEventPacketReceived().clear();
        handler.getEventPacketReceived().addListener(args -> answer(args.getPacketData()));
        history.add(vitals());
    }

    public String interventionId() {
        return intervention.getId();
    }

    /** The value of one trend id in the record at this index (oldest first), as the device measured it. */
    public synchronized int measured(int record, int trendId) {
        for (int i = 0; i < FORMATS.length; i++) {
            if (FORMATS[i][0] == trendId) {
                return history.get(record)[i];
            }
        }
        throw new IllegalArgumentException("No trend " + trendId);
    }

    public synchronized boolean isPushing(MessageId messageId) {
        return pushes.contains(messageId);
    }

    /** Sends Hello and starts answering and ticking. */
    public void start() throws IOException {
        running = true;
        DataWriter hello = new DataWriter();
        hello.writeBe(1);                        // domain id
        for (int id : new int[] {1, 0, 1, 0, 1}) { // protocol ids, versions, implementation
            hello.write(id);
        }
        hello.writeBe(0);                        // big endian, UTC
        send(frame(MessageId.Hello, E_epcr_frame_info_message_type.EPCR_FI_MT_PUSH, hello.getData(), null));
        reader = new Thread(this::readLoop, "Touch7StandInReader");
        ticker = new Thread(this::tickLoop, "Touch7StandInTicker");
        reader.start();
        ticker.start();
    }

    public void stop() {
        running = false;
        try {
            reader.join(1000);
            ticker.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void readLoop() {
        byte[] buffer = new byte[2048];
        try {
            while (running) {
                int available = in.available();
                if (available > 0) {
                    int read = in.read(buffer, 0, Math.min(available, buffer.length));
                    handler.addData(Arrays.copyOf(buffer, read));
                } else {
                    Thread.sleep(5);
                }
            }
        } catch (IOException | InterruptedException e) {
            running = false;
        }
    }

    private void tickLoop() {
        while (running) {
            try {
                Thread.sleep(tickMillis);
                tick();
            } catch (IOException | InterruptedException e) {
                running = false;
            }
        }
    }

    /** The vitals move on every tick; pushes that are enabled go out with the new values. */
    private synchronized void tick() throws IOException {
        tick++;
        int[] now = vitals();
        history.add(now);
        if (history.size() > 200) {
            history.remove(0);
        }
        boolean alarm = now[0] > HR_ALARM_LIMIT;
        byte[] alarmEvent = null;
        if (alarm != hrAlarm) {
            hrAlarm = alarm;
            alarmEvent = event(ALARM_EVENT_TAG, (alarm ? "Emergence: " : "Switching OFF: ") + "HR high");
            events.add(alarmEvent);
        }
        DataWriter header = new DataWriter();  // sequence, interval and record count
        header.write(tick);
        header.write((int) tickMillis);
        header.write(1);
        byte[] pushHeader = header.getData();
        if (pushes.contains(MessageId.TrendData)) {
            send(frame(MessageId.TrendData, E_epcr_frame_info_message_type.EPCR_FI_MT_PUSH, pushHeader, record(now)));
        }
        if (pushes.contains(MessageId.VitalData)) {
            send(frame(MessageId.VitalData, E_epcr_frame_info_message_type.EPCR_FI_MT_PUSH, pushHeader, record(now)));
        }
        if (pushes.contains(MessageId.SEMAEventData) && alarmEvent != null) {
            send(frame(MessageId.SEMAEventData, E_epcr_frame_info_message_type.EPCR_FI_MT_PUSH, pushHeader, alarmEvent));
        }
        if (pushes.contains(MessageId.WaveData) && tick % WAVE_TICKS == 0) {
            sendWave(now[0]);
        }
    }

    /** HR, SpO2 (tenths), NIBP sys, resp and EtCO2: slow waves around their normal values. */
    private int[] vitals() {
        double phase = tick / 4.0;
        return new int[] {
                (int) Math.round(90 + 40 * Math.sin(phase)),
                (int) Math.round(965 + 20 * Math.cos(phase)),
                (int) Math.round(120 + 10 * Math.sin(phase / 2)),
                (int) Math.round(16 + 4 * Math.cos(phase / 3)),
                (int) Math.round(38 + 3 * Math.sin(phase / 4))};
    }

    private static byte[] record(int[] values) throws IOException {
        DataWriter writer = new DataWriter();
        for (int value : values) {
            writer.write(value);
            writer.write((byte) 0x01);   // TrendStatus.OK
        }
        return writer.getData();
    }

    private static byte[] event(int tag, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        DataWriter writer = new DataWriter();
        writer.write((short) tag);
        writer.write((short) (data.length + 4));
        writer.write((byte) 0x12);       // EventPayloadDataType.String
        writer.write((int) (System.currentTimeMillis() % 100000));
        writer.write(data);
        return writer.getData();
    }

    /** Four ECG leads at full rate, IBP, SpO2 and CO2 at a quarter rate, shaped by the HR. */
    private void sendWave(int hr) throws IOException {
        DataWriter header = new DataWriter();
        header.write((short) 0);
        header.write((short) 0);
        header.write((short) 0);
        header.write(268435472);
        header.write((int) waveSampleNumber);
        header.write(WAVE_SAMPLES);
        DataWriter payload = new DataWriter();
        double samplesPerBeat = 250 * 60.0 / hr;
        int[] counts = {WAVE_SAMPLES, WAVE_SAMPLES, WAVE_SAMPLES, WAVE_SAMPLES,
                WAVE_SAMPLES / 4, WAVE_SAMPLES / 4, WAVE_SAMPLES / 4};
        for (int curve = 0; curve < counts.length; curve++) {
            int step = WAVE_SAMPLES / counts[curve];
            for (int i = 0; i < counts[curve]; i++) {
                double beat = ((waveSampleNumber + (long) i * step) % samplesPerBeat) / samplesPerBeat;
                double value = curve < 4 ? (beat < 0.05 ? 1000 * (curve + 1) : 50 * Math.sin(2 * Math.PI * beat))
                        : 1000 * Math.sin(Math.PI * beat);
                payload.write((short) Math.round(value));
            }
            for (int i = 0; i < counts[curve]; i++) {
                payload.write((byte) 0);  // WaveSampleStatus.Ok
            }
        }
        waveSampleNumber += WAVE_SAMPLES;
        send(frame(MessageId.WaveData, E_epcr_frame_info_message_type.EPCR_FI_MT_PUSH, header.getData(), payload.getData()));
    }

    /** Reads the request header the library wrote and answers it. */
    private synchronized void answer(byte[] frame) {
        try {
            DataReader reader = new DataReader(frame);
            reader.readUInt16Be();
            int info = (int) reader.readUInt32Be();
            int headerDataLength = (info & 0x80000) != 0 ? (int) reader.readUInt32Be() : 0;
            MessageId id = MessageId.valueOf(reader.readUInt16Be());
            int payloadLength = ((info & 0xE000) >> 13) == 1 ? (int) reader.readUInt32Be() : 0;
            byte[] headerData = reader.readBuffer(headerDataLength);
            reader.readUInt16Be();             // header checksum
            byte[] payload = reader.readBuffer(payloadLength);
            respond(id, new DataReader(headerData), payload);
        } catch (IOException e) {
            running = false;
        }
    }

    private void respond(MessageId id, DataReader header, byte[] payload) throws IOException {
        DataWriter reply = new DataWriter();
        DataWriter replyHeader = new DataWriter();
        boolean known;
        switch (id) {
            case GetDeviceInformation:
                tag(reply, TagId.SerialNumber, serialNumber);
                tag(reply, TagId.DeviceName, name);
                tag(reply, TagId.VersionSoftware, versionSoftware);
                tag(reply, TagId.VersionHardware, versionHardware);
                break;
            case GetCurrentTime:
                replyHeader.writeDateTime(Calendar.getInstance());
                break;
            case GetInterventions:
                reply.write(Intervention.convertIdToByteArray(intervention.getId()));
                reply.write((short) ((System.currentTimeMillis() - intervention.getStartTime().getTimeInMillis()) / 60000));
                reply.writeDateTime(intervention.getStartTime());
                break;
            case TrendFormat:
            case VitalFormat:
                reply.write((short) FORMATS.length);
                for (int[] format : FORMATS) {
                    reply.write((short) format[0]);
                }
                for (int[] format : FORMATS) {
                    reply.write((short) format[1]);
                }
                for (int[] format : FORMATS) {
                    reply.write((short) 1);
                }
                break;
            case TrendData:
                known = known(header, replyHeader);
                replyHeader.writeDateTime(Calendar.getInstance());
                replyHeader.write((int) tickMillis);
                replyHeader.writeDateTime(firstRecordTime());
                reply.write((short) 8192);
                for (int[] values : known ? history : new ArrayList<int[]>()) {
                    reply.write(record(values));
                }
                break;
            case VitalData:
                known = known(header, replyHeader);
                replyHeader.write((int) tickMillis);
                replyHeader.writeDateTime(firstRecordTime());
                for (int[] values : known ? history : new ArrayList<int[]>()) {
                    reply.write(record(values));
                }
                break;
            case SEMAEventData:
                known = known(header, replyHeader);
                replyHeader.writeDateTime(Calendar.getInstance());
                replyHeader.write(0);
                replyHeader.writeDateTime(intervention.getStartTime());
                for (byte[] event : known ? events : new ArrayList<byte[]>()) {
                    reply.write(event);
                }
                break;
            case GetStoredEcgs:
                if (!known(header, new DataWriter())) {
                    break;
                }
                reply.write(Intervention.convertIdToByteArray(intervention.getId()));
                reply.writeDateTime(ecgTime);
                reply.write(Arrays.copyOf(("Resting ECG, HR " + history.get(0)[0] + " bpm").getBytes(StandardCharsets.US_ASCII), 128));
                break;
            case GetRestingEcg:
                if (!known(header, new DataWriter())) {
                    break;
                }
                header.readDateTime();
                int format = header.readByte();
                reply.write(restingEcg(format));
                break;
            case SetPatientInformation:
                readTags(payload);
                break;
            case GetPatientInformation:
                tag(reply, TagId.PatientId, patientId);
                tag(reply, TagId.PatientGender, patientGender);
                tag(reply, TagId.PatientAge, patientAge);
                tag(reply, TagId.PatientName, patientName);
                tag(reply, TagId.PatientFirstName, patientFirstName);
                tag(reply, TagId.PatientType, patientType);
                break;
            case SetVisitInformation:
                readTags(payload);
                break;
            case GetVisitInformation:
                tag(reply, TagId.VisitID, visitId);
                break;
            case PushRequest:
                MessageId pushed = MessageId.valueOf((int) header.readUInt32());
                if (header.readByte() == 2) {
                    pushes.add(pushed);
                } else {
                    pushes.remove(pushed);
                }
                break;
            default:
                send(new Frame(id, E_epcr_frame_info_message_type.EPCR_FI_MT_RESPONSE, null, null,
                        E_epcr_frame_rep_stat.EPCR_F_RS_UNSUP_REQ));
                return;
        }
        sendReply(id, replyHeader.getData(), reply.getData());
    }

    /** Copies the asked intervention id to the reply; another intervention than the device's finds nothing. */
    private boolean known(DataReader header, DataWriter replyHeader) throws IOException {
        byte[] id = header.readBuffer(Intervention.ID_LENGTH);
        replyHeader.write(id);
        return new String(id, StandardCharsets.US_ASCII).replace("\0", "").equals(intervention.getId());
    }

    private Calendar firstRecordTime() {
        Calendar first = Calendar.getInstance();
        first.add(Calendar.MILLISECOND, (int) (-(history.size() - 1) * tickMillis));
        return first;
    }

    /** The stored ECG in the asked format: a document made from the recorded leads. */
    private byte[] restingEcg(int format) {
        StringBuilder text = new StringBuilder();
        text.append(format == 0 ? "%PDF-1.4\n" : format == 2 ? "MSH|^~\\&|" + name + "\n" : "SEMA3\n");
        text.append("Intervention ").append(intervention.getId()).append('\n');
        text.append(String.format("Recorded %tF %<tT%n", ecgTime));
        for (int[] values : history) {
            text.append("HR ").append(values[0]).append(" SpO2 ").append(values[1] / 10.0).append('\n');
        }
        return text.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private void readTags(byte[] payload) throws IOException {
        DataReader reader = new DataReader(payload);
        while (reader.available() > 0) {
            TagId tag = TagId.valueOf(reader.readUInt16());
            byte[] raw = reader.readBuffer(reader.readUInt16());
            String text = new String(raw, StandardCharsets.US_ASCII).replace("\0", "");
            switch (tag) {
                case PatientId: patientId = text; break;
                case PatientGender: patientGender = raw[0]; break;
                case PatientAge: patientAge = raw[0]; break;
                case PatientName: patientName = text; break;
                case PatientFirstName: patientFirstName = text; break;
                case VisitID: visitId = text; break;
                default: break;
            }
        }
    }

    private static void tag(DataWriter writer, TagId tag, String value) throws IOException {
        byte[] data = (value + "\0").getBytes(StandardCharsets.US_ASCII);
        writer.write((short) tag.value);
        writer.write((short) data.length);
        writer.write(data);
    }

    private static void tag(DataWriter writer, TagId tag, int value) throws IOException {
        writer.write((short) tag.value);
        writer.write((short) 1);
        writer.write((byte) value);
    }

    /** One frame for a short payload; first/middle/last chunks for long data, events and ECGs. */
    private void sendReply(MessageId id, byte[] headerData, byte[] payload) throws IOException {
        E_epcr_frame_info_message_type response = E_epcr_frame_info_message_type.EPCR_FI_MT_RESPONSE;
        if (payload.length <= CHUNK_SIZE || !CHUNKED.contains(id)) {
            Frame frame = new Frame(id, response, headerData, payload, E_epcr_frame_rep_stat.EPCR_F_RS_SUCCESS);
            frame.getHeader().frameInfo.payloadType = E_epcr_frame_info_payload_type.EPCR_FI_PT_SINGLE;
            send(frame);
            return;
        }
        for (int offset = 0; offset < payload.length; offset += CHUNK_SIZE) {
            byte[] chunk = Arrays.copyOfRange(payload, offset, Math.min(payload.length, offset + CHUNK_SIZE));
            Frame frame = new Frame(id, response, headerData, chunk, E_epcr_frame_rep_stat.EPCR_F_RS_SUCCESS);
            FrameHeader header = frame.getHeader();
            header.frameInfo.payloadType = offset == 0 ? E_epcr_frame_info_payload_type.EPCR_FI_PT_FIRST
                    : offset + CHUNK_SIZE >= payload.length ? E_epcr_frame_info_payload_type.EPCR_FI_PT_LAST
                    : E_epcr_frame_info_payload_type.EPCR_FI_PT_MIDDLE;
            header.chunkOffset = offset;
            header.chunkLength = chunk.length;
            header.totalLength = payload.length;
            send(frame);
        }
    }

    private static Frame frame(MessageId id, E_epcr_frame_info_message_type type, byte[] headerData, byte[] payload) {
        return new Frame(id, type, headerData, payload, E_epcr_frame_rep_stat.EPCR_F_RS_SUCCESS);
    }

    private void send(Frame frame) throws IOException {
        byte[] bytes = handler.serialize(frame);
        synchronized (out) {
            out.write(bytes);
            out.flush();
        }
    }

    /** A frame with the library's default header, turned into a response or push of its own. */
    private static final class Frame extends DefigardMessage {
        Frame(MessageId id, E_epcr_frame_info_message_type type, byte[] headerData, byte[] payload,
                E_epcr_frame_rep_stat status) {
            super(id);
            header.frameInfo.messageType = type;
            header.responseStatus = status;
            if (headerData != null && headerData.length > 0) {
                header.headerData = headerData;
                header.headerDataLength = headerData.length;
                header.frameInfo.headerData = E_epcr_frame_info_header_data.EPCR_FI_HD_PROVIDED;
            }
            this.payload = payload;
            if (hasPayload()) {
                header.frameInfo.payloadType = E_epcr_frame_info_payload_type.EPCR_FI_PT_SINGLE;
                header.totalLength = payload.length;
            }
        }
    }
}
