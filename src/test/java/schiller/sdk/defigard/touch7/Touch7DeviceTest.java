/*
 * Tests the Touch7Device client against a Touch7DeviceStandIn peer wired through two pipes. The
 * library reads libraryIn, which the peer fills through toLibrary, and writes into deviceIn, which
 * the peer reads. Each test starts connected, because setup waits for a true ConnectedChanged
 * event, and teardown disconnects and stops the peer. The tests cover request and reply calls,
 * push subscriptions, connection state, rejection of empty ids, reassembly of chunked replies,
 * version-dependent scale exponents and the ProtocolHandler's framing. Timing-dependent tests wait
 * a number of peer ticks, because the peer's data grows over time.
 */
package schiller.sdk.defigard.touch7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import schiller.sdk.defigard.EcgFormat;
import schiller.sdk.defigard.StringUtils;
import schiller.sdk.defigard.touch7.protocol.DefigardMessage;
import schiller.sdk.defigard.touch7.protocol.ProtocolHandler;
import schiller.sdk.defigard.touch7.protocol.enums.MessageId;
import schiller.sdk.defigard.touch7.protocol.messages.GetDeviceInformationMessage;
import schiller.sdk.defigard.touch7.protocol.messages.TrendDataMessage;
import schiller.sdk.defigard.touch7.protocol.messages.VitalDataMessage;
import standin.Touch7DeviceStandIn;

public class Touch7DeviceTest {
    private Touch7Device device;
    private Touch7DeviceStandIn standIn;
    private PipedOutputStream toLibrary;
    /**
     * Records every ConnectedChanged value in order, so tests can poll for the next change with a
     * timeout.
     */
    private final BlockingQueue<Boolean> connectedChanges = new LinkedBlockingQueue<>();

    @Before
    public void connect() throws Exception {
        // Both pipe buffers hold 65536 bytes.
        PipedInputStream libraryIn = new PipedInputStream(1 << 16);
        PipedInputStream deviceIn = new PipedInputStream(1 << 16);
        device = new Touch7Device();
        device.getConnectedChangedEvent().addListener(args -> connectedChanges.add(args.isConnected));
        device.connect(libraryIn, new PipedOutputStream(deviceIn));
        // Connecting this stream to libraryIn is what lets the peer's bytes reach the library's
        // reader.
        toLibrary = new PipedOutputStream(libraryIn);
        standIn = new Touch7DeviceStandIn("\"Schiller T7 Test", "T7-0042", "soft07.02", "hw03", 50,
                deviceIn, toLibrary);
        standIn.start();
        // Setup fails unless a connected event of true arrives within 5 s of the peer starting.
        assertEquals(Boolean.TRUE, connectedChanges.poll(5, TimeUnit.SECONDS));
    }

    @After
    public void disconnect() {
        // Some tests have already disconnected, so disconnect is only called while still
        // connected.
        if (device.isConnected()) {
            device.disconnect();
        }
        standIn.stop();
    }

    @Test
    public void connectRaisesConnectedChangedOnHelloAndDisconnectClearsIt() throws Exception {
        assertTrue(device.isConnected());
        device.disconnect();
        assertEquals(Boolean.FALSE, connectedChanges.poll(5, TimeUnit.SECONDS));
        assertFalse(device.isConnected());
        device.disconnect(); // a second disconnect has nothing left to stop
        standIn.stop();
    }

    @Test
    public void disconnectRightAfterConnectEnds() throws Exception {
        // Fifty rounds of connect and disconnect on an empty input must all finish within 20 s.
        // The empty stream reaches end of input right away, so disconnect runs while the reader
        // may be ending on its own.
        CompletableFuture.runAsync(() -> {
            for (int i = 0; i < 50; i++) {
                Touch7Device quick = new Touch7Device();
                quick.connect(new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream());
                quick.disconnect();
            }
        }).get(20, TimeUnit.SECONDS);
    }

    @Test
    public void requestsTheDeviceDoesNotAnswerGiveNull() throws Exception {
        // With the peer stopped, nothing answers. Eight requests run on eight threads at once, and
        // each must come back null within 25 s of the wait for it.
        standIn.stop();
        ExecutorService callers = Executors.newFixedThreadPool(8);
        List<Supplier<Object>> requests = Arrays.asList(device::getCurrentTime, device::getDeviceInfo,
                device::getInterventions, () -> device.getRestingEcgs(standIn.interventionId()),
                device::getTrendDataFormat, device::getVitalDataFormat,
                () -> device.getPatientInfo("P-17"), () -> device.getVisitInfo("V-1"));
        List<CompletableFuture<Object>> answers = new ArrayList<>();
        for (Supplier<Object> request : requests) {
            answers.add(CompletableFuture.supplyAsync(request, callers));
        }
        for (CompletableFuture<Object> answer : answers) {
            assertNull(answer.get(25, TimeUnit.SECONDS));
        }
        callers.shutdown();
    }

