package com.sdk.defigard.demoapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.button.MaterialButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ModernMainActivityTest {

    @Test
    public void mainScreenOpensDisconnected() {
        AppHarness.bindServices(RuntimeEnvironment.getApplication());
        ActivityController<ModernMainActivity> controller = Robolectric.buildActivity(ModernMainActivity.class).setup();
        ModernMainActivity activity = controller.get();
        shadowOf(activity.getMainLooper()).idle();

        assertEquals(View.GONE, activity.findViewById(R.id.device_info_card).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.actions_card).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.status_indicators_card).getVisibility());
        assertEquals("Not connected", ((TextView) activity.findViewById(R.id.connection_status_text)).getText().toString());
        assertEquals("Connect Device", ((MaterialButton) activity.findViewById(R.id.connect_device_button)).getText().toString());
        controller.pause().stop().destroy();
    }
}
