/*
 * Defers a boolean update. Kind 0 calls GxAudioSwitchManager.setSpeakerphone with data cast to
 * E7.l, and any other kind calls GxOtherAppAudioMonitor.notifyChange with data cast to a Map.
 */
package com.weldelix.zalrelin_cloud.rtc;

import java.util.Map;

/**
 * Passes a flag to the handler selected by {@code kind}.
 */
public final class BooleanTask implements Runnable {
    /**
     * Arguments are stored unchecked, so a type that doesn't match kind fails with
     * ClassCastException only once run executes.
     */
    public BooleanTask(int kind, Object manager, Object callback, boolean flag) {
        this.kind = kind;
        this.target = manager;
        this.flag = flag;
        this.data = callback;
    }

    public final int kind;
    public final Object target;
    public final Object data;
    public final boolean flag;

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                GxAudioSwitchManager.setSpeakerphone((GxAudioSwitchManager) this.target, this.flag, (E7.l) this.data);
                return;
            }
            default: {
                GxOtherAppAudioMonitor.notifyChange((GxOtherAppAudioMonitor) this.target, this.flag, (Map) this.data);
            }
        }
    }
}
