/*
 * Defers a per-device GxAudioSwitchManager call. The device string stored in name goes to
 * selectDevice for kind 0 and to clearDevice for any other kind.
 */
package com.weldelix.zalrelin_cloud.rtc;

/**
 * Passes a device string to the GxAudioSwitchManager action selected by
 * {@code kind}.
 */
public final class StringTask implements Runnable {
    /**
     * The deviceId parameter is kept in the field called name.
     */
    public StringTask(GxAudioSwitchManager managerRef, String deviceId, int kind) {
        this.kind = kind;
        this.manager = managerRef;
        this.name = deviceId;
    }

    public final int kind;
    public final GxAudioSwitchManager manager;
    public final String name;

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                GxAudioSwitchManager.selectDevice(this.manager, this.name);
                return;
            }
            default: {
                GxAudioSwitchManager.clearDevice(this.manager, this.name);
            }
        }
    }
}
