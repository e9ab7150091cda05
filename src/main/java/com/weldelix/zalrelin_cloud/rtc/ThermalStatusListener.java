package com.weldelix.zalrelin_cloud.rtc;

import android.os.PowerManager;

/**
 * Forwards thermal status changes to {@link GxNoiseProcessor}.
 */
public final class ThermalStatusListener implements PowerManager.OnThermalStatusChangedListener {
    /**
     * Holds no state; the status is passed straight to a static handler.
     */
    @Override
    public void onThermalStatusChanged(int status) {
        GxNoiseProcessor.onThermalStatus(status);
    }
}