    @Test
    public void aLateReplyNobodyWaitsForDoesNotHoldUpLaterRequests() throws Exception {
        // A reply frame that no request asked for is written straight into the library's input.
        // 200 ms later a time request must still get its answer within 5 s.
        toLibrary.write(new ProtocolHandler().serialize(new GetDeviceInformationMessage()));
        Thread.sleep(200);
        assertNotNull(device.getCurrentTimeAsync().get(5, TimeUnit.SECONDS));
    }

    @Test
    public void deviceInformationComesFromTheDevice() {
        Touch7Info info = device.getDeviceInfo();
        assertEquals("\"Schiller T7 Test", info.name);
        assertEquals("T7-0042", info.serialNumber);
        assertEquals("soft07.02", info.versionSoftware);
        assertEquals("hw03", info.versionHardware);
    }

    @Test
    public void currentTimeIsTheDeviceClock() throws Exception {
        // The device clock must be within one second of the host clock on either side of the
        // request.
        long before = System.currentTimeMillis() - 1000;
        Calendar time = device.getCurrentTimeAsync().get(15, TimeUnit.SECONDS);
        assertTrue(time.getTimeInMillis() >= before);
        assertTrue(time.getTimeInMillis() <= System.currentTimeMillis() + 1000);
    }

    @Test
    public void interventionsListTheDevicesIntervention() {
        List<Intervention> interventions = device.getInterventions();
        assertEquals(1, interventions.size());
        assertEquals(standIn.interventionId(), interventions.get(0).getId());
    }

    @Test
    public void patientSetIsWhatALaterGetReturns() {
        Patient patient = new Patient();
        patient.id = "P-17";
        patient.name = "Rossi";
        patient.firstName = "Anna";
        patient.age = 54;
        patient.gender = Patient.Gender.Female;
        // Setting the patient must succeed. Reading it back by intervention id returns the same
        // fields, and the type, which was never set, comes back as Adult.
        assertTrue(device.setPatientInfo(patient));

        Patient read = device.getPatientInfo(standIn.interventionId());
        assertEquals("P-17", read.id);
        assertEquals("Rossi", read.name);
        assertEquals("Anna", read.firstName);
        assertEquals(54, read.age);
        assertEquals(Patient.Gender.Female, read.gender);
        assertEquals(Patient.Type.Adult, read.type);
    }

    @Test
    public void visitSetIsWhatALaterGetReturns() {
        Visit visit = new Visit();
        visit.id = "V-2026-12";
        assertTrue(device.setVisitInfo(visit));
        assertEquals("V-2026-12", device.getVisitInfo(standIn.interventionId()).id);
    }

    @Test
    public void eventsOfAnInterventionAreFormattedByTheDefinitions() throws Exception {
        // The definitions file path is relative to the working directory. Fifteen ticks give the
        // peer's HR time to trigger its alarm.
        assertTrue(Touch7Device.initEventDefinitions("src/main/assets/EventFormatDefinition.json"));
        waitForTicks(15); // the stand-in's HR passes its alarm limit on the way up

        Collection<Event> events = device.getEvents(standIn.interventionId());
        assertFalse(events.isEmpty());
        Event first = events.iterator().next();
        assertEquals("Alarm", first.getEventDefinition().name);
        assertEquals("Emergence: HR high", first.getContentElement("Text").value);
    }

    @Test
    public void trendFormatsAndTrendDataAreScaledAndNamed() throws Exception {
        Collection<TrendFormat> formats = device.getTrendDataFormat();
        assertEquals(5, formats.size());
        // Five formats come back. SPO2 is id 1201 with unit "%".
        TrendFormat spo2 = formats.stream().filter(f -> f.trendId == 1201).findFirst().get();
        assertEquals("SPO2", spo2.trendName);
        assertEquals("%", spo2.unit);

        Collection<TrendData> data = device.getTrendData(standIn.interventionId());
        assertFalse(data.isEmpty());
        TrendRecord hr = data.iterator().next().trendRecords.get(0);
        assertEquals("HR", hr.trendName);
        // HR keeps its raw device value, while SpO2's value is the device value divided by ten, so
        // 975 becomes 97.5.
        assertEquals(hr.deviceValue, hr.value, 0.0);
        TrendRecord spo2Record = data.iterator().next().trendRecords.get(1);
        assertEquals(spo2Record.deviceValue / 10.0, spo2Record.value, 1e-9);
    }

