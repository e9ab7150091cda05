/*
 * Wraps one GxAudioSwitchManager monitoring call in a Runnable, so it can go wherever a Runnable
 * is accepted. The stored kind and manager decide the call when run executes.
 */
package com.weldelix.zalrelin_cloud.rtc;

/**
 * Runs one of the GxAudioSwitchManager actions, selected by {@code kind}.
 */
public final class AudioSwitchTask implements Runnable {
    public AudioSwitchTask(GxAudioSwitchManager managerRef, int kind) {
        this.kind = kind;
        this.manager = managerRef;
    }

    public final int kind;
    public final GxAudioSwitchManager manager;

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                GxAudioSwitchManager.startMonitoring(this.manager);
                return;
            }
            // Any kind other than 0, negative values included, stops monitoring.
            default: {
                GxAudioSwitchManager.stopMonitoring(this.manager);
            }
        }
    }
}
