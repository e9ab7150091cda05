/*
 * Hands a raw Map to an E7.l value through one of two static GxAudioSwitchManager methods: kind 0
 * uses dispatchMap, and any other kind uses dispatchDefault. Both receive the same two arguments
 * in the same order.
 */
package com.weldelix.zalrelin_cloud.rtc;

import java.util.Map;

/**
 * Hands a map to a callback through GxAudioSwitchManager, selected by
 * {@code kind}.
 */
public final class MapCallbackTask implements Runnable {
    public MapCallbackTask(E7.l callbackRef, Map mapRef, int kind) {
        this.kind = kind;
        this.callback = callbackRef;
        this.map = mapRef;
    }

    public final int kind;
    public final E7.l callback;
    public final Map map;

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                GxAudioSwitchManager.dispatchMap(this.callback, this.map);
                return;
            }
            default: {
                GxAudioSwitchManager.dispatchDefault(this.callback, this.map);
            }
        }
    }
}