    @Test
    public void vitalFormatsAndVitalDataComeFromTheDevice() {
        assertEquals(5, device.getVitalDataFormat().size());
        Collection<TrendData> data = device.getVitalData(standIn.interventionId());
        assertFalse(data.isEmpty());
        assertEquals(standIn.interventionId(), data.iterator().next().interventionId);
        // The vital records are ordered, and the third one is "NIBP Sys".
        assertEquals("NIBP Sys", data.iterator().next().trendRecords.get(2).trendName);
    }

    @Test
    public void storedEcgsListAndOneRestingEcgIsFetched() {
        Collection<RestingEcgInfo> ecgs = device.getRestingEcgs(standIn.interventionId());
        assertEquals(1, ecgs.size());
        RestingEcgInfo info = ecgs.iterator().next();
        assertTrue(info.getInfo().startsWith("Resting ECG, HR"));

        // The HL7 bytes read as ASCII text start with an "MSH|" segment and name the intervention.
        byte[] ecg = device.getRestingEcg(info, EcgFormat.HL7);
        String text = new String(ecg, StandardCharsets.US_ASCII);
        assertTrue(text.startsWith("MSH|"));
        assertTrue(text.contains(standIn.interventionId()));
    }

    @Test
    public void trendPushStartsAndStops() throws Exception {
        BlockingQueue<TrendData> pushed = new LinkedBlockingQueue<>();
        device.getEventPushTrends().addListener(args -> pushed.add(args.trendData));
        // Each push test follows the same pattern: start must return Success, the first pushed
        // item arrives within the poll timeout, and after stop the peer reports that it has
        // stopped pushing that message type.
        assertEquals(ResponseStatus.Success, device.startPushTrends());
        assertEquals("HR", pushed.poll(5, TimeUnit.SECONDS).trendRecords.get(0).trendName);
        assertEquals(ResponseStatus.Success, device.stopPushTrends());
        assertFalse(standIn.isPushing(MessageId.TrendData));
    }

    @Test
    public void vitalPushStartsAndStops() throws Exception {
        BlockingQueue<TrendData> pushed = new LinkedBlockingQueue<>();
        device.getEventPushVitalData().addListener(args -> pushed.add(args.trendData));
        assertEquals(ResponseStatus.Success, device.startPushVitals());
        assertEquals(5, pushed.poll(5, TimeUnit.SECONDS).trendRecords.size());
        assertEquals(ResponseStatus.Success, device.stopPushVitals());
        assertFalse(standIn.isPushing(MessageId.VitalData));
    }

    @Test
    public void wavePushStartsAndStops() throws Exception {
        BlockingQueue<WaveData> pushed = new LinkedBlockingQueue<>();
        device.getEventPushWaveData().addListener(args -> pushed.add(args.waveData));
        assertEquals(ResponseStatus.Success, device.startPushWaveData());
        WaveData wave = pushed.poll(5, TimeUnit.SECONDS);
        // A pushed wave holds 64 EcgII samples and 16 Co2 samples.
        assertEquals(64, wave.getSamples(WaveSampleType.EcgII).getSampleCount());
        assertEquals(16, wave.getSamples(WaveSampleType.Co2).getSampleCount());
        assertEquals(ResponseStatus.Success, device.stopPushWaveData());
        assertFalse(standIn.isPushing(MessageId.WaveData));
    }

    @Test
    public void eventPushStartsAndStops() throws Exception {
        assertTrue(Touch7Device.initEventDefinitions("src/main/assets/EventFormatDefinition.json"));
        BlockingQueue<Event> pushed = new LinkedBlockingQueue<>();
        device.getEventPushEvent().addListener(args -> pushed.add(args.event));
        assertEquals(ResponseStatus.Success, device.startPushEvents());
        // Events can take longer than the other pushes, so this poll allows 10 s.
        Event event = pushed.poll(10, TimeUnit.SECONDS);
        assertEquals(Touch7DeviceStandIn.ALARM_EVENT_TAG, event.getTag());
        assertTrue(((String) event.getContentElement("Text").value).endsWith("HR high"));
        assertEquals(ResponseStatus.Success, device.stopPushEvents());
        assertFalse(standIn.isPushing(MessageId.SEMAEventData));
    }

