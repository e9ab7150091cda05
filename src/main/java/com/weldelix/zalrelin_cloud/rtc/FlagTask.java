/*
 * Delivers two booleans either to GxAudioSwitchManager.setFlags (kind 0) or to the
 * CallbackListener held in a LoadError's listener field. Kind 1 and the default both cast target
 * to LoadError. Kind 1 goes through the static dispatchFlags, while other kinds call onFlags
 * directly on the listener.
 */
package com.weldelix.zalrelin_cloud.rtc;

import v1.LoadError;

import o0.CallbackListener;

/**
 * Passes two flags to the handler selected by {@code kind}.
 */
public final class FlagTask implements Runnable {
    public FlagTask(Object pluginRef, boolean held, boolean usesOtherAppHandle, int kind) {
        this.kind = kind;
        this.target = pluginRef;
        this.flagOne = held;
        this.flagTwo = usesOtherAppHandle;
    }

    public final int kind;
    public final boolean flagOne;
    public final boolean flagTwo;
    public final Object target;

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                GxAudioSwitchManager.setFlags((GxAudioSwitchManager) this.target, this.flagOne, this.flagTwo);
                return;
            case 1:
                CallbackListener.dispatchFlags((CallbackListener) ((LoadError) this.target).listener, this.flagOne, this.flagTwo);
                return;
            default:
                ((CallbackListener) ((LoadError) this.target).listener).onFlags(this.flagOne, this.flagTwo);
        }
    }
}
