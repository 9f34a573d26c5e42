package com.sdk.defigard.demoapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import schiller.sdk.defigard.touch7.Touch7Device;
import standin.Touch7DeviceStandIn;

/**
 * What the system and the outside world do for the app under Robolectric: it creates the services
 * the app binds, and puts the device stand-in behind a bonded device's RFCOMM socket.
 */
final class AppHarness {
    static final String DEVICE_NAME = Touch7Device.TOUCH7_DEVICE_NAME_PREFIX + " 7042";
    static final String SERIAL = "T7-7042";

    private AppHarness() {
    }

    static BluetoothBackgroundService backgroundService;

    static void bindServices(Context context) {
        Application app = (Application) context.getApplicationContext();
        bind(app, DataStreamForegroundService.class);
        backgroundService = bind(app, BluetoothBackgroundService.class);
    }

    private static <T extends Service> T bind(Application app, Class<T> type) {
        T service = Robolectric.buildService(type).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                new ComponentName(app, type), service.onBind(new Intent(app, type)));
        return service;
    }

    /** Bonds a device named with the Touch7 prefix and returns it. */
    static BluetoothDevice bondDevice() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(DEVICE_NAME);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return device;
    }

    /** Starts a device stand-in ticking every tickMillis on the socket the next RFCOMM connect to the device gets. */
    static Touch7DeviceStandIn attachDevice(BluetoothDevice device, long tickMillis) throws Exception {
        Touch7DeviceStandIn standIn = deviceOnNextSocket(device, tickMillis);
        standIn.start();
        return standIn;
    }

    /** The same stand-in, not yet started: it greets only when the caller starts it. */
    static Touch7DeviceStandIn deviceOnNextSocket(BluetoothDevice device, long tickMillis) throws Exception {
        ShadowBluetoothDevice.reset();
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString(Touch7Device.TOUCH7_SERVICE_UUID));
        return new Touch7DeviceStandIn(DEVICE_NAME, SERIAL, "soft07.02", "hw03", tickMillis,
                shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
    }

    /** Runs the main looper along with the real clock until the condition holds. */
    static void waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