    @Test
    public void requestsAreRefusedWhileNotConnected() {
        // Once disconnected, a query returns null and a push command returns GeneralError.
        device.disconnect();
        assertNull(device.getEvents(standIn.interventionId()));
        assertEquals(ResponseStatus.GeneralError, device.stopPushTrends());
    }

    @Test
    public void emptyInterventionIdIsRejectedBeforeSending() {
        // Empty or null intervention ids give null, including an ECG info whose id is empty.
        assertNull(device.getEvents(""));
        assertNull(device.getTrendData(null));
        assertNull(device.getVitalData(""));
        assertNull(device.getRestingEcgs(""));
        assertNull(device.getRestingEcg(new RestingEcgInfo("", Calendar.getInstance(), ""), EcgFormat.PDF));
    }

    @Test
    public void chunkedRepliesArePutBackTogether() throws Exception {
        waitForTicks(10); // 10 records of 25 bytes need three chunks
        Collection<TrendData> data = device.getTrendData(standIn.interventionId());
        assertTrue(data.size() >= 10);
        List<TrendData> rows = new ArrayList<>(data);
        // The stand-in keeps ticking, so the last row is compared with the record at its index.
        assertEquals(standIn.measured(rows.size() - 1, 1000), rows.get(rows.size() - 1).trendRecords.get(0).deviceValue);
    }

    @Test
    public void softwareVersionOverridesTheScaleExponent() {
        List<TrendFormat> formats = Arrays.asList(new TrendFormat(1201, 0, 1), new TrendFormat(1206, 0, 1));
        // The lists are changed in place. Software "soft06.01" leaves 1201 at exponent 0 and sets
        // 1206 to -1, while "soft07.00" sets 1201 to -1.
        device.setTrendFormats(formats, new Touch7Info("s", "n", "soft06.01", "h"));
        assertEquals(0, formats.get(0).scaleExponent);
        assertEquals(-1, formats.get(1).scaleExponent);

        device.setTrendFormats(formats, new Touch7Info("s", "n", "soft07.00", "h"));
        assertEquals(-1, formats.get(0).scaleExponent);

        List<TrendFormat> old = Arrays.asList(new TrendFormat(1206, 0, 1));
        // For vital formats with the version "SOFT06.01", the exponent of 1206 stays 0.
        device.setVitalFormats(old, new Touch7Info("s", "n", "SOFT06.01", "h"));
        assertEquals(0, old.get(0).scaleExponent);
    }

    @Test
    public void vitalDataRequestCarriesTheSameHeaderFieldsAsTheTrendDataRequest() throws Exception {
        // Two requests with the same intervention and count must produce identical header bytes.
        assertArrayEquals(new TrendDataMessage("INT-1", 3).getHeader().headerData,
                new VitalDataMessage("INT-1", 3).getHeader().headerData);
    }

    @Test
    public void shortsPrintAsFourHexDigitsAndAnEventWithoutContentHasNoElements() {
        // A short prints as exactly four hex digits: 0x1234 gives "1234".
        assertEquals("1234", StringUtils.toHexString((short) 0x1234));
        assertTrue(new Event().getContentElements().isEmpty());
    }

    @Test
    public void framesSplitAcrossReadsAreJoined() throws Exception {
        ProtocolHandler sender = new ProtocolHandler();
        byte[] frame = sender.serialize(new GetDeviceInformationMessage());
        ProtocolHandler receiver = new ProtocolHandler();
        List<DefigardMessage> received = new ArrayList<>();
        // Collects every message the receiver decodes, so the count shows what was skipped as well
        // as what was joined.
        receiver.getEventMessageReceived().addListener(args -> received.add(args.getMessage()));

        receiver.addData(new byte[] {0x01, 0x02}); // noise before the frame is skipped
        // a frame start whose header names trailer type 7, which does not exist, is skipped too
        receiver.addData(new byte[] {(byte) 0xBA, (byte) 0xA8, 0, 0, 0x1C, 0});
        // Feeding one byte per call forces the receiver to keep its partial-frame state between
        // calls. Only the real frame may come out, after the noise and the bad header are skipped.
        for (byte b : frame) {
            receiver.addData(new byte[] {b});
        }
        assertEquals(1, received.size());
        assertEquals(MessageId.GetDeviceInformation, received.get(0).getMessageId());
    }

    private void waitForTicks(int ticks) throws InterruptedException {
        // Sleeps for the given number of peer ticks plus a 100 ms margin.
        Thread.sleep(ticks * standIn.tickMillis + 100);
    }
}
