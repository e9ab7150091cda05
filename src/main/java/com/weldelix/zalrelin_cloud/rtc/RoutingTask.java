/*
 * Holds a manager, a SessionConfig and a SpeakerRouting, and passes all three in that order to
 * GxAudioSwitchManager.applySession for kind 0 or activateSession for any other kind. The
 * constructor takes them in the same manager, config, routing order the calls use.
 */
package com.weldelix.zalrelin_cloud.rtc;

/**
 * Runs one of the GxAudioSwitchManager session actions, selected by
 * {@code kind}.
 */
public final class RoutingTask implements Runnable {
    public RoutingTask(GxAudioSwitchManager managerRef, GxAudioSwitchManager.SessionConfig configRef, GxAudioSwitchManager.SpeakerRouting routingRef, int kind) {
        this.kind = kind;
        this.manager = managerRef;
        this.config = configRef;
        this.routing = routingRef;
    }

    public final int kind;
    public final GxAudioSwitchManager manager;
    public final GxAudioSwitchManager.SpeakerRouting routing;
    public final GxAudioSwitchManager.SessionConfig config;

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                GxAudioSwitchManager.applySession(this.manager, this.config, this.routing);
                return;
            
            default: {
                GxAudioSwitchManager.activateSession(this.manager, this.config, this.routing);
            }
        }
    }
}
