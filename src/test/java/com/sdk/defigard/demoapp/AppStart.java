/*
 * Order matters here: the server and the service bindings are set up before the activity is built,
 * because onCreate starts and binds the services. The device is bonded and its socket is fed
 * before Connect is clicked. Texts are gathered by a depth-first walk of the window's views.
 */
package com.sdk.defigard.demoapp;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.MonitorServerStandIn;
import standin.Touch7DeviceStandIn;

/**
 * Starts the app under Robolectric with the device stand-in behind a bonded device and the server
 * stand-in listening, prints the texts on the main screen before and after Connect, and writes
 * target/main-screen.png. Not part of the test run; see the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        MonitorServerStandIn server = new MonitorServerStandIn(MonitorServerStandIn.HTTP_PORT);
        AppHarness.bindServices(RuntimeEnvironment.getApplication());
        // Attached before the activity exists, so the first Connect finds a bonded device whose
        // socket is already fed, with a 50 ms tick.
        Touch7DeviceStandIn device = AppHarness.attachDevice(AppHarness.bondDevice(), 50);
        ActivityController<ModernMainActivity> controller = Robolectric.buildActivity(ModernMainActivity.class).setup().visible();
        ModernMainActivity activity = controller.get();
        // Drains the work posted during setup, so the first print sees the settled screen.
        shadowOf(activity.getMainLooper()).idle();
        System.out.println("== Main screen ==");
        print(activity.getWindow().getDecorView());

        activity.findViewById(R.id.connect_device_button).performClick();
        // The serial appears only after readDevice has finished and showConnected has run. The run
        // fails if that takes more than 15 s.
        AppHarness.waitFor(() -> AppHarness.SERIAL.equals(((TextView) activity.findViewById(R.id.serial_number_value)).getText().toString()), 15000);
        System.out.println("== After Connect ==");
        print(activity.getWindow().getDecorView());

        View root = activity.getWindow().getDecorView();
        // visible() above attached the window. Without it the width and height would be zero, and
        // createBitmap would throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + png.getAbsolutePath());
        controller.pause().stop().destroy();
        device.stop();
        server.stop();
    }

    private static void print(View view) {
        // A hidden view is skipped together with everything under it. Children are visited in
        // index order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
