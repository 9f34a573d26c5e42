/*
 * Holds one set of arguments so that a fragment's status-indicator colour update can run later as
 * a Runnable. run passes the stored view, active flag, colour index and delay unchanged to
 * DemoAppFragment.applyStatusIndicatorColors.
 */
package com.sdk.defigard.demoapp;

import android.view.View;

public final class StatusIndicatorColorUpdater implements Runnable {
    public final DemoAppFragment fragment;
    public final View view;
    public final boolean active;
    public final int colorIndex;
    public final long delayMillis;

    public StatusIndicatorColorUpdater(DemoAppFragment fragment,
                                     View view,
                                     boolean active,
                                     int colorIndex,
                                     long delayMillis) {
        this.fragment = fragment;
        this.view = view;
        this.active = active;
        this.colorIndex = colorIndex;
        this.delayMillis = delayMillis;
    }

    @Override
    public final void run() {
        fragment.applyStatusIndicatorColors(view, active, colorIndex, delayMillis);
    }
}
