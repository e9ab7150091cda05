/*
 * Completes a Flutter MethodChannel result later through a ZalrelinClientPlugin static handler.
 * Each constructor fixes kind and the payload type together, so the two can't be mismatched. The
 * JavaAudioDeviceModule constructor sets kind 0, and run calls applyDeviceModule. The Outcome
 * constructor sets kind 1, and run calls finishOutcome.
 */
package com.weldelix.zalrelin_cloud.rtc;

import io.flutter.plugin.common.MethodChannel;

import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Completes a pending result through ZalrelinClientPlugin; the constructor used
 * decides which handler runs.
 */
public final class DeferredResultTask implements Runnable {
    public DeferredResultTask(ZalrelinCallService.Outcome outcome, MethodChannel.Result result, ZalrelinClientPlugin plugin) {
        this.kind = 1;
        this.payload = outcome;
        this.result = result;
        this.plugin = plugin;
    }

    public DeferredResultTask(JavaAudioDeviceModule deviceModule, ZalrelinClientPlugin plugin, MethodChannel.Result result) {
        this.kind = 0;
        this.payload = deviceModule;
        this.plugin = plugin;
        this.result = result;
    }

    public final int kind;
    public final Object payload;
    public final ZalrelinClientPlugin plugin;
    public final MethodChannel.Result result;

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                ZalrelinClientPlugin.applyDeviceModule((JavaAudioDeviceModule) this.payload, this.plugin, this.result);
                return;
            }
            // Only kind 1 reaches here, because no constructor sets any value other than 0 or 1.
            default: {
                ZalrelinClientPlugin.finishOutcome((ZalrelinCallService.Outcome) this.payload, this.result, this.plugin);
            }
        }
    }
}
