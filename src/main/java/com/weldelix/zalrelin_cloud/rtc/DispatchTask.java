/*
 * Lets ten different two-argument static calls share one class, spread across
 * GxAudioSwitchManager, AudioRenderer, ZalrelinClientPlugin, GxMicMonitor and GxNoiseProcessor.
 * The constructor stores kind and two untyped values, and run casts them to the types the chosen
 * call expects. A mismatched pair therefore surfaces as ClassCastException only when the task
 * runs.
 */
package com.weldelix.zalrelin_cloud.rtc;

import android.content.Context;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

/**
 * Runs one of several two-argument handlers, selected by {@code kind}.
 */
public final class DispatchTask implements Runnable {
    public DispatchTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    public final int kind;
    public final Object second;
    public final Object first;

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                GxAudioSwitchManager.applyRouting((GxAudioSwitchManager) this.first, (GxAudioSwitchManager.SpeakerRouting) this.second);
                return;
            }
            // This is the only call into AudioRenderer here: the Map in second goes out through
            // the event sink held in first.
            case 1: {
                AudioRenderer.sendEvent((EventChannel.EventSink) this.first, (Map<String, Object>) this.second);
                return;
            }
            case 2: {
                ZalrelinClientPlugin.replyError((MethodChannel.Result) this.first, (Throwable) this.second);
                return;
            }
            // Unlike every other case, the slots are swapped here: second must be the Result and
            // first the String handed to replySuccess.
            case 3: {
                ZalrelinClientPlugin.replySuccess((MethodChannel.Result) this.second, (String) this.first);
                return;
            }
            case 4: {
                ZalrelinClientPlugin.reportMap((ZalrelinClientPlugin) this.first, (Map<String, Object>) this.second);
                return;
            }
            case 5: {
                ZalrelinClientPlugin.replyMap((MethodChannel.Result) this.first, (Map<String, ?>) this.second);
                return;
            }
            case 6: {
                GxAudioSwitchManager.queryDevices((GxAudioSwitchManager) this.first, (E7.l) this.second);
                return;
            }
            case 7: {
                GxAudioSwitchManager.reportDevices((E7.l) this.first, (Map<String, ?>) this.second);
                return;
            }
            case 8: {
                GxMicMonitor.emitSnapshot((GxMicMonitor) this.first, (Map<String, ?>) this.second);
                return;
            }
            // Any kind outside 0 through 8 lands here and loads the GxNsStudio.Model in second,
            // using the Context in first.
            default: {
                GxNoiseProcessor.loadModel((Context) this.first, (GxNsStudio.Model) this.second);
            }
        }
    }
}
