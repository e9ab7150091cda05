/*
 * Two unrelated actions share one set of untyped slots. Kind 0 reads target, first and second as a
 * GxAudioSwitchManager, a SpeakerRouting and an E7.l for configureRouting. Any other kind reads
 * them as a Context and two Strings for GxNoiseProcessor.installPack.
 */
package com.weldelix.zalrelin_cloud.rtc;

import android.content.Context;

/**
 * Runs a routing or noise pack action, selected by {@code kind}.
 */
public final class ConfigTask implements Runnable {
    /**
     * Nothing is checked here, so slot types that don't fit kind throw ClassCastException inside
     * run.
     */
    public ConfigTask(Object target, String name, Object first, Object second, int kind) {
        this.kind = kind;
        this.target = target;
        this.name = name;
        this.first = first;
        this.second = second;
    }

    public final int kind;
    public final String name;
    public final Object first;
    public final Object second;
    public final Object target;

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                GxAudioSwitchManager.configureRouting(
                        (GxAudioSwitchManager) this.target,
                        this.name,
                        (GxAudioSwitchManager.SpeakerRouting) this.first,
                        (E7.l) this.second);
                return;
            }
            default: {
                GxNoiseProcessor.installPack((Context) this.target, this.name, (String) this.first, (String) this.second);
            }
        }
    }
}
