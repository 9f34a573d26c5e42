/*
 * Drives the app's boot receiver, auto-start service, diagnostics screen, streaming foreground
 * service, Bluetooth background service, device-owner setup, foreground keeper and
 * connection-stability manager through broadcasts, service and activity controllers and the main
 * looper. Each test then reads Robolectric's shadow queues of notifications, alarms, started
 * activities and started services. Reading those queues consumes them, so a check sees only what
 * was queued since the last read. Tests that need a network start a MonitorServerStandIn on its
 * HTTP port and stop it in a finally block, so a failing assertion does not leave the port taken
 * for the next test.
 */
package com.sdk.defigard.demoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.UserManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import com.sdk.defigard.demoapp.services.DataStreamingService;

import schiller.sdk.defigard.touch7.Touch7Info;
import standin.MonitorServerStandIn;
import standin.Touch7DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * Fetched again before each test, so every test works on the application instance Robolectric
     * set up for that test.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void bootPostsTheNotificationAndSchedulesTheAlarm() {
        // Both the system boot action and the app's own test action must give the same result: one
        // notification and one alarm that launches the main screen.
        for (String action : Arrays.asList(Intent.ACTION_BOOT_COMPLETED, "com.sdk.defigard.demoapp.TEST_BOOT")) {
            NotificationManager notifications = app.getSystemService(NotificationManager.class);
            // Clearing the previous round's notification keeps the count at exactly one per
            // broadcast, so each action is checked on its own.
            notifications.cancelAll();
            app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
            // Broadcasts are only delivered when the main looper runs, so the looper is idled
            // before anything is checked.
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(action, 1, shadowOf(notifications).getAllNotifications().size());
            AlarmManager alarms = app.getSystemService(AlarmManager.class);
            // The alarm holds a PendingIntent, so it is unwrapped to its saved Intent to check the
            // target activity and the auto_start extra.
            Intent launch = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
            assertEquals(ModernMainActivity.class.getName(), launch.getComponent().getClassName());
            assertTrue(launch.getBooleanExtra("auto_start", false));
            // Cancelling the alarm means the next round's peekNextScheduledAlarm sees that round's
            // alarm rather than this one.
            alarms.cancel(shadowOf(alarms).peekNextScheduledAlarm().operation);
        }
    }

    @Test
    public void unknownBootActionDoesNothing() {
        // setClass delivers this action to BootReceiver directly, so the receiver does get it and
        // must ignore it: no notification and no alarm.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED + "_NOT").setClass(app, BootReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    @Test
    public void autoStartServiceOpensTheMainScreenAndStops() {
        // startCommand runs onStartCommand synchronously, so the activity launch and the stopSelf
        // call must both have happened by the time it returns.
        ServiceController<AutoStartService> controller = Robolectric.buildService(AutoStartService.class).create().startCommand(0, 1);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ModernMainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("auto_start", false));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void diagnosticsShowTheReportAndTheTestButtonReachesTheBootReceiver() {
        ActivityController<AutoStartDiagnosticActivity> controller = Robolectric.buildActivity(AutoStartDiagnosticActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The lookup relies on the screen's view order: the content root's first child is a
        // LinearLayout whose child 1 is a ScrollView holding the report text and whose child 2 is
        // the test button. Reordering those views breaks this lookup.
        LinearLayout layout = (LinearLayout) ((android.view.ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        String report = ((TextView) ((android.widget.ScrollView) layout.getChildAt(1)).getChildAt(0)).getText().toString();
        assertTrue(report, report.contains("Boot Receiver: ✓ DEFAULT"));
        assertTrue(report, report.contains("RECEIVE_BOOT_COMPLETED: ✓ DECLARED"));

        ((Button) layout.getChildAt(2)).performClick();
        // The click only sends a broadcast, so the looper must run before the boot receiver's
        // single notification appears.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }

    @Test
    public void disconnectBroadcastReportsOfflineToTheServer() throws Exception {
        MonitorServerStandIn server = new MonitorServerStandIn(MonitorServerStandIn.HTTP_PORT);
        try {
            // The streaming service is constructed directly rather than started as an Android
            // service, and initializing it registers the device so the server records a first
            // status.
            DataStreamingService streaming = new DataStreamingService(app);
            streaming.initializeWithDeviceInfo(new Touch7Info("T7-9", "\"Schiller T7 9", "soft07.02", "hw03"));
            AppHarness.waitFor(() -> server.statuses().size() == 1, 15000);
            // The foreground service is handed the already registered streaming instance, so its
            // disconnect action acts on the device the server knows.
            ServiceController<DataStreamForegroundService> controller =
                    Robolectric.buildService(DataStreamForegroundService.class).create().startCommand(0, 1);
            controller.get().setDataStreamingService(streaming);

            app.sendBroadcast(new Intent(DataStreamForegroundService.ACTION_DISCONNECT).setPackage(app.getPackageName()));
            // The disconnect goes out over the network, so the test waits up to 15 s for a second
            // status. That status must be the server's id for the serial followed by ":offline".
            AppHarness.waitFor(() -> server.statuses().size() == 2, 15000);
            assertEquals(server.idOf("T7-9") + ":offline", server.statuses().get(1));
            assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        } finally {
            server.stop();
        }
    }

    @Test
    public void backgroundServiceReconnectsThroughTheFragment() throws Exception {
        MonitorServerStandIn server = new MonitorServerStandIn(MonitorServerStandIn.HTTP_PORT);
        AppHarness.bindServices(app);
        // The background service comes from AppHarness.bindServices, so the activity and the
        // service it is told to manage are the ones the app binds together.
        ActivityController<ModernMainActivity> activity = Robolectric.buildActivity(ModernMainActivity.class).setup();
        Touch7DeviceStandIn standIn = AppHarness.attachDevice(AppHarness.bondDevice(), 50);
        try {
            startBackgroundManagement(AppHarness.backgroundService);
            // Waits up to 20 s of real time for the background notification to report the device
            // by name. The serial then shown on the main screen proves the fragment received the
            // device's information after the reconnect.
            AppHarness.waitFor(() -> ("Device Connected - " + AppHarness.DEVICE_NAME).equals(backgroundText()), 20000);
            assertEquals(AppHarness.SERIAL, ((TextView) activity.get().findViewById(R.id.serial_number_value)).getText().toString());
        } finally {
            // The activity is torn down first, while the device and the server are still running.
            activity.pause().stop().destroy();
            standIn.stop();
            server.stop();
        }
    }

    @Test
    public void backgroundServiceStopsAfterItsCap() {
        BluetoothBackgroundService service = startBackgroundManagement(
                Robolectric.buildService(BluetoothBackgroundService.class).create().get());
        assertNotNull(shadowOf(service).getLastForegroundNotification()); // started in the foreground by its action
        // Advancing the looper by 200 simulated seconds runs every scheduled retry. The text stays
        // at attempt 10, so the retries stop at ten within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(200));
        assertEquals("Reconnecting... (Attempt 10)", backgroundText());
    }

    @Test
    public void stopReconnectionAndBluetoothOffStopTheAttemptsAndBluetoothOnRestartsThem() {
        BluetoothBackgroundService service = startBackgroundManagement(
                Robolectric.buildService(BluetoothBackgroundService.class).create().get());
        // A second start command with startId 2 goes to the same instance. After 30 s the text is
        // back to the plain managing message, so no attempt ran.
        service.onStartCommand(new Intent("STOP_RECONNECTION"), 0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("Managing connection in background", backgroundText());

        // Bluetooth turning on restarts the attempts, and the first one shows within 6 simulated
        // seconds.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("Reconnecting... (Attempt 1)", backgroundText());

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // After Bluetooth turns off, the text is still attempt 1 after 30 s, so no later attempt
        // was scheduled.
        assertEquals("Reconnecting... (Attempt 1)", backgroundText());
    }

    @Test
    public void deviceOwnerGetsLockTaskKioskAndTheForegroundKeeper() {
        ComponentName admin = DGT7DeviceAdminReceiver.getComponentName(app);
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        // The app's admin receiver is made both an active admin and the device owner, which is
        // what device control checks before it does anything.
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        AppHarness.bindServices(app);
        ActivityController<ModernMainActivity> activity = Robolectric.buildActivity(ModernMainActivity.class).setup();
        // Six simulated seconds let any delayed setup posted by the main activity run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        // The lock-task allow-list must hold exactly this package and nothing else.
        assertEquals(Arrays.asList(app.getPackageName()), Arrays.asList(dpm.getLockTaskPackages(admin)));
        assertTrue(app.getSystemService(UserManager.class).hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET));
        assertTrue(startedServices().contains(ForegroundKeeperService.class.getName()));
        activity.pause().stop().destroy();
    }

    @Test
    public void withoutAnActiveAdminDeviceControlDoesNothing() {
        // No admin is set in this test, so control stays disabled and the two calls below must
        // start no foreground keeper.
        DeviceControlManager control = new DeviceControlManager(app);
        assertFalse(control.isDeviceControlEnabled());
        control.configureSystemSettings();
        control.enableForegroundLocking();
        assertFalse(startedServices().contains(ForegroundKeeperService.class.getName()));
    }

    @Test
    public void foregroundKeeperBringsTheMainScreenBack() throws Exception {
        ServiceController<ForegroundKeeperService> keeper = Robolectric.buildService(ForegroundKeeperService.class)
                .create().startCommand(0, 1).startCommand(0, 2);
        long end = System.currentTimeMillis() + 15000;
        Intent started;
        // The keeper works on its own thread rather than the main looper, so the test polls in
        // real time, up to 15 s, for the first activity launch.
        while ((started = shadowOf(app).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(ModernMainActivity.class.getName(), started.getComponent().getClassName());
        Thread.sleep(1000);
        assertNull(shadowOf(app).getNextStartedActivity()); // one monitoring thread for both starts

        keeper.destroy();
        // After destroy, 10.5 s of real time must pass without another launch of the main screen.
        Thread.sleep(10500);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void stabilityMonitoringStoppedAndStartedAgainRunsOneCheckChain() {
        // Its handler runs on the main looper, so every scheduled stability check only runs when
        // the test idles that looper.
        ConnectionStabilityManager manager = new ConnectionStabilityManager(app, new Handler(Looper.getMainLooper()));
        AtomicInteger recoveries = new AtomicInteger();
        manager.setCallback(new ConnectionStabilityManager.ConnectionStabilityCallback() {
            @Override
            public void onPhantomConnectionDetected() {
            }

            @Override
            public void onConnectionRecoveryRequired() {
                recoveries.incrementAndGet();
            }

            @Override
            public void onConnectionStable() {
            }

            @Override
            public void onHardResetRequired() {
            }
        });
        manager.startMonitoring();
        manager.stopMonitoring();
        // Stop and start again must leave exactly one check chain. Twenty socket errors followed
        // by 5 simulated seconds must then raise recovery exactly once; a chain left over from the
        // first start would show as a second recovery.
        manager.startMonitoring();
        for (int i = 0; i < 20; i++) {
            manager.reportSocketError();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, recoveries.get());
    }

    /**
     * Works on any service instance, whether it came from a controller or from AppHarness. It
     * passes a bonded device's address and name with startId 1.
     */
    private BluetoothBackgroundService startBackgroundManagement(BluetoothBackgroundService service) {
        BluetoothDevice device = AppHarness.bondDevice();
        service.onStartCommand(new Intent("START_BACKGROUND_MANAGEMENT")
                .putExtra("device_address", device.getAddress()).putExtra("device_name", AppHarness.DEVICE_NAME), 0, 1);
        return service;
    }

    /**
     * Returns the text of the first notification on the Bluetooth background channel, or null when
     * none is posted.
     */
    private String backgroundText() {
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (notification.getChannelId().equals("bluetooth_background_channel")) {
                return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            }
        }
        return null;
    }

    /**
     * Drains the queue of started services, so a second call returns only the services started
     * after the first.
     */
    private java.util.List<String> startedServices() {
        java.util.List<String> names = new java.util.ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }
}
