/*
 * Checks that DataStreamingService forwards device data to a MonitorServerStandIn. Before each
 * test the service registers a Touch7Info, waits for the server's single online status, and stores
 * trend formats for ids 1000 and 1201. Tests then feed trend, wave and event data and read back
 * the JSON lines the server received, selected by their "Key" field. Network loss is played
 * through the ConnectivityManager callback the service registers, and server outages through
 * goDown and comeBack. waitFor advances both real time and main-looper time, because retries are
 * scheduled on the looper while the sockets work on other threads.
 */
package com.sdk.defigard.demoapp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

import schiller.sdk.defigard.touch7.Event;
import schiller.sdk.defigard.touch7.Touch7Info;
import schiller.sdk.defigard.touch7.TrendData;
import schiller.sdk.defigard.touch7.TrendFormat;
import schiller.sdk.defigard.touch7.TrendRecord;
import schiller.sdk.defigard.touch7.WaveData;
import schiller.sdk.defigard.touch7.WaveSample;
import schiller.sdk.defigard.touch7.WaveSampleType;
import schiller.sdk.defigard.touch7.WaveSamples;
import standin.MonitorServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class DataStreamingServiceTest {
    private static final String SERIAL = "T7-0042";
    private MonitorServerStandIn server;
    /**
     * Rebuilt for each test, so buffers and alarm state never carry over from one test to the
     * next.
     */
    private DataStreamingService service;

    @Before
    public void register() throws Exception {
        server = new MonitorServerStandIn(MonitorServerStandIn.HTTP_PORT);
        service = new DataStreamingService(RuntimeEnvironment.getApplication());
        service.initializeWithDeviceInfo(new Touch7Info(SERIAL, "\"Schiller T7 Test", "soft07.02", "hw03"));
        // Registration is done only when the service reports its node connected and the server
        // holds exactly one status line.
        waitFor(() -> service.isNodeConnected() && server.statuses().size() == 1);
        TrendFormat hr = new TrendFormat(1000, 0, 1);
        hr.unit = "bpm";
        // The second argument is the scale exponent, as softwareVersionOverridesTheScaleExponent
        // shows. SpO2 is stored with -1 and HR with 0. Id 1300 gets no stored format at all.
        TrendFormat spo2 = new TrendFormat(1201, -1, 1);
        spo2.unit = "%";
        service.storeTrendFormats(Arrays.asList(hr, spo2));
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void deviceDataReachesTheServer() throws Exception {
        String id = server.idOf(SERIAL);
        assertEquals(Collections.singletonList(id + ":online"), server.statuses());

        service.processTrendData(trend(record(1000, "HR", 72), record(1201, "SPO2", 97.5)));
        service.processWaveData(wave(64));
        service.processEventData(alarm("Emergence: HR high"));
        // Waits for the alarm line and then reads the vital and wave lines that were sent before
        // it.
        waitFor(() -> lines("alarm").size() == 1);

        JsonObject vital = lines("vital").get(0);
        assertEquals(SERIAL, vital.get("SerialNumber").getAsString());
        assertEquals("HR", vital.getAsJsonArray("Value").get(0).getAsJsonObject().get("TrendName").getAsString());
        assertEquals(97.5, vital.getAsJsonArray("Value").get(1).getAsJsonObject().get("Value").getAsDouble(), 0);
        // Every wave type arrives as its own line keyed by the type's name, one line per wave
        // packet.
        for (WaveSampleType type : WaveSampleType.values()) {
            assertEquals(type.name(), 1, lines(type.name()).size());
        }
        assertEquals("Emergence: HR high", lines("alarm").get(0).getAsJsonObject("Value").get("data").getAsString());
        // The data connection opens with the plain line "deviceSocket" before any JSON line.
        assertEquals("deviceSocket", server.lines().get(0));

        service.updateDeviceStatus(false);
        waitFor(() -> server.statuses().size() == 2);
        assertEquals(id + ":offline", server.statuses().get(1));
    }

    @Test
    public void alarmsAreDeduplicated() throws Exception {
        // The existing comments trace each step. Alarm keys ignore the "Emergence:" and "Switching
        // OFF:" prefixes, so only three of the six texts are sent, in input order.
        service.processEventData(alarm("Switching OFF: SpO2 low")); // never active: not sent
        service.processEventData(alarm("Emergence: HR high"));
        service.processEventData(alarm("HR high"));                 // same key, within the cooldown
        service.processEventData(alarm("Switching OFF: HR high"));
        service.processEventData(alarm("Switching OFF: HR high"));  // no longer active
        service.processEventData(alarm("HR high"));                 // active again after the OFF
        waitFor(() -> lines("alarm").size() >= 3);
        // The extra 300 ms gives a wrongly sent fourth line time to arrive before the exact list
        // is compared.
        Thread.sleep(300);

        List<String> sent = lines("alarm").stream()
                .map(line -> line.getAsJsonObject("Value").get("data").getAsString()).collect(Collectors.toList());
        assertEquals(Arrays.asList("Emergence: HR high", "Switching OFF: HR high", "HR high"), sent);
    }

    @Test
    public void recordsWithoutAStoredFormatAreSkipped() throws Exception {
        // A batch whose only record has no stored format sends no vital line. In the mixed batch
        // only the HR record survives, so the single line holds one value.
        service.processTrendData(trend(record(1300, "NIBP Sys", 120)));
        service.processTrendData(trend(record(1300, "NIBP Sys", 121), record(1000, "HR", 80)));
        waitFor(() -> lines("vital").size() == 1);
        assertEquals(1, lines("vital").get(0).getAsJsonArray("Value").size());
        assertEquals("HR", lines("vital").get(0).getAsJsonArray("Value").get(0).getAsJsonObject().get("TrendName").getAsString());
    }

    @Test
    public void spo2IsRescaledAndEcgAndCo2AreDownsampled() throws Exception {
        // wave(64) gives types whose value is below 4 sixty-four samples and the other types
        // sixteen each.
        service.processWaveData(wave(64));
        waitFor(() -> lines("Co2").size() == 1 && lines("Spo2").size() == 1 && lines("EcgI").size() == 1);

        List<String> spo2 = Arrays.asList(lines("Spo2").get(0).get("Value").getAsString().split(","));
        // The SpO2 samples alternate between 0 and -16384: raw 0 becomes "100" and raw -16384
        // becomes "50".
        assertEquals(16, spo2.size());
        assertEquals("100", spo2.get(0));   // raw 0
        assertEquals("50", spo2.get(1));    // raw -16384
        String[] ecg = lines("EcgI").get(0).get("Value").getAsString().split(",");
        // The 64 ECG samples come out as 35 values that keep both the first (0) and the last (63 ×
        // 10 = 630). The Co2 line carries 16 values.
        assertEquals(35, ecg.length);
        assertEquals("0", ecg[0]);
        assertEquals(String.valueOf(63 * 10), ecg[34]);
        assertEquals(16, lines("Co2").get(0).get("Value").getAsString().split(",").length);
    }

    @Test
    public void dataIsBufferedWhileTheNetworkIsDownAndSentWhenItReturns() throws Exception {
        ConnectivityManager.NetworkCallback callback = networkCallback();
        ConnectivityManager connectivity = connectivity();
        // Losing the active network makes the service hold data instead of sending it. 300 ms
        // later neither the vital line nor the alarm line has reached the server.
        callback.onLost(connectivity.getActiveNetwork());

        service.processTrendData(trend(record(1000, "HR", 66)));
        service.processEventData(alarm("Emergence: Apnea"));
        Thread.sleep(300);
        assertTrue(lines("vital").isEmpty());
        assertTrue(lines("alarm").isEmpty());

        callback.onAvailable(connectivity.getActiveNetwork());
        waitFor(() -> lines("vital").size() == 1 && lines("alarm").size() == 1);
        // After the network returns, the buffered items arrive and the server counts exactly one
        // open data connection.
        waitFor(() -> server.dataConnections() == 1); // the reconnect closed the link it replaced
        assertEquals(66, lines("vital").get(0).getAsJsonArray("Value").get(0).getAsJsonObject().get("Value").getAsDouble(), 0);
    }

    @Test
    public void losingOneOfTwoNetworksKeepsDataFlowingOverTheOther() throws Exception {
        ConnectivityManager.NetworkCallback callback = networkCallback();
        callback.onLost(ShadowNetwork.newInstance(7)); // say WiFi goes while the active network stays

        // The record is sent again on every poll, so the condition holds as soon as any one of
        // them gets through over the remaining network.
        waitFor(() -> {
            service.processTrendData(trend(record(1000, "HR", 70)));
            return !lines("vital").isEmpty();
        });
    }

    @Test
    public void anItemWhoseWriteFailsIsSentAgainAfterTheReconnect() throws Exception {
        server.goDown(); // the server restarts: the app's sockets are cut
        server.comeBack();
        // Four heart rates from 60 to 63 go out 300 ms apart. The check below accepts the loss of
        // the first one but needs the last three.
        for (int hr = 60; hr < 64; hr++) {
            service.processTrendData(trend(record(1000, "HR", hr)));
            Thread.sleep(300);
        }
        // the first write after the cut may still go into the dead socket; every later one arrives
        waitFor(() -> heartRates().containsAll(Arrays.asList(61.0, 62.0, 63.0)));
    }

    @Test
    public void dataBufferedWhileTheServerIsDownIsSentOnceARetryReachesIt() throws Exception {
        ConnectivityManager.NetworkCallback callback = networkCallback();
        ConnectivityManager connectivity = connectivity();
        callback.onLost(connectivity.getActiveNetwork());
        server.goDown();
        service.processTrendData(trend(record(1000, "HR", 58)));

        // The network comes back while the server is still down, so the service's first sends
        // fail. The server returns 2.5 s later and a later retry must deliver the buffered 58.
        callback.onAvailable(connectivity.getActiveNetwork()); // the internet is back, the server not yet
        Thread.sleep(2500);
        server.comeBack();
        waitFor(() -> heartRates().contains(58.0));
    }

    @Test
    public void registrationErrorIsReportedToTheCallback() throws Exception {
        // With the server stopped, registration must fail and call onError exactly once.
        server.stop();
        List<String> errors = Collections.synchronizedList(new ArrayList<>());
        new com.sdk.defigard.demoapp.network.NodeServerClient(RuntimeEnvironment.getApplication())
                .registerDevice("n", "s", "h", "v", "3.5.0", new com.sdk.defigard.demoapp.network.NodeServerClient.RegisterCallback() {
                    @Override
                    public void onSuccess(com.sdk.defigard.demoapp.network.NodeServerClient.RegisterResponse response) {
                    }

                    @Override
                    public void onError(String error) {
                        errors.add(error);
                    }
                });
        waitFor(() -> errors.size() == 1);
        // A new server is started so that the @After method has a running server to stop.
        server = new MonitorServerStandIn(MonitorServerStandIn.HTTP_PORT);
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Waits until the service has registered its network callback, then waits 500 ms more before
     * returning the first callback registered.
     */
    private ConnectivityManager.NetworkCallback networkCallback() throws InterruptedException {
        ConnectivityManager connectivity = connectivity();
        waitFor(() -> !shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        Thread.sleep(500); // the first reachability check has settled
        return shadowOf(connectivity).getNetworkCallbacks().iterator().next();
    }

    /**
     * Reads the value of the first record in each vital line, in arrival order.
     */
    private List<Double> heartRates() {
        return lines("vital").stream()
                .map(line -> line.getAsJsonArray("Value").get(0).getAsJsonObject().get("Value").getAsDouble())
                .collect(Collectors.toList());
    }

    /**
     * Only lines starting with "{" are parsed, so plain lines such as "deviceSocket" are skipped.
     */
    private List<JsonObject> lines(String key) {
        List<JsonObject> found = new ArrayList<>();
        for (String line : server.lines()) {
            if (line.startsWith("{")) {
                JsonObject json = JsonParser.parseString(line).getAsJsonObject();
                if (key.equals(json.get("Key").getAsString())) {
                    found.add(json);
                }
            }
        }
        return found;
    }

    private static TrendRecord record(int id, String name, double value) {
        TrendRecord record = new TrendRecord();
        record.trendId = id;
        record.trendName = name;
        record.value = value;
        // The device value is the measured value cut to an int, so 97.5 gives 97.
        record.deviceValue = (int) value;
        return record;
    }

    private static TrendData trend(TrendRecord... records) {
        // Uses intervention "INT-1" and the current time, and copies the records into a mutable
        // list.
        return new TrendData("INT-1", Calendar.getInstance(), new ArrayList<>(Arrays.asList(records)));
    }

    /** ECG leads count up in steps of 10; SpO2 alternates 0 and -16384. */
    private static WaveData wave(int count) {
        Map<WaveSampleType, WaveSamples> curves = new HashMap<>();
        for (WaveSampleType type : WaveSampleType.values()) {
            // Types whose value is below 4 get the full count; the others get a quarter of it, so
            // 64 gives 16.
            int n = type.value < 4 ? count : count / 4;
            List<WaveSample> samples = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                samples.add(new WaveSample(type == WaveSampleType.Spo2 ? (i % 2) * -16384 : i * 10));
            }
            curves.put(type, new WaveSamples(type, samples));
        }
        return new WaveData(268435472, 0, count, curves);
    }

    private static Event alarm(String text) {
        // An event with tag 0x0101 whose payload is the alarm text as bytes, which is how the
        // service reads an alarm's text.
        Event event = new Event();
        event.setTag(0x0101);
        event.setEventTime(Calendar.getInstance());
        event.setPayload(text.getBytes());
        return event;
    }

    /**
     * Fails after 15 s of real time. Each round advances the main looper by 20 ms and also sleeps
     * 20 ms, so both looper-scheduled retries and background sends can make progress.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertFalse("condition not met in time", System.currentTimeMillis() > end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // retries run on the main looper
            Thread.sleep(20);
        }
    }
}
