/*
 * Runs ModernMainActivity end to end under Robolectric. Each test gets a fresh
 * MonitorServerStandIn, bound services and an activity that has been through setup, and checks
 * screen texts, toasts and what the server recorded. Tests that need the device call connect,
 * which bonds a device, attaches a Touch7DeviceStandIn at the given tick, clicks Connect and waits
 * until the serial shows. Replies arrive on other threads, so waits go through AppHarness.waitFor,
 * which runs the main looper with the real clock.
 */
package com.sdk.defigard.demoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.MonitorServerStandIn;
import standin.Touch7DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class ModernMainActivityTest {
    private MonitorServerStandIn server;
    private Touch7DeviceStandIn standIn;
    private ActivityController<ModernMainActivity> controller;
    private ModernMainActivity activity;

    @Before
    public void open() throws Exception {
        // Each test gets its own server, and close stops it.
        server = new MonitorServerStandIn(MonitorServerStandIn.HTTP_PORT);
        AppHarness.bindServices(RuntimeEnvironment.getApplication());
        // setup runs create, start and resume. The idle then drains what onCreate posted.
        controller = Robolectric.buildActivity(ModernMainActivity.class).setup();
        activity = controller.get();
        shadowOf(activity.getMainLooper()).idle();
    }

    @After
    public void close() throws Exception {
        controller.pause().stop().destroy();
        // standIn stays null in tests that never attach a device.
        if (standIn != null) {
            standIn.stop();
        }
        server.stop();
    }

    @Test
    public void mainScreenOpensDisconnected() {
        assertEquals(View.GONE, activity.findViewById(R.id.device_info_card).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.actions_card).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.status_indicators_card).getVisibility());
        assertEquals("Not connected", text(R.id.connection_status_text));
        assertEquals("Connect Device", text(R.id.connect_device_button));
    }

    @Test
    public void connectShowsWhatTheDeviceReports() throws Exception {
        connect();
        assertEquals("Connected to " + AppHarness.DEVICE_NAME, text(R.id.connection_status_text));
        assertEquals(AppHarness.DEVICE_NAME, text(R.id.device_name_value));
        assertEquals(AppHarness.SERIAL, text(R.id.serial_number_value));
        assertEquals("soft07.02", text(R.id.software_version_value));
        assertEquals("hw03", text(R.id.hardware_version_value));
        assertEquals("Disconnect", text(R.id.connect_device_button));
        // the connector's toast message, posted once its link thread has seen the Hello
        AppHarness.waitFor(() -> ShadowToast.showedToast("Connected"), 5000);
    }

    @Test
    public void disconnectClearsTheDeviceCard() throws Exception {
        connect();
        // The same button toggles. Once connected its text reads Disconnect, so a second click
        // drops the link.
        activity.findViewById(R.id.connect_device_button).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("Not connected", text(R.id.connection_status_text));
        assertEquals("--", text(R.id.serial_number_value));
        assertEquals(View.GONE, activity.findViewById(R.id.device_info_card).getVisibility());
    }

    @Test
    public void interventionsShowWhatTheDeviceReturns() throws Exception {
        connect();
        activity.findViewById(R.id.get_interventions_button).performClick();
        AppHarness.waitFor(() -> toast().startsWith("Interventions"), 10000);
        // The exact match holds only if the device reports a single intervention, the one whose id
        // interventionId returns.
        assertEquals("Interventions: " + standIn.interventionId(), toast());
    }

    @Test
    public void vitalsShowWhatTheDeviceReturns() throws Exception {
        connect();
        activity.findViewById(R.id.get_vitals_button).performClick();
        AppHarness.waitFor(() -> toast().startsWith("Vitals"), 10000);
        // The newest vital set must begin with HR and must also contain an SPO2 reading in %.
        assertTrue(toast(), toast().startsWith("Vitals: HR "));
        assertTrue(toast(), toast().contains("SPO2 ") && toast().contains(" %"));
    }

    @Test
    public void startStreamingPutsVitalWaveAndAlarmLinesOnTheServer() throws Exception {
        connect();
        activity.findViewById(R.id.start_streaming_button).performClick();
        // Lines keyed vital, EcgII and alarm must all reach the server within 20 s.
        AppHarness.waitFor(() -> hasLine("\"Key\":\"vital\"") && hasLine("\"Key\":\"EcgII\"")
                && hasLine("\"Key\":\"alarm\""), 20000);
        assertTrue(hasLine("\"SerialNumber\":\"" + AppHarness.SERIAL + "\""));
        // The server records a status as its id for the serial followed by ":online".
        assertTrue(server.statuses().contains(server.idOf(AppHarness.SERIAL) + ":online"));
    }

    @Test
    public void quickActionsOpenTheOptionsMenuAndItsItemsWork() {
        // The floating button opens the toolbar's overflow menu. The items are then clicked
        // through the shadow.
        activity.findViewById(R.id.fab_quick_actions).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).isOverflowMenuShowing());

        shadowOf(activity).clickMenuItem(R.id.menu_auto_start_diagnostics);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AutoStartDiagnosticActivity.class.getName(), started.getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.menu_auto_start_settings);
        assertEquals("DGT7 Auto-Start Setup", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void noPairedDeviceGivesAToast() {
        AppHarness.bondDevice();
        // bondDevice enables Bluetooth and grants the permissions, then the bonded set is emptied,
        // so connectToPairedDevice finds no match.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setBondedDevices(java.util.Collections.emptySet());
        activity.findViewById(R.id.connect_device_button).performClick();
        // The toast is shown during the click itself, so no wait is needed.
        assertEquals("No paired Touch7 device", toast());
        assertEquals("Not connected", text(R.id.connection_status_text));
    }

    @Test
    public void theLinkDropsAndComesBackAndStreamingResumes() throws Exception {
        BluetoothDevice device = connect();
        activity.findViewById(R.id.start_streaming_button).performClick();
        AppHarness.waitFor(() -> hasLine("\"Key\":\"vital\""), 10000);
        standIn.stop();
        // the device goes away: the socket every caller shares is closed
        device.createRfcommSocketToServiceRecord(java.util.UUID.fromString(
                schiller.sdk.defigard.touch7.Touch7Device.TOUCH7_SERVICE_UUID)).close();
        // The drop shows once STATE_NONE reaches onStateChange and the activity switches to the
        // disconnected screen.
        AppHarness.waitFor(() -> "Not connected".equals(text(R.id.connection_status_text)), 10000);

        // A fresh device is put behind the next socket. The test never clicks Connect again, so
        // the app must reconnect by itself within 40 s.
        standIn = AppHarness.attachDevice(device, 50);
        AppHarness.waitFor(() -> ("Connected to " + AppHarness.DEVICE_NAME).equals(text(R.id.connection_status_text)), 40000);
        assertEquals(AppHarness.SERIAL, text(R.id.serial_number_value));

        // the connector asks the screen's fragment to restart streaming once the link is stable
        int before = server.lines().size();
        // Only lines after the reconnect count, so an EcgII line from before the drop cannot
        // satisfy the wait.
        AppHarness.waitFor(() -> server.lines().subList(before, server.lines().size()).stream()
                .anyMatch(line -> line.contains("\"Key\":\"EcgII\"")), 20000);
    }

    @Test
    public void aStreamingLinkStaysUpPastTheSilentLinkTimeout() throws Exception {
        connect(1000);   // the device's own pace: a trend, vital and wave push a second
        activity.findViewById(R.id.start_streaming_button).performClick();
        AppHarness.waitFor(() -> hasLine("\"Key\":\"vital\""), 10000);
        assertTheLinkOutlastsTheSilentLinkTimeout();
        int before = server.lines().size();
        // New lines after the 130 s show that the stream itself still flows, not just the status
        // text.
        AppHarness.waitFor(() -> server.lines().size() > before, 5000);
    }

    @Test
    public void anIdleLinkStaysUpPastTheSilentLinkTimeout() throws Exception {
        connect();   // nothing is streamed, so the device sends nothing by itself
        assertTheLinkOutlastsTheSilentLinkTimeout();
    }

    /**
     * After 130 s, past the connector's probe of a link silent for 120 s, the link is up and was
     * never reported offline.
     */
    private void assertTheLinkOutlastsTheSilentLinkTimeout() throws Exception {
        // waitFor sleeps in real time, so the test takes over two minutes. The 135 s bound only
        // guards the loop.
        long end = System.currentTimeMillis() + 130000;
        AppHarness.waitFor(() -> System.currentTimeMillis() > end, 135000);

        assertEquals("Connected to " + AppHarness.DEVICE_NAME, text(R.id.connection_status_text));
        // A link that had been dropped would have left an offline status for this serial.
        assertFalse(server.statuses().contains(server.idOf(AppHarness.SERIAL) + ":offline"));
    }

    @Test
    public void aDeviceThatGreetsLateIsWaitedFor() throws Exception {
        // The device stays silent until start is called, so Connect is clicked against a socket
        // that has said nothing yet.
        standIn = AppHarness.deviceOnNextSocket(AppHarness.bondDevice(), 50);
        activity.findViewById(R.id.connect_device_button).performClick();
        long hello = System.currentTimeMillis() + 6000;   // within the connector's 10 s, past its 5 s check
        AppHarness.waitFor(() -> System.currentTimeMillis() > hello, 7000);
        standIn.start();
        AppHarness.waitFor(() -> AppHarness.SERIAL.equals(text(R.id.serial_number_value)), 15000);
    }

    private BluetoothDevice connect() throws Exception {
        return connect(50);
    }

    private BluetoothDevice connect(long tickMillis) throws Exception {
        BluetoothDevice device = AppHarness.bondDevice();
        standIn = AppHarness.attachDevice(device, tickMillis);
        activity.findViewById(R.id.connect_device_button).performClick();
        // The serial shows only once readDevice has finished, which marks the end of a connect.
        AppHarness.waitFor(() -> AppHarness.SERIAL.equals(text(R.id.serial_number_value)), 15000);
        return device;
    }

    private boolean hasLine(String part) {
        return server.lines().stream().anyMatch(line -> line.contains(part));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * getTextOfLatestToast is null before any toast. Returning "" lets callers use startsWith
     * without a null check.
     */
    private static String toast() {
        CharSequence text = ShadowToast.getTextOfLatestToast();
        return text == null ? "" : text.toString();
    }
}
