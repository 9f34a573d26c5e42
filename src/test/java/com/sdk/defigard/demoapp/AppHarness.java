package com.sdk.defigard.demoapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;

/** What the system does for the app under Robolectric: it creates the services the app binds. */
final class AppHarness {
    private AppHarness() {
    }

    static void bindServices(Context context) {
        Application app = (Application) context.getApplicationContext();
        bind(app, DataStreamForegroundService.class);
        bind(app, BluetoothBackgroundService.class);
    }

    private static void bind(Application app, Class<? extends Service> type) {
        Service service = Robolectric.buildService(type).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                new ComponentName(app, type), service.onBind(new Intent(app, type)));
    }
}
